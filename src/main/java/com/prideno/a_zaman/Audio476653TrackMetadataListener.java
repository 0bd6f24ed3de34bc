/*
 * Hands a finished dialog task's result to Audio476653 together with the AudioItem captured at
 * construction; on error it keeps the stream's URI for two codes only.
 */
package com.prideno.a_zaman;

final class Audio476653TrackMetadataListener implements AudioDialogHost.DialogListener {
	final Audio476653 audio;
	final AudioItem item;

	Audio476653TrackMetadataListener(Audio476653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDialogResult(TrackMetadata metadata) {
		// Pairs the metadata with the item captured when the task was started.
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onDialogError(String uri, int errorCode) {
        // Only these two codes keep the stream's URI in lastBadHtml; all others are ignored.
        if (errorCode == -3 || errorCode == -1)
        	this.audio.lastBadHtml = uri;

	}
}
