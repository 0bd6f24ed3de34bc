package com.prideno.a_zaman;

/**
 * Forwards the stream info result for one item to the activity.
 */
final class Audio$16 implements AudioDialogHost.DialogListener {

    final AudioItem item;
    final Audio476635 audio;

    Audio$16(Audio476635 this$0, AudioItem item) {
        this.audio = this$0;
        this.item = item;
    }

    @Override
    public final void onDialogResult(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public void onDialogError(String s, int i) {
        // Codes -3 and -1 both keep the failure text in lastBadHtml. All other codes are dropped.
        switch(i) {
            default:
                return;

            case -3:

            case -1:
                audio.lastBadHtml = s;
                return;
        }
    }
}
