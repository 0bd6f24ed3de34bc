/*
 * Callback that takes the result of a track-info lookup for one AudioItem captured at construction
 * and shows it in Audio476653's dialog 2. Dialog 3 goes first, then state is reset, the fields are
 * written and the views refreshed, and prepareTrackInfo runs only after showingTrackInfo is
 * raised.
 */
package com.prideno.a_zaman;

final class Audio476653TrackInfoLoadListener implements TrackInfoCallback {
	final Audio476653 audio;
	final AudioItem item;

	Audio476653TrackInfoLoadListener(Audio476653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // A null info shows empty artist, album and year rather than the previous track's.
        if (info != null) {
        	// A non-null info's fields are copied as they are, so a null artist inside it stays
        	// null.
        	this.audio.trackInfoArtist = info.artist;
        	this.audio.trackInfoAlbum = info.album;
        	this.audio.trackInfoYear = info.year;
        } else {
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views are refreshed from the fields just set, before showingTrackInfo is raised and the
        // dialog opened.
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfo();
        this.audio.showDialog(2);
	}
}
