/*
 * IntentService worker that marks one download as finished in a cache file, writes that file back
 * and replies by local broadcast. It prefers the map AudioCacheService has registered, so that
 * map's statusListener is told of each change; otherwise it reads the saved file or starts an
 * empty map.
 */
package com.prideno.a_zaman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records the file at extra.PATH as the finished download of extra.KEY in the cache
 * file extra.AUDIO_CACHE_FILENAME (its registered map, else the file as saved) and saves that file.
 * Answers SAVED or ERROR carrying all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prideno.a_zaman.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prideno.a_zaman.extra.KEY");
        String path = intent.getStringExtra("com.prideno.a_zaman.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    map = AudioCacheMap.read(in);
                }
            } else if (map == null) {
                // With neither a registered map nor a file, the written file holds only this one
                // record.
                map = new AudioCacheMap(null);
            }
            // Only the file's name is kept, and getFilePath rebuilds the path under the cache
            // directory, so it finds the file only if it lies there. If the record named a
            // different file before, that file is deleted.
            map.setFilename(key, new File(path).getName());
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Any failure, including a corrupt saved file, gives ERROR; by then a registered map
            // may already have been changed.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.prideno.a_zaman.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
