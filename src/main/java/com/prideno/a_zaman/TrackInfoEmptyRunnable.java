/*
 * Runnable that fills the activity's track-info fields from the item alone and shows dialog 2.
 * Title and description come from the item, and the other fields are blanked.
 */
package com.prideno.a_zaman;

final class TrackInfoEmptyRunnable implements Runnable{
    final Audio474274 audio;
    final AudioItem item;
    TrackInfoEmptyRunnable(Audio474274 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    public void run() {
        audio.removeDialog(3);
        audio.unlockScreenRotation();
        audio.lockScreenRotation();

        // Store track info
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are reset to empty strings so values left over from a
        // previously shown track are overwritten.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Prepare the dialog
        audio.updateTrackInfoDialog();

        // Show the dialog
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
