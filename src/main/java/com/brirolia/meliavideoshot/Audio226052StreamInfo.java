package com.brirolia.meliavideoshot;

/**
 * Forwards the Shoutcast info loaded for the captured item to Audio226052.
 */
final class Audio226052StreamInfo
	implements ShoutcastInfoLoader.Callback
{
	final Audio226052 activity;
	final AudioItem item;

	Audio226052StreamInfo(final Audio226052 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final DialogResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(final String html, final int code) {
		// only these two codes mean the stream's server has no readable status page
		if (code != ShoutcastInfoLoader.SHORT_STATUS_LINE && code != ShoutcastInfoLoader.NOT_A_STATUS_PAGE) {
			return;
		}
		// Any other code leaves the previously stored lastBadHtml unchanged. It holds the stream's
		// uri, which isDifferentFromLastBad compares, so the stream is not asked again.
		activity.lastBadHtml = item.uri;
	}
}
