/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast text blanked.
 */
package com.brirolia.meliavideoshot;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio376503 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio376503 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio376503.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.stopTimeBlink();
        // Here the state is reset before the fields are assigned, whereas TrackDetailsReceiver
        // resets it afterwards.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio376503.TRACK_INFO_DIALOG_ID);
    }
}
