package com.brirolia.meliavideoshot;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor: execute(AssetFileDescriptor).
 * The descriptor is closed once the retriever has it.
 */
public class ArtworkTask extends TrackDetailsTask {

    public ArtworkTask(TrackDetailsCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object file) throws IOException {
        AssetFileDescriptor asset = (AssetFileDescriptor) file;
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
