package com.prideno.a_zaman;

/**
 * Passes dialog results to the audio screen for the given item.
 */
final class TrackDialogListener implements AudioDialogHost.DialogListener {
    final Audio474274 audio;
    final AudioItem item;
    TrackDialogListener(Audio474274 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onDialogResult(TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onDialogError(String uri, int errorCode) {
        // Only error codes -3 and -1 record the uri in lastBadHtml; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                audio.lastBadHtml = uri;
                break;
            }
        }
    }
}
