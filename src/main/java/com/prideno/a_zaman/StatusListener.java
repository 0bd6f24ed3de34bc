/*
 * Receives a cache item's url with its new CacheState.
 */
package com.prideno.a_zaman;

/**
 * Told by an AudioCacheMap whenever an item's state, completeness or progress changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
