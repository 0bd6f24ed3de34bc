/*
 * Copies one AudioItem to public storage and registers it as the device's ringtone, notification
 * or alarm sound. onHandleIntent leads in order: copyTrack writes the file, addToMediaStore swaps
 * in a fresh MediaStore row, and RingtoneManager stores the returned uri. Reading the default back
 * decides success. Every path sends exactly one local broadcast, so a caller can wait for it.
 */
package com.prideno.a_zaman;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound: it copies the track to the
 * matching shared folder, adds the copy to MediaStore and hands its uri to RingtoneManager. It
 * answers with the RINGTONE_SET or ERROR local broadcast. A live stream has no end, so it can't be
 * copied and gives ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.prideno.a_zaman.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without the item, skips all work and goes straight to the ERROR
        // broadcast.
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        String result = BROADCAST_ERROR;

        if (item != null && !item.trackType.isLiveStream()) {
            // Without the extra, the track becomes the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                Uri uri = addToMediaStore(copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type), item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                // RingtoneManager ignores a uri that MediaStore doesn't know as audio.
                if (uri != null && uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
                    result = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
            }
        }

        Intent broadcast = new Intent(result);
        // LocalBroadcastManager delivers only to filters that list every category of the intent,
        // so receivers must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies an asset (from the playlist's folder), a file or a web address to the type's shared folder. */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including TYPE_ALL, is copied into the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; a folder that can't be made surfaces as an IOException
        // from FileOutputStream.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }

        // Both streams close even when writing fails; in is closed even if the output file can't
        // be opened.
        try (in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return file;
    }

    /** Replaces any MediaStore row for the file with one marked for the given type. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty track title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // The flag for the chosen type is true and the others are false; a type outside these
        // three leaves all of them false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Picks the internal or external audio table from where the path lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // The old row is deleted first, so setting the same file again leaves a single row with
        // the new flags.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(table, values);
    }
}
