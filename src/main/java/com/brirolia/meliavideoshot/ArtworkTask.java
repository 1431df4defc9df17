package com.brirolia.meliavideoshot;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor: execute(AssetFileDescriptor).
 * The descriptor is closed when done.
 */
public class ArtworkTask extends ContentLoaderTask {

    private final TrackDetailsCallback callback;

    public ArtworkTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... files) {
        AssetFileDescriptor file = (AssetFileDescriptor) files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read: no details.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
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
