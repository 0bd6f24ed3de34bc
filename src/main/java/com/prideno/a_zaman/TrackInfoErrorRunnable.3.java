package com.prideno.a_zaman;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, because 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audio476652 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio476652 activity;
}
