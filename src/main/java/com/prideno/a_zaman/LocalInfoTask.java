/*
 * Opens the first given path with MediaMetadataRetriever off the main thread and has TrackInfo
 * read it. The result, or null on failure, goes to the callback on the main thread.
 */
package com.prideno.a_zaman;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track file by its path.
 */
public class LocalInfoTask extends DetailsTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(paths[0]);
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A path the retriever cannot open, or any other runtime failure, gives null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
