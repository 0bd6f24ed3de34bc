/*
 * Groups the calls a client makes per track URL: setters for status, progress and completion,
 * lookups of the item, its file path and whether it is tracked or downloaded, and download control
 * with download, enqueueDownload and cancelDownload. switchFile and mergeAndDelete take a cache
 * file name instead of a URL.
 */
package com.prideno.a_zaman;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService may call. Items are keyed by their track URL.
 */
public interface AudioCacheContract {
    void setStatus(String url, CacheItem.CacheState status);

    void setDownloadProgress(String url, int percent);

    void setComplete(String url, boolean complete);

    void switchFile(String filename);

    boolean download(String fromUrl, boolean overwrite, boolean play, PendingIntent intentPlay);

    boolean enqueueDownload(String url);

    void cancelDownload(String url);

    boolean deleteCache(String url);

    CacheItem getItem(String url);

    boolean isTracked(String url);

    boolean isDownloaded(String url);

    String getFilePath(String url);

    void mergeAndDelete(String filename);
}
