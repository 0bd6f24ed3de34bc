/*
 * Runnable that fills owner's track-info fields from the item alone, leaving the tag fields blank,
 * and opens dialog 2.
 */
package com.prideno.a_zaman;

final class Audio474544TrackInfoFallback implements Runnable {
	final Audio474544 owner;
	final AudioItem item;

	Audio474544TrackInfoFallback(Audio474544 owner,
			AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.unlockScreenRotation();
		// Rotation is unlocked and then locked again straight away, before any field is set.
		owner.lockScreenRotation();
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
}
