package com.brirolia.meliavideoshot;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file: execute(uri).
 */
public class MetadataTask extends TrackDetailsTask {

    public MetadataTask(TrackDetailsCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object uri) {
        // This form takes http urls as well as file paths.
        retriever.setDataSource((String) uri, new HashMap<String, String>());
    }
}
