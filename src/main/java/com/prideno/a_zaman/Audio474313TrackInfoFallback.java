/*
 * Runnable that opens dialog 2 for an item whose tags could not be read. It uses outer's shared
 * track-info fields and updateTrackInfoViews, just as the load listener does.
 */
package com.prideno.a_zaman;

final class Audio474313TrackInfoFallback implements Runnable {
    final Audio474313 outer;
    final AudioItem item;

    Audio474313TrackInfoFallback(Audio474313 context, AudioItem item) {
        this.outer = context;
        this.item = item;
    }

    /**
     * Same result as a null trackInfo: the fields are blanked, and the title and description come
     * from the item. Here refreshList runs before the fields are set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.refreshList();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The views are refreshed only after all six fields are set, so they never show a mix of
        // values from this item and an earlier one.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
