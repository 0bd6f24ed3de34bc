/*
 * Listener for an AudioDialogHost request. A result goes to showTrackInfo with the bound item, and
 * errors -3 and -1 record their URI in lastBadHtml.
 */
package com.prideno.a_zaman;

/**
 * Keeps the requesting item, so a loaded track is handled together with the item that asked for
 * it.
 */
final class Audio474544TrackMetadataListener implements AudioDialogHost.DialogListener {
	final Audio474544 owner;
	final AudioItem item;

	Audio474544TrackMetadataListener(Audio474544 owner,
			AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onDialogResult(TrackMetadata track) {
		owner.showTrackInfo(item, track);
	}
	
	@Override
	public final void onDialogError(String uri, int errorCode) {
		// Only the codes -3 and -1 keep the stream's URI
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = uri;
		}
	}
}
