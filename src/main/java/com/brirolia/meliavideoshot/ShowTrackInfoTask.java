/*
 * Runnable for one audio item that swaps the track-info progress dialog for the track-info dialog.
 * It resets the track-info state first, then sets the title and description from the item and
 * blanks artist, album, year and shoutcast before refreshing the views.
 */
package com.brirolia.meliavideoshot;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;

    final Audio226046 activity;

    ShowTrackInfoTask(Audio226046 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio226046.DIALOG_TRACK_INFO_PROGRESS);
        activity.stopBlinking();
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio226046.DIALOG_TRACK_INFO);
    }

}
