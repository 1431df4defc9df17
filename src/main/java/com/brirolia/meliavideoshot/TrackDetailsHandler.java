/*
 * Bound to one activity and item, onDetails writes the activity's shared track-info fields and
 * sets showingTrackInfo before the dialog is shown.
 */
package com.brirolia.meliavideoshot;

/**
 * Fills the track-info fields from fetched details, then swaps the progress dialog for the
 * track info dialog.
 */
final class TrackDetailsHandler implements TrackDetailsCallback {
    final AudioItem item;

    final Audio226046 activity;

    TrackDetailsHandler(Audio226046 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails result) {
        activity.removeDialog(Audio226046.DIALOG_TRACK_INFO_PROGRESS);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so that values
        // from an earlier track are not kept.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Here the reset runs after the fields are filled and the views refreshed, the reverse of
        // the order ShowTrackInfoTask uses.
        activity.resetTrackInfoState();
        activity.showDialog(Audio226046.DIALOG_TRACK_INFO);
    }
}
