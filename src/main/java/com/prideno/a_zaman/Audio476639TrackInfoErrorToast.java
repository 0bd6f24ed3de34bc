/*
 * Runnable that closes dialog 3 on Audio476639 and then shows a long toast saying track info could
 * not be fetched.
 */
package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio476639TrackInfoErrorToast implements Runnable {
	final Audio476639 outer;

	Audio476639TrackInfoErrorToast(Audio476639 audio476639) {

		// Displays a 'track info is unavailable' message.
		outer = audio476639;

	}


	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
