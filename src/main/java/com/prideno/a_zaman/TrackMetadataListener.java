/*
 * Bridges the metadata dialog to the activity. A result goes to showTrackInfo with the item fixed
 * at construction, and some errors record the failing URI in lastBadHtml.
 */
package com.prideno.a_zaman;

/**
 * Passes the metadata dialog outcome for the selected item back to the activity.
 */
final class TrackMetadataListener implements AudioDialogHost.DialogListener {
	/** The screen the result goes to */
	final Audio476644 act;
	final AudioItem item;
	
	TrackMetadataListener(Audio476644 activity, AudioItem selectedItem) {
		act = activity;
		item = selectedItem;
	}
	
	@Override
	public final void onDialogResult(TrackMetadata result) {
		// The result is passed on as given, with no null check here.
		act.showTrackInfo(item, result);
	}

	@Override
	public final void onDialogError(String uri, int errorCode) {
		// Only the error codes -3 and -1 keep the stream's URI
		if (errorCode != -3 && errorCode != -1)
			return;
		// Other error codes leave lastBadHtml unchanged.
		act.lastBadHtml = uri;
	}
}
