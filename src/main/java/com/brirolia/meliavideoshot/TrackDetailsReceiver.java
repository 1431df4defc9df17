/*
 * Closes the progress dialog and fills the activity's track-info fields from the item and the
 * fetched details, then refreshes the views and opens the track-info dialog.
 */
package com.brirolia.meliavideoshot;

final class TrackDetailsReceiver implements TrackDetailsCallback {
    final Audio376503 activity;
    final AudioItem item;

    TrackDetailsReceiver(Audio376503 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails details) {
        activity.removeDialog(Audio376503.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.stopTimeBlink();
        activity.trackInfoTitle = item.title;
        // When details is null, artist, album and year become empty strings, so the dialog still
        // opens with the title and description.
        if (details != null) {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The reset comes after the fields are set and the flag is raised, just before the dialog
        // is shown.
        activity.resetTrackInfoState();
        activity.showDialog(Audio376503.TRACK_INFO_DIALOG_ID);
    }
}
