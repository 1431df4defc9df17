package com.brirolia.meliavideoshot;

/**
 * The tags of an audio file shown in the track info dialog.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
