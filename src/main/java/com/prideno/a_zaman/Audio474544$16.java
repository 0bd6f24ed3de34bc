package com.prideno.a_zaman;

/**
 * Keeps the requesting item, so a loaded track is handled together with the item that asked for
 * it.
 */
final class Audio474544$16 implements AudioDialogHost.DialogListener {
	final Audio474544 owner;
	final AudioItem item;

	Audio474544$16(Audio474544 this$0,
			AudioItem audioItem) {
		owner = this$0;
		item = audioItem;
	}

	@Override
	public final void onDialogResult(TrackMetadata track) {
		owner.showTrackInfo(item, track);
	}
	
	@Override
	public final void onDialogError(String html, int responseCode) {
		// Only the codes -3 and -1 keep the returned text
		if ((responseCode == -3) || (responseCode == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
