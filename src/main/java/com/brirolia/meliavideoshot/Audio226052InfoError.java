/*
 * Closes Audio226052's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brirolia.meliavideoshot;

import android.widget.Toast;

final class Audio226052InfoError
	implements Runnable
{
	final Audio226052 activity;

	Audio226052InfoError(final Audio226052 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
