/*
 * Callback given the tags read for one item. It fills owner's fields, using blanks when there is
 * no trackInfo, and then opens dialog 2.
 */
package com.prideno.a_zaman;

final class Audio474544TrackInfoLoadListener implements TrackInfoCallback {
	final Audio474544 owner;
	final AudioItem item;

	Audio474544TrackInfoLoadListener(Audio474544 owner,
			AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.unlockScreenRotation();
				owner.trackInfoTitle = item.title;
				if (trackInfo != null) {
					owner.trackInfoArtist = trackInfo.artist;
					owner.trackInfoAlbum = trackInfo.album;
					owner.trackInfoYear = trackInfo.year;
				} else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
				// Set before showDialog so dialog 2 sees the new state.
				owner.showingTrackInfo = true;
		// Rotation stays unlocked while the fields are filled and is locked again just before
		// dialog 2 opens.
		owner.lockScreenRotation();
				owner.showDialog(2);
	}
}
