/*
 * Runnable for the failure path: it drops owner's dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.prideno.a_zaman;

import android.widget.Toast;

final class Audio474544TrackInfoErrorToast implements Runnable {
	final Audio474544 owner;

	Audio474544TrackInfoErrorToast(Audio474544 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}
}
