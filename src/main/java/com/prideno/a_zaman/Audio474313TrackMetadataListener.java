/*
 * Listener given to an AudioDialogHost request for one item. A result is shown together with that
 * item, and only errors -3 and -1 leave a trace.
 */
package com.prideno.a_zaman;

/**
 * Shows the resolved track info for the item this callback was made for.
 */
final class Audio474313TrackMetadataListener implements AudioDialogHost.DialogListener {
    final Audio474313 outer;
    final AudioItem item;

    Audio474313TrackMetadataListener(Audio474313 context, AudioItem item) {
        this.outer = context;
        this.item = item;
    }

    @Override
    public final void onDialogResult(TrackMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onDialogError(String source, int errorCode) {
        // Only error codes -3 and -1 record the source. All other errors are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            // Replaces any source stored by an earlier failure.
            this.outer.lastBadSource = source;
        }
    }
}
