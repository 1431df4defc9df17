/*
 * Closes the track-info progress dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.brirolia.meliavideoshot;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio376503 activity;

    TrackInfoErrorRunnable(Audio376503 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio376503.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
