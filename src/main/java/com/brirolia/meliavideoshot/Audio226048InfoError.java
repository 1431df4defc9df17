/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.brirolia.meliavideoshot;

import android.widget.Toast;

final class Audio226048InfoError implements Runnable {

    final Audio226048  activity;

    Audio226048InfoError(Audio226048 activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
