package com.prideno.a_zaman;

/**
 * Displays the specified audio item's title and description in the
 * trackinfo dialog, with the other fields left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio474547 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio474547 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Audio474547.hideTrackInfoLoading(outer);
        // The dialog is prepared before the fields are assigned. updateTrackInfoFields runs only
        // once all six hold values.
        Audio474547.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        Audio474547.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
