package com.prideno.a_zaman;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio474547 outer;
	
	TrackInfoErrorRunnable(Audio474547 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
        // Removes the same dialog the success paths remove, then reports the failure with a long
        // toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}
	
}
