package com.brirolia.meliavideoshot;

/**
 * Forwards the Shoutcast info loaded for the captured item to Audio226052.
 */
final class Audio226052StreamInfo
	implements ShoutcastInfoLoader.Callback
{
	final Audio226052 this$0;
	final AudioItem val$item;

	Audio226052StreamInfo(final Audio226052 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(final DialogResult playlist) {
		this.this$0.showTrackInfo(this.val$item, playlist);
	}

	@Override
	public final void onFailure(final String lastBadHtml, final int n) {
		// only error codes -1 and -3 mean the stream's server has no readable status page
		if (n != -3 && n != -1) {
			return;
		}
		// Any other code leaves the previously stored lastBadHtml unchanged. It holds the stream's
		// uri, which isDifferentFromLastBad compares, so the stream is not asked again.
		this.this$0.lastBadHtml = this.val$item.uri;
	}
}
