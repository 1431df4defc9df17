package com.brirolia.meliavideoshot;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file shown in the track info dialog. A tag the file lacks is "".
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;

    /** The tags of the retriever's data source, or null when it has none of them. */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        boolean none = details.artist.isEmpty() && details.album.isEmpty() && details.year.isEmpty();
        return none ? null : details;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
