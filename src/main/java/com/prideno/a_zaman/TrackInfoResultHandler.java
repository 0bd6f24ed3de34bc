/*
 * Callback that, when track info arrives, fills the activity's track-info fields from the item and
 * the result, refreshes the views and shows dialog 2.
 */
package com.prideno.a_zaman;

final class TrackInfoResultHandler
    implements TrackInfoCallback
{

    TrackInfoResultHandler(Audio476652 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty. Title and description always come from
        // the item, and the shoutcast field is always cleared.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.startRefreshProgress();
        activity.showDialog(2);
    }

    final Audio476652 activity;
    final AudioItem item;
}
