/*
 * IntentService worker that loads one saved cache map and hands it to AudioCacheService, then
 * reports the outcome by local broadcast. Requests run one at a time on the service's worker
 * thread, and the reply action ends in the result word, so each outcome is a separate action.
 */
package com.prideno.a_zaman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by extra.FILENAME from the app's files and registers the map under
 * that name with AudioCacheService.registerCache. Answers LOADED, FILE_NOT_FOUND or ERROR, carrying
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            } catch (IOException | IllegalArgumentException e) {
                // The IllegalArgumentException comes from valueOf in AudioCacheMap.read for a
                // state name the enum lacks; on either failure nothing is registered for this
                // file.
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.prideno.a_zaman.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, so the reply tells which file and which MERGE_AND_DELETE
        // choice it answers.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
