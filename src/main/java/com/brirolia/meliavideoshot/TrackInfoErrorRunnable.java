package com.brirolia.meliavideoshot;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio376503 activity;

    TrackInfoErrorRunnable(Audio376503 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
