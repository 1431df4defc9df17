package com.brirolia.meliavideoshot;

final class Audio226052TagInfo
	implements TrackDetailsCallback
{
	final Audio226052 this$0;
	final AudioItem val$item;

	Audio226052TagInfo(final Audio226052 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onDetails(final TrackDetails expandResult) {
		this.this$0.removeDialog(3);
		this.this$0.stopTimeBlink();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (expandResult != null) {
			this.this$0.trackInfoArtist = expandResult.artist;
			this.this$0.trackInfoAlbum = expandResult.album;
			this.this$0.trackInfoYear = expandResult.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoState();
		this.this$0.showDialog(2);
	}
}
