/*
 * Runnable that fills audio's track-info fields from the item alone, leaving artist, album, year
 * and shoutcast blank, and then opens TRACK_INFO_DIALOG.
 */
package com.prideno.a_zaman;

final class Audio474293TrackInfoFallback implements Runnable {
	final Audio474293 audio;
	final AudioItem item;
        
	Audio474293TrackInfoFallback(final Audio474293 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio474293.GETTING_TRACK_INFO_DIALOG);
		audio.stopBlinking();
		// Here refreshList runs before the fields change, while the load listener calls it after
		// them.
		audio.refreshList();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio474293.TRACK_INFO_DIALOG);
	}
}
