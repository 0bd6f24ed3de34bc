package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio476653TrackInfoErrorToast implements Runnable {
	final Audio476653 this$0;

	Audio476653TrackInfoErrorToast(Audio476653 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the message appears; a duration of 1 is Toast.LENGTH_LONG.
		this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
