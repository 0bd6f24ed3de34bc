package com.prideno.a_zaman;

/**
 * Bound to one item, so loaded metadata is handed to audio together with that item.
 */
final class Audio474293$16 implements AudioDialogHost.DialogListener {
	final Audio474293 audio;
	final AudioItem item;
    
	Audio474293$16(final Audio474293 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDialogResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onDialogError(final String inputLine, int error) {
		// Only the error codes -3 and -1 keep the failing input
		if ((error == -3) || (error == -1)) {
			// Other error codes leave lastBadHtml as it was from any earlier failure.
			audio.lastBadHtml = inputLine;
		}
	}
}
