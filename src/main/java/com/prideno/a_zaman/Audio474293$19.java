package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio474293$19 implements Runnable {
	final Audio474293 audio;
        
	Audio474293$19(final Audio474293 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
