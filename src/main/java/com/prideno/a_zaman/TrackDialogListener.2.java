package com.prideno.a_zaman;

/**
 * Routes dialog results for one audio item back to Audio474547.
 */
final class TrackDialogListener implements DialogRequest.DialogListener {
	final Audio474547 outer;
	final AudioItem item;

	TrackDialogListener(Audio474547 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DialogResult result) {
		Audio474547.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onMessage(String parseResult, int resultCode) {
		// Only codes -3 and -1 keep the parse result in lastBadHtml. Other codes are ignored.
		switch (resultCode) {
			case -3:
			case -1:
				outer.lastBadHtml = parseResult;
				break;
			default:
				break;
		}
	}

}
