/*
 * Routes the outcome of an AudioDialogHost request. A result goes to showTrackInfo together with
 * the bound item; an error only records its URI in lastBadHtml.
 */
package com.prideno.a_zaman;

/**
 * Bound to one item, so loaded metadata is handed to audio together with that item.
 */
final class Audio474293TrackMetadataListener implements AudioDialogHost.DialogListener {
	final Audio474293 audio;
	final AudioItem item;
    
	Audio474293TrackMetadataListener(final Audio474293 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDialogResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onDialogError(final String uri, int errorCode) {
		// Only the error codes -3 and -1 keep the stream's URI
		if ((errorCode == -3) || (errorCode == -1)) {
			// Other error codes leave lastBadHtml as it was from any earlier failure.
			audio.lastBadHtml = uri;
		}
	}
}
