package com.prideno.a_zaman;

final class Audio476653TrackInfoFallback implements Runnable {
	final Audio476653 this$0;
	final AudioItem val$item;

	Audio476653TrackInfoFallback(Audio476653 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with blank artist, album and year.
		this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        // Unlike the track-info callback, prepareTrackInfo runs here before the fields are filled.
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
	}
}
