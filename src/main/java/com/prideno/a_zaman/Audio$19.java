package com.prideno.a_zaman;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio$19 implements Runnable {

    final Audio476635 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio$19(Audio476635 this$0) {
        audio = this$0;
    }
}
