/*
 * Runnable that closes dialog 3 on the audio context and shows a long toast saying the track info
 * could not be fetched.
 */
package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio476635TrackInfoErrorToast implements Runnable {

    final Audio476635 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio476635TrackInfoErrorToast(Audio476635 audio) {
        this.audio = audio;
    }
}
