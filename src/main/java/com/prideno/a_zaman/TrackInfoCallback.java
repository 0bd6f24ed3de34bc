/*
 * One-method callback through which a track-info lookup hands back its result.
 */
package com.prideno.a_zaman;

/**
 * Receives the tags a track-info lookup read, or null when the track could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
