/*
 * Holds the activity it reports to. Running it ends a track-info lookup that produced no result,
 * without touching the activity's track info fields.
 */
package com.prideno.a_zaman;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and shows only a toast; the info dialog is not opened.
 */
final class TrackInfoErrorToast implements Runnable {
	/** The screen the result goes to */
	final Audio476644 act;
	
	TrackInfoErrorToast(Audio476644 activity) {
		act = activity;
	}
	
	@Override
	public final void run() {
		// Remove the progress dialog
		act.removeDialog(3);
		// Show a toast to the user
		Toast.makeText(act, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
