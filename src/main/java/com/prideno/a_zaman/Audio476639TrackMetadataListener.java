/*
 * Bridges a dialog task's outcome back to Audio476639 for one AudioItem fixed at construction.
 */
package com.prideno.a_zaman;

/**
 * Shows loaded metadata for the captured item; on failure nothing is shown, and the stream's URI may be
 * kept in lastBadHtml.
 */
final class Audio476639TrackMetadataListener implements AudioDialogHost.DialogListener {
	final Audio476639 outer;
	final AudioItem item;

	Audio476639TrackMetadataListener(Audio476639 audio476639, AudioItem audioItem) {
		outer = audio476639;
		item = audioItem;
	}

	@Override
	public final void onDialogResult(TrackMetadata trackMetadata) {
		// The captured item is paired with the metadata, not whichever item is current when the
		// result arrives.
		outer.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onDialogError(String uri, int statusCode) {
		// Only statuses -3 and -1 keep the stream's URI.
		if (statusCode == -3 || statusCode == -1) {
			// Any other status leaves the previous lastBadHtml value in place.
			outer.lastBadHtml = uri;
		}
	}
}
