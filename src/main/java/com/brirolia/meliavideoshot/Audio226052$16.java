package com.brirolia.meliavideoshot;

/**
 * Forwards a loaded playlist for the captured item to Audio226052.
 */
final class Audio226052$16
	implements PlaylistFetcher.PlaylistListener
{
	final Audio226052 this$0;
	final AudioItem val$item;

	Audio226052$16(final Audio226052 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onPlaylistLoaded(final PlaylistResult playlist) {
		Audio226052.access$3300(this.this$0, this.val$item, playlist);
	}

	@Override
	public final void onPlaylistError(final String lastBadHtml, final int n) {
		// only error codes -1 and -3 keep the text
		if (n != -3 && n != -1) {
			return;
		}
		// Any other code leaves the previously stored lastBadHtml unchanged.
		this.this$0.lastBadHtml = lastBadHtml;
	}
}
