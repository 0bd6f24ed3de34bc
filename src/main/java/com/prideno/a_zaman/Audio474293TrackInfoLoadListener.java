/*
 * Callback for the tags read for one item. Title and description always come from the item, and
 * artist, album and year come from the tags when there are any. The fields are then pushed into
 * audio's dialog and TRACK_INFO_DIALOG is opened.
 */
package com.prideno.a_zaman;

final class Audio474293TrackInfoLoadListener implements TrackInfoCallback {
	final Audio474293 audio;
	final AudioItem item;
       
	Audio474293TrackInfoLoadListener(final Audio474293 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio474293.GETTING_TRACK_INFO_DIALOG);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always empty for these tracks, whether or not info arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All six fields are set before updateTrackInfoDialog, so the dialog never gets a mix of
		// old and new values.
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.refreshList();
		audio.showDialog(Audio474293.TRACK_INFO_DIALOG);
	}
}
