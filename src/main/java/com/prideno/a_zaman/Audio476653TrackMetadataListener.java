package com.prideno.a_zaman;

final class Audio476653TrackMetadataListener implements AudioDialogHost.DialogListener {
	final Audio476653 this$0;
	final AudioItem val$item;

	Audio476653TrackMetadataListener(Audio476653 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onDialogResult(TrackMetadata metadata) {
		// Pairs the metadata with the item captured when the task was started.
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onDialogError(String s, int i) {
        // Only these two values keep the string in lastBadHtml; all others are ignored.
        if (i == -3 || i == -1)
        	this.this$0.lastBadHtml = s;

	}
}
