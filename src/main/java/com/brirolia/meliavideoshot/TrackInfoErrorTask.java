/*
 * Holds only the activity. Unlike the success paths, it neither stops blinking nor touches the
 * track-info fields, and its toast uses the long duration.
 */
package com.brirolia.meliavideoshot;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports the failure.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio226046 activity;

    TrackInfoErrorTask(Audio226046 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio226046.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
