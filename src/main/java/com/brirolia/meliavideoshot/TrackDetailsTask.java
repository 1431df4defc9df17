package com.brirolia.meliavideoshot;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of one audio file and hands them to the callback on the
 * UI thread: null when the file cannot be read or has none of them. A tag the file lacks is "".
 */
abstract class TrackDetailsTask extends ContentLoaderTask {

    private final TrackDetailsCallback callback;

    TrackDetailsTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the file that execute was given. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Object file) throws IOException;

    @Override
    protected Object doInBackground(Object... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, files[0]);
            TrackDetails details = new TrackDetails();
            details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            boolean none = details.artist.isEmpty() && details.album.isEmpty() && details.year.isEmpty();
            return none ? null : details;
        } catch (IOException | RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    @Override
    protected void onPostExecute(Object details) {
        callback.onDetails((TrackDetails) details);
    }
}
