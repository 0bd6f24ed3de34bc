/*
 * Runnable for the failure path of a track-info request: it drops outer's dialog with id 3 and
 * tells the user through a long-lived toast that no info could be had.
 */
package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio474313TrackInfoErrorToast implements Runnable {
    final Audio474313 outer;

    Audio474313TrackInfoErrorToast(Audio474313 context) {
        this.outer = context;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
