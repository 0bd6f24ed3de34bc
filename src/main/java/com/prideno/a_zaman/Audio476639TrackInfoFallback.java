/*
 * Runnable that fills Audio476639's track-info fields from the captured item alone, blanking
 * artist, album, year and shoutcast, then closes dialog 3 and opens dialog 2.
 */
package com.prideno.a_zaman;

final class Audio476639TrackInfoFallback implements Runnable {
	final Audio476639 outer;
	final AudioItem item;

	Audio476639TrackInfoFallback(Audio476639 audio476639, AudioItem audioItem) {
		// Displays the item's own title and description without further track info
		outer = audio476639;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopBlinking();
		// The reset runs here before the fields are written, whereas the load listener calls it
		// after refreshing the views.
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
