/*
 * Callback that receives a fetched TrackInfo for one item, fills the shared track-info fields and
 * opens dialog 2 after closing dialog 3. Title and description always come from the item. Unlike
 * the fallback Runnable, the refresh animation starts only after the fields are set.
 */
package com.prideno.a_zaman;

final class Audio476635TrackInfoLoadListener implements TrackInfoCallback {

    final AudioItem item;
    final Audio476635 audio;

    Audio476635TrackInfoLoadListener(Audio476635 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings, the same as the
        // fallback path.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear   = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear   = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.startRefreshAnimation();
        audio.showDialog(2);
    }
}
