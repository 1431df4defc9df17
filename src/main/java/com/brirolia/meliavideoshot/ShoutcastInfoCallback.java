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
     * SHORT_STATUS_LINE and NOT_A_STATUS_PAGE keep the stream's uri on the activity as
     * lastBadHtml, the value isNewHtml compares. All other codes are ignored.
     */
    @Override
    public final void onFailure(String message, int code) {
        switch (code) {
            case ShoutcastInfoLoader.SHORT_STATUS_LINE:
            case ShoutcastInfoLoader.NOT_A_STATUS_PAGE:
                activity.lastBadHtml = item.uri;
                break;
            default:
                break;
        }
    }
}
