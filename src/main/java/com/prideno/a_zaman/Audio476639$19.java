package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio476639$19 implements Runnable {
	final Audio476639 outer;

	Audio476639$19(Audio476639 audio476639) {

		// Displays a 'track info is unavailable' message.
		outer = audio476639;

	}


	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
