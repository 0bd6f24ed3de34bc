/*
 * Runs SetRingtoneService's onHandleIntent on a Robolectric-built service and checks the outcome
 * through the local broadcasts it sends and the defaults RingtoneManager reports. Before each
 * test, MediaStoreProvider is registered to record the MIME type of every row inserted, so a test
 * can look up the type behind the URI that became the default. setUp also registers a receiver
 * that collects the actions of the success and error broadcasts. The local broadcast manager posts
 * delivery to the main looper, so setAs idles that looper before a test reads the list. Remote
 * tracks come from a loopback HttpServer.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SetRingtoneService through its intent and its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio474274/playlist_904551_794654_474274";

    /** Stands in for the device's MediaStore: it keeps each inserted row's MIME type by path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by the path of the row URI that insert returns, so getType answers for exactly
         * those URIs.
         */
        final Map<String, String> types = new HashMap<>();

        /** A new one, registered as the media provider; RingtoneManager asks for the MIME type with the user id in the authority. */
        static MediaStoreProvider registered() {
            MediaStoreProvider mediaStore = new MediaStoreProvider();
            // Both authorities get the same instance, so a row inserted under one is found when
            // its type is asked under the other.
            ShadowContentResolver.registerProviderInternal("media", mediaStore);
            ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
            return mediaStore;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Row ids count from 1 in insertion order: the first insert gets id 1, the second id
            // 2, whichever table they go to.
            Uri row = ContentUris.withAppendedId(table, types.size() + 1);
            types.put(row.getPath(), values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Null for a path never inserted, and also for a row whose values carried no MIME
            // type.
            return types.get(uri.getPath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No rows can be queried, deleted or updated in this provider.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreProvider mediaStore;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        mediaStore = MediaStoreProvider.registered();

        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // IntentFilter.match rejects an intent carrying a category the filter lacks. Adding
        // CATEGORY_DEFAULT lets through broadcasts sent with that category as well as those sent
        // with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, in arrival order, so get(0) is the first outcome since
                // the list was last cleared.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Calls onHandleIntent directly on the test thread, so the service's work is done when the
     * call returns. Idling the main looper then delivers the local broadcasts it posted.
     */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationAndAlarm() {
        AudioItem tone = new AudioItem("tone_1.wav", "Low tone", "", AudioItem.TrackType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

        for (int i = 0; i < types.length; i++) {
            // Cleared each round, so get(0) is the outcome for this type.
            broadcasts.clear();
            setAs(tone, types[i]);

            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
            // Each type copies the asset into its own public folder under the file's own name.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_1.wav");
            assertTrue(copy.length() > 44);
            // The URI that became the default must be a row inserted into MediaStoreProvider, and
            // its MIME type must be audio/x-wav.
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertEquals("audio/x-wav", mediaStore.getType(set));
        }
    }

    @Test
    public void aRemoteTrackIsDownloadedAndSetButALiveStreamGivesError() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with the same 1000 zero bytes, so only the track type separates the
        // stream's outcome from the song's.
        server.createContext("/", exchange -> {
            byte[] body = new byte[1000];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A STREAM item yields BROADCAST_ERROR and leaves no alarm default set.
            setAs(new AudioItem(base + "/live.mp3", "Live", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
            assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

            // The REMOTE item sends the second broadcast, which must be success, and its inserted
            // row is typed audio/mpeg, matching the .mp3 name.
            setAs(new AudioItem(base + "/song.mp3", "Song", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_ALARM);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(1));
            assertEquals("audio/mpeg", mediaStore.getType(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
        } finally {
            server.stop(0);
        }
    }
}
