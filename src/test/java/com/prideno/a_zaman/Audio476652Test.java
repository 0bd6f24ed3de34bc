package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The playlist screen Audio476652 opened from the start screen, with its services bound as the app binds them. */
@RunWith(RobolectricTestRunner.class)
public class Audio476652Test {
    private static final String FOLDER = "Audio476652/playlist_904551_794654_476652";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<Audio476652> controller;
    private Audio476652 screen;
    private Intent bindCache;

    @Before
    public void setUp() throws IOException {
        // Asset tracks are read from file descriptors into the resource package: keyed by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            afd.close();
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry of cache maps is static, so it outlives each test's application.
        AudioCacheService.registerCache("audio_cache.dat", null);

        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        services.put(AudioCacheService.class.getName(), cacheService);
        Intent bind = new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), audioService.onBind(bind));
        bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));
    }

    /** Taps the screen's title on the start screen and opens what it starts. */
    private void open() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_titles))
                .indexOf(app.getString(R.string.Audio476652_activity_title));
        start.getListView().performItemClick(null, position, 0);
        controller = Robolectric.buildActivity(Audio476652.class, shadowOf(start).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Hands the services the intents the app started (the cache service's bind, recorded with them, aside), then runs the main looper's work. */
    private void idle() {
        for (int i = 0; i < 3; i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (!next.filterEquals(bindCache))
                    service(next.getComponent().getClassName()).onStartCommand(next, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void pick(int index, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleId)))
                item = menu.getItem(i);
        }
        assertTrue(screen.onContextItemSelected(item));
        idle();
    }

    @Test
    public void listsItsTracksAndATapPlaysWithTheControlsFollowingTheService() {
        open();
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("High tone", text(row(1), R.id.row_title));

        row(1).performClick();
        idle();
        assertTrue(audioService.isPlaying());
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(1), R.id.row_state));

        screen.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheServicesModes() {
        open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsItsHelperRead() {
        open();
        pick(0, R.string.audio_context_menu_track_info);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals("A quarter second at 440 Hz", text(info, R.id.description_text));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        row(0).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Low tone"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Writing settings is asked for first: the system screen opens for this app's own package. */
    @Test
    public void ringtoneAsksForWriteSettingsThenHandsTheTrackToSetRingtoneService() {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(1, R.string.audio_context_menu_ringtone);

        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.prideno.a_zaman", settings.getDataString());

        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals("High tone", item.title);
        assertEquals(FOLDER, set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    /** A remote track of this list, held by the service, is downloaded to the cache from its row's menu. */
    @Test
    public void downloadFromTheContextMenuFillsTheCache() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().write(new byte[2000]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone_3.mp3";
            audioService.setPlaylist(new Playlist(FOLDER, Collections.singletonList(
                    new AudioItem(url, "Remote tone", "", AudioItem.TrackType.REMOTE))));
            open();
            pick(0, R.string.audio_context_menu_download);

            for (int i = 0; i < 500 && !cacheService.isDownloaded(url); i++) {
                Thread.sleep(10);
                idle();
            }
            assertTrue(cacheService.isDownloaded(url));
            assertEquals(2000, new File(cacheService.getFilePath(url)).length());
        } finally {
            server.stop(0);
        }
    }

    /** The service is busy with another screen's list: this screen still saves its state on pause. */
    @Test
    public void aListTheServiceDoesNotHoldIsSavedOnPause() {
        audioService.setPlaylist(new Playlist("Audio474274/playlist_904551_794654_474274", Collections.emptyList()));
        open();
        controller.pause();
        assertEquals("Stopped", screen.getPreferences(0).getString("playerState", null));
    }
}
