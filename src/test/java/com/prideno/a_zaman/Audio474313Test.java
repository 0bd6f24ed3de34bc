package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio474313 opened from the start screen, bound to AudioService and AudioCacheService as the app
 * binds them; the services' starts are delivered to them in turn, remote tracks come from loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474313Test {
    private static final String FOLDER = "Audio474313/playlist_904551_794654_474313";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio474313> controller;
    private Audio474313 screen;
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Asset tracks are opened as file descriptors into the resource package: keyed by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            afd.close();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().write(new byte[2000]);
            exchange.close();
        });
        server.start();

        AudioCacheService.registerCache("audio_cache.dat", null);
        audio = (AudioService) service(AudioService.class.getName());
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        bind(new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    @After
    public void tearDown() {
        server.stop(0);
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

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Taps this screen's title on the start screen and opens what it starts. */
    private void open() throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_titles))
                .indexOf(app.getString(R.string.Audio474313_activity_title));
        shadowOf(start.getListView()).performItemClick(row);
        controller = Robolectric.buildActivity(Audio474313.class, shadowOf(start).getNextStartedActivity()).setup();
        screen = controller.get();
        runUntil(() -> true);
    }

    /** Delivers the services' starts and the main looper's work until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists binds among the starts: the cache bind is the one without an action.
                if (next.getAction() != null || !next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row as the app does and chooses its context menu item of the group. */
    private void choose(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no item in group " + group);
    }

    @Test
    public void listsItsTracksAndATapPlaysWithTheControlsFollowingTheService() throws Exception {
        open();
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("High tone", text(row(1), R.id.row_title));

        row(1).performClick();
        runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertTrue(audio.isPlaying());
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runUntil(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertTrue(audio.isPaused());
    }

    @Test
    public void trackInfoShowsTheTagsTheLookupRead() throws Exception {
        open();
        choose(0, 6);
        runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.c);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A quarter second at 440 Hz", text(info, R.id.description_text));
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void shuffleAndRepeatSetTheServiceModes() throws Exception {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The options menu's shuffle items are handled here, not passed on to the base screen.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        open();
        choose(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Low tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneSendsTheTrackAndItsFolderToSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        choose(1, 1);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone_2.wav", item.uri);
        assertEquals(FOLDER, intent.getStringExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, intent.getIntExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** The service already holds this screen's playlist with a remote track: the screen shows it. */
    private String openWithRemoteTrack() throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        Playlist held = new Playlist(FOLDER, new ArrayList<>(Arrays.asList(
                new AudioItem(url, "Remote song", "", AudioItem.TrackType.REMOTE))));
        audio.setPlaylist(held);
        open();
        assertEquals("Remote song", text(row(0), R.id.row_title));
        choose(0, 12);
        runUntil(() -> cache.isDownloaded(url));
        return url;
    }

    @Test
    public void downloadAndDeleteFromTheContextMenu() throws Exception {
        String url = openWithRemoteTrack();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        choose(0, 19);
        runUntil(() -> !cache.isDownloaded(url));
        assertFalse(file.exists());
    }

    @Test
    public void reconnectingTheCacheUnmarksADownloadWhoseFileIsGone() throws Exception {
        String url = openWithRemoteTrack();
        assertTrue(new File(cache.getFilePath(url)).delete());

        controller.stop().start();
        runUntil(() -> !cache.getItem(url).complete);
    }
}
