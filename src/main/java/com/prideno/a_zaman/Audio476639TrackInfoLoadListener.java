/*
 * Callback that takes the result of a track-info lookup for one AudioItem captured at construction
 * and shows it in Audio476639's dialog 2. Title and description come from the item and artist,
 * album and year from the result, while the shoutcast field is always cleared.
 */
package com.prideno.a_zaman;

final class Audio476639TrackInfoLoadListener implements TrackInfoCallback {
	final Audio476639 outer;
	final AudioItem item;

	Audio476639TrackInfoLoadListener(Audio476639 audio476639, AudioItem audioItem) {
		outer = audio476639;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Get available track info or set blank values.
		outer.removeDialog(3);
		outer.stopBlinking();

		// Title and description always come from the item; only artist, album and year depend on
		// trackInfo, with null giving empty strings.
		outer.trackInfoTitle = item.title;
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
		// Refreshed after every field is set, so the views show one consistent set.
		outer.refreshTrackInfoViews();

		outer.showingTrackInfo = true;
		// Unlike the fallback runnable, the reset runs here only after the fields are written and
		// the views refreshed.
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
