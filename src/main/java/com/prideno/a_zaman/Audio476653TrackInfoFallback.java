/*
 * Runnable that fills Audio476653's track-info fields from the captured item alone and opens
 * dialog 2 once dialog 3 is closed. It resets state, writes every field, and refreshes the views
 * from them before raising showingTrackInfo and showing the dialog, so the views are never
 * refreshed from a half-written set.
 */
package com.prideno.a_zaman;

final class Audio476653TrackInfoFallback implements Runnable {
	final Audio476653 audio;
	final AudioItem item;

	Audio476653TrackInfoFallback(Audio476653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with blank artist, album and year.
		this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        // Unlike the track-info callback, prepareTrackInfo runs here before the fields are filled.
        this.audio.prepareTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
	}
}
