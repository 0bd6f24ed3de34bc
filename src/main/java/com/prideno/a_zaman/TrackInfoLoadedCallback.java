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
		Audio474547.hideTrackInfoLoading(outer);
		outer.trackInfoTitle = item.title;
		// With no trackInfo, artist, album and year are blank. Title and description always come
		// from the item.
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
		// Every field is assigned before the fields are pushed to the dialog and it is shown.
		Audio474547.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		Audio474547.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}

}
