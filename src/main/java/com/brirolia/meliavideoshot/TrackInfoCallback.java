package com.brirolia.meliavideoshot;

/**
 * Forwards the fetch outcome for one item to the owning activity.
 */
final class TrackInfoCallback implements TrackInfoFetcher.Callback {
    final AudioItem item;

    final Audio226046 activity;

    TrackInfoCallback(Audio226046 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result) {
        Audio226046.access$3300(activity, item, result);
    }

    @Override
    public final void onFailure(String bad_html, int code) {
        // Only these two failure codes carry content worth keeping
        if (code != -3 && code != -1) {
            return;
        }
        // Overwrites any earlier value, so only the latest failing content is kept.
        activity.lastBadHtml = bad_html;
    }
}
