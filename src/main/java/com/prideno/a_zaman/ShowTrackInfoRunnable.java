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
        outer.hideTrackInfoLoading();
        // The dialog is prepared before the fields are assigned. updateTrackInfoFields runs only
        // once all six hold values.
        outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
