package com.brirolia.meliavideoshot;

final class ShoutcastInfoCallback implements ShoutcastInfoLoader.Callback {
    final Audio376503 activity;
    final AudioItem item;

    ShoutcastInfoCallback(Audio376503 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DialogResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Codes -3 and -1 keep the stream's uri on the activity as lastBadHtml, the value isNewHtml
     * compares. All other codes are ignored.
     */
    @Override
    public final void onFailure(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = item.uri;
                break;
            default:
                break;
        }
    }
}
