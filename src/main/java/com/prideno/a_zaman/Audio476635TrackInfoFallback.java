/*
 * Runnable that shows track info using only the item's own data: it closes dialog 3, swaps the
 * blinking for the refresh animation, and fills the fields from the item's title and description,
 * leaving the rest empty.
 */
package com.prideno.a_zaman;

final class Audio476635TrackInfoFallback implements Runnable {

    final AudioItem item;
    final Audio476635 audio;

    Audio476635TrackInfoFallback(Audio476635 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear   = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Every field is assigned before this call and before showDialog(2).
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
