package com.prideno.a_zaman;

final class Audio474544$18 implements Runnable {
	final Audio474544 owner;
	final AudioItem item;

	Audio474544$18(Audio474544 this$0,
			AudioItem audioItem) {
		owner = this$0;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.unlockScreenRotation();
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
