package com.prideno.a_zaman;

final class Audio474293$18 implements Runnable {
	final Audio474293 audio;
	final AudioItem item;
        
	Audio474293$18(final Audio474293 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio474293.access$5300(audio);
		Audio474293.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio474293.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
