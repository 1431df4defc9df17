package com.brirolia.meliavideoshot;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote or local audio file: execute(uri).
 */
public class MetadataTask extends ContentLoaderTask {

    private final TrackDetailsCallback callback;

    public MetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes http urls as well as file paths.
            retriever.setDataSource((String) uris[0], new HashMap<String, String>());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not a media file: no details.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object details) {
        callback.onDetails((TrackDetails) details);
    }
}
