/*
 * Holds one cached track's state, file name, completeness and stored progress as public mutable
 * fields that start as NONE, empty, false and 0.
 */
package com.prideno.a_zaman;

/**
 * One track's record in an AudioCacheMap: its state, the name of its file in the cache directory,
 * whether that file is complete, and the progress value the service last stored for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean complete;
    public int progress;

    /**
     * A fresh record for a URL that is not tracked.
     */
    public static CacheItem empty() {
        // A new object on each call, so changing it affects no other caller.
        return new CacheItem();
    }
}
