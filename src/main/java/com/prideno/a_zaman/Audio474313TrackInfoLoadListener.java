/*
 * Callback given the tags read for one item. It writes them into outer's shared track-info fields,
 * refreshes the views and the list, and opens dialog 2.
 */
package com.prideno.a_zaman;

final class Audio474313TrackInfoLoadListener implements TrackInfoCallback {
    final Audio474313 outer;
    final AudioItem item;

    Audio474313TrackInfoLoadListener(Audio474313 context, AudioItem item) {
        this.outer = context;
        this.item = item;
    }

    /**
     * Closes dialog 3 and stops blinking before filling the fields and showing dialog 2. A null
     * trackInfo blanks artist, album and year, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        // The title always comes from the item and never from the tags, even when trackInfo is
        // present.
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // refreshList runs after the fields and showingTrackInfo are set. The fallback Runnable,
        // by contrast, refreshes the list before it touches them.
        this.outer.refreshList();
        this.outer.showDialog(2);
    }
}
