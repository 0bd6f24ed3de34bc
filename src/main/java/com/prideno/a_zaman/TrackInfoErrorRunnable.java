/*
 * Runnable that removes dialog 3 and shows a long toast telling the user the track info could not
 * be retrieved.
 */
package com.prideno.a_zaman;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio474274 audio;
    TrackInfoErrorRunnable(Audio474274 audio) {
        this.audio = audio;
    }
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
