/*
 * Fills the activity's track-info fields from the item's title and description and from tag
 * details when present, then shows dialog 2. A null details object leaves artist, album and year
 * empty instead of null.
 */
package com.brirolia.meliavideoshot;

final class Audio226048TagInfo implements TrackDetailsCallback {

    final Audio226048  activity;

    final AudioItem    item;

    Audio226048TagInfo(Audio226048 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onDetails(TrackDetails details) {
        // Dialog 3 is removed and the blinking stopped before dialog 2 is shown.
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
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
        activity.trackInfoShowing = true;
        // Here the state is reset after the fields are filled, whereas in Audio226048BasicInfo it
        // is reset before.
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }
}
