/*
 * Runnable that resets the activity's track-info fields to the item's title and description,
 * blanks the rest and shows dialog 2, as TrackInfoResultHandler does with no info.
 */
package com.prideno.a_zaman;

final class TrackResetRunnable implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        // Unlike TrackInfoResultHandler, progress refresh starts before the fields are set.
        activity.startRefreshProgress();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackResetRunnable(Audio476652 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio476652 activity;
    final AudioItem item;
}
