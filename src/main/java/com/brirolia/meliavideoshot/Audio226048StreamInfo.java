package com.brirolia.meliavideoshot;

/**
 * Forwards the result for this item to showTrackInfo and keeps the uri of a stream that has no
 * status page.
 */
final class Audio226048StreamInfo implements ShoutcastInfoLoader.Callback {

    final Audio226048  activity;

    final AudioItem    item;

    Audio226048StreamInfo(Audio226048 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String html, int code) {
        switch(code) {
        // Only these two codes (no readable status page) store the stream's uri in lastBadHtml,
        // which isNewHtml compares, so the stream is not asked again; other codes leave it.
        case ShoutcastInfoLoader.SHORT_STATUS_LINE:
        case ShoutcastInfoLoader.NOT_A_STATUS_PAGE:
            activity.lastBadHtml = item.uri;
            break;
        case -2:
        case 0:
        default:
            break;
        }
    }
}
