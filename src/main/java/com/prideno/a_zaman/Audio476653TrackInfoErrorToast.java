/*
 * Runnable for Audio476653 that, when run, closes dialog 3 and shows a long toast saying track
 * info is unavailable.
 */
package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio476653TrackInfoErrorToast implements Runnable {
	final Audio476653 audio;

	Audio476653TrackInfoErrorToast(Audio476653 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the message appears.
		this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
