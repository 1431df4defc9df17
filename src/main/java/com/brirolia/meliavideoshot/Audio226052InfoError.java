package com.brirolia.meliavideoshot;

import android.widget.Toast;

final class Audio226052InfoError
	implements Runnable
{
	final Audio226052 this$0;

	Audio226052InfoError(final Audio226052 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
