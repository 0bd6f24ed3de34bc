/*
 * IntentService worker that saves the in-memory map AudioCacheService holds under a file name and
 * replies by local broadcast. It also supplies the foreground notification that AudioCacheUpdater
 * uses, and it enters the foreground at the start of every command, before the base class queues
 * the intent for the worker thread.
 */
package com.prideno.a_zaman;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under extra.FILENAME to that file in the app's files. Answers SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** The cache workers are started with startForegroundService, so they enter the foreground at once. */
    static void enterForeground(Service service) {
        // Uses the audio_cache channel and a fixed notification id, so both cache workers post
        // under the same id.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR: an unregistered name writes nothing and leaves any existing file
        // untouched.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's content instead of appending to it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.prideno.a_zaman.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prideno.a_zaman.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
