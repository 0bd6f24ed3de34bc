/*
 * Runnable for the failure path: it drops audio's GETTING_TRACK_INFO_DIALOG and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio474293TrackInfoErrorToast implements Runnable {
	final Audio474293 audio;
        
	Audio474293TrackInfoErrorToast(final Audio474293 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio474293.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
