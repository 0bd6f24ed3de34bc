package com.prideno.a_zaman;

final class Audio474544$17 implements TrackInfoCallback {
	final Audio474544 owner;
	final AudioItem item;

	Audio474544$17(Audio474544 this$0,
			AudioItem audioItem) {
		owner = this$0;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo newInfoRequest) {
		owner.removeDialog(3);
		owner.unlockScreenRotation();
				owner.trackInfoTitle = item.title;
				if (newInfoRequest != null) {
					owner.trackInfoArtist = newInfoRequest.artist;
					owner.trackInfoAlbum = newInfoRequest.album;
					owner.trackInfoYear = newInfoRequest.year;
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
		owner.lockScreenRotation();
				owner.showDialog(2);
	}
}
