/*
 * Shows Audio226052's track info from the item's title and description alone, blanking artist,
 * album, year and Shoutcast text so nothing from an earlier track stays visible, then swaps dialog
 * 3 for dialog 2.
 */
package com.brirolia.meliavideoshot;

final class Audio226052BasicInfo
	implements Runnable
{
	final Audio226052 activity;
	final AudioItem item;

	Audio226052BasicInfo(final Audio226052 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
