/*
 * Declares the listener through which a stream-statistics lookup hands its result back to the
 * dialogs of a playlist screen: an error code first, when there is one, then the statistics or
 * null.
 */
package com.prideno.a_zaman;

/**
 * The track-info dialogs of a playlist screen, as the stream-statistics lookup reports to them.
 */
public interface AudioDialogHost {
    interface DialogListener {
        /** The stream's statistics, or null when they could not be read. */
        void onDialogResult(TrackMetadata result);

        /**
         * Why the statistics of the stream could not be read, before onDialogResult(null): -1 no
         * connection, -2 an error status, -3 a page that holds no statistics.
         */
        void onDialogError(String uri, int errorCode);
    }
}
