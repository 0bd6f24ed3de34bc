/*
 * Receives the result of a track-info lookup for one item and hands it to the activity. It ends
 * the wait state, copies the tags and the item's title and description into the activity's fields,
 * refreshes the views and opens dialog 2.
 */
package com.prideno.a_zaman;

/**
 * Fills the activity's track info fields after loading. It then replaces progress dialog 3 with
 * the info dialog 2.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {
	/** The screen the result goes to */
	final Audio476644 act;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio476644 activity, AudioItem selectedItem) {
		act = activity;
		item = selectedItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// hide the loading dialog
		act.removeDialog(3);
		act.hideTrackInfoProgress();
				
		// copy into the track data object
		act.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with the title and description kept and blank
		// artist, album and year.
		if (trackInfo != null) {
			// These may be null, since TrackInfo leaves a missing tag null, whereas the
			// null-result branch below writes empty strings.
			act.trackInfoArtist = trackInfo.artist;
			act.trackInfoAlbum = trackInfo.album;
			act.trackInfoYear = trackInfo.year;
		} else {
			act.trackInfoArtist = "";
			act.trackInfoAlbum = "";
			act.trackInfoYear = "";
		}
		
		// Always cleared, whatever trackInfo holds.
		act.trackInfoShoutcast = "";
		act.trackInfoDescription = item.description;
		
		// update the views and show the final dialog
		act.refreshTrackInfoViews();
		act.showingTrackInfo = true;
		act.refreshTrackInfoViews();
		act.showDialog(2);
	}
	
}
