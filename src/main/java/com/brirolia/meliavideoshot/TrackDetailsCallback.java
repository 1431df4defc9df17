package com.brirolia.meliavideoshot;

/**
 * Receives the tags that ArtworkTask or MetadataTask read, on the UI thread. null means the file
 * gave no details.
 */
public interface TrackDetailsCallback {
    void onDetails(TrackDetails details);
}
