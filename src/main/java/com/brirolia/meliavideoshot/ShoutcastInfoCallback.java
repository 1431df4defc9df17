package com.brirolia.meliavideoshot;

final class ShoutcastInfoCallback implements ShoutcastInfoLoader.Callback {
    final Audio376503 activity;
    final AudioItem item;

    ShoutcastInfoCallback(Audio376503 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(DialogResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Codes -3 and -1 keep the failure message on the activity as lastBadHtml. All other codes are
     * ignored.
     */
    @Override
    public final void onFailed(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
