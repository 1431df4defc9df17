package com.brirolia.meliavideoshot;

/**
 * Forwards the fetch outcome for one item to the owning activity.
 */
final class TrackInfoCallback implements ShoutcastInfoLoader.Callback {
    final AudioItem item;

    final Audio226046 activity;

    TrackInfoCallback(Audio226046 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only these two failure codes mean the stream's server has no readable status page
        if (code != ShoutcastInfoLoader.SHORT_STATUS_LINE && code != ShoutcastInfoLoader.NOT_A_STATUS_PAGE) {
            return;
        }
        // Overwrites any earlier value, so only the latest failing stream is kept. isNewHtml
        // compares it with the stream's uri, so the stream is not asked again.
        activity.lastBadHtml = item.uri;
    }
}
