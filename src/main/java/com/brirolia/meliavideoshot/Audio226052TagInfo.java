/*
 * Receives the tags read for an item and shows them in Audio226052's dialog 2, closing dialog 3
 * and stopping the time blink first.
 */
package com.brirolia.meliavideoshot;

final class Audio226052TagInfo
	implements TrackDetailsCallback
{
	final Audio226052 activity;
	final AudioItem item;

	Audio226052TagInfo(final Audio226052 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDetails(final TrackDetails details) {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.trackInfoTitle = item.title;
		// Null details blank artist, album and year, so no values from an earlier item remain.
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared whatever the details hold.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// Here the reset runs after the fields are filled, while BasicInfo runs it before filling
		// them.
		activity.resetTrackInfoState();
		activity.showDialog(2);
	}
}
