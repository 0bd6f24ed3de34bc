package com.prideno.a_zaman;

final class Audio476653TrackInfoLoadListener implements TrackInfoCallback {
	final Audio476653 this$0;
	final AudioItem val$item;

	Audio476653TrackInfoLoadListener(Audio476653 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info shows empty artist, album and year rather than the previous track's.
        if (info != null) {
        	this.this$0.trackInfoArtist = info.artist;
        	this.this$0.trackInfoAlbum = info.album;
        	this.this$0.trackInfoYear = info.year;
        } else {
        	this.this$0.trackInfoArtist = "";
        	this.this$0.trackInfoAlbum = "";
        	this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Views are refreshed from the fields just set, before showingTrackInfo is raised and the
        // dialog opened.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
	}
}
