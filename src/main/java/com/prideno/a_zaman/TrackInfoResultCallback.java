/*
 * Callback that receives fetched track info, removes dialog 3 and unlocks rotation. It stores the
 * title and description from the item and the artist, album and year from the result, then
 * refreshes the track-info dialog, relocks rotation and shows dialog 2.
 */
package com.prideno.a_zaman;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audio474274 audio;
    final AudioItem item;
    TrackInfoResultCallback(Audio474274 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Remove the wait dialog
        audio.removeDialog(3);
        audio.unlockScreenRotation();

        // Store track information
        audio.trackInfoTitle = item.title;
        // A null result falls back to empty strings, giving the same dialog content as
        // TrackInfoEmptyRunnable.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Prepare the dialog
        audio.updateTrackInfoDialog();

        // Show the dialog
        audio.showingTrackInfo = true;
        // Rotation is relocked only after the fields are stored and the dialog has been refreshed,
        // just before dialog 2 is shown.
        audio.lockScreenRotation();
        audio.showDialog(2);
    }
}
