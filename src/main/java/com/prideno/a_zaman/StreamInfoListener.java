/*
 * Hands one dialog's outcome back to the Audio476652 activity that opened it. From StreamInfoTask,
 * -1 is an I/O failure and -3 a page that won't parse, so a non-OK response (-2) leaves
 * lastBadHtml unchanged.
 */
package com.prideno.a_zaman;

/**
 * Passes the dialog outcome for one item back to the activity. The uri of an error is kept only for
 * codes -3 and -1.
 */
final class StreamInfoListener implements AudioDialogHost.DialogListener
{
    StreamInfoListener(Audio476652 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDialogResult(TrackMetadata result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onDialogError(String uri, int code)
    {
        // the uri is only kept for these two error codes
        if(code == -3 || code == -1)
            activity.lastBadHtml = uri;
    }

    final Audio476652 activity;
    final AudioItem item;
}
