/*
 * Fills the owner's track info fields from the item's title and description plus the artist, album
 * and year in the received info, then removes dialog 3, hides the loading indicator and shows
 * dialog 2.
 */
package com.prideno.a_zaman;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio474547 outer;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio474547 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
