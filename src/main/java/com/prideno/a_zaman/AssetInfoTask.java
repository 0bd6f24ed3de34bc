/*
 * Reads the tags of the first descriptor off the main thread and hands the TrackInfo to the
 * callback when the task completes; a RuntimeException from the retriever yields null instead.
 */
package com.prideno.a_zaman;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class AssetInfoTask extends DetailsTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length are needed because an asset descriptor can cover a slice of a
            // larger file that holds many assets.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Closed on every path, success or failure, so the caller must not use the
                // descriptor again.
                afd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
