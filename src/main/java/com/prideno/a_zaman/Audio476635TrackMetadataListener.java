/*
 * Dialog listener bound to one AudioItem. A successful result passes that item and the returned
 * metadata to showTrackInfo, and an error may record the failing URI on the audio object.
 */
package com.prideno.a_zaman;

final class Audio476635TrackMetadataListener implements AudioDialogHost.DialogListener {

    final AudioItem item;
    final Audio476635 audio;

    Audio476635TrackMetadataListener(Audio476635 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDialogResult(TrackMetadata trackMetadata) {
        // The item fixed at construction is used here, not any item taken from the dialog.
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public void onDialogError(String uri, int errorCode) {
        // Codes -3 and -1 both keep the stream's URI in lastBadHtml. All other codes are dropped.
        switch(errorCode) {
            default:
                return;

            case -3:

            case -1:
                audio.lastBadHtml = uri;
                return;
        }
    }
}
