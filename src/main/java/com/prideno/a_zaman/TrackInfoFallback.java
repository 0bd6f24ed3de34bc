/*
 * Ends a track-info lookup that has no tags: it fills the activity's track info fields from the
 * item alone, with blank strings for the rest, and opens dialog 2.
 */
package com.prideno.a_zaman;

/**
 * Opens the same info dialog 2 as TrackInfoLoadListener, showing only the item's title and
 * description.
 */
final class TrackInfoFallback implements Runnable {
	/** The screen the result goes to */
	final Audio476644 act;
	final AudioItem item;
	
	TrackInfoFallback(Audio476644 activity, AudioItem selectedItem) {
		act = activity;
		item = selectedItem;
	}
	
	@Override
	public final void run() {
		// Remove the progress dialog
		act.removeDialog(3);
		act.hideTrackInfoProgress();
		act.refreshTrackInfoViews();

		// Set the track information elements to unavailable
		act.trackInfoTitle = item.title;
		act.trackInfoArtist = "";
		act.trackInfoAlbum = "";
		act.trackInfoYear = "";
		act.trackInfoShoutcast = "";
		act.trackInfoDescription = item.description;
		act.refreshTrackInfoViews();
		
		// Show the dialog
		act.showingTrackInfo = true;
		// showingTrackInfo is set to true just before showDialog(2), as TrackInfoLoadListener also
		// does.
		act.showDialog(2);
	}
}
