/*
 * Fills the activity's track-info fields from the item alone, with empty artist, album, year and
 * shoutcast values, and then swaps dialog 3 for dialog 2.
 */
package com.brirolia.meliavideoshot;

final class Audio226048BasicInfo implements Runnable {

    final Audio226048  activity;

    final AudioItem    item;

    Audio226048BasicInfo(Audio226048 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        // The reset happens before the fields are filled, so it cannot clear the values set below.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
