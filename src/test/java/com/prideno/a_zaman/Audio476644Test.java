package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playlist screen Audio476644, opened from the start screen, with AudioService and
 * AudioCacheService bound as the app binds them and every service start delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio476644Test {
    private static final String FOLDER = "Audio476644/playlist_904551_794654_476644";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private AudioService player;
    private AudioCacheService cache;
    private HttpServer server;
    private Intent bind;
    private Intent bindCache;
    private int startId;

    @Before
    public void setUp() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/tone_1.wav");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");

        AudioCacheService.registerCache("audio_cache.dat", null);
        bind = new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class);
        player = (AudioService) service(AudioService.class.getName());
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), player.onBind(bind));
        bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    @After
    public void tearDown() {
        if (server != null)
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

    /** The next service start, binds left out. */
    private Intent nextStart() {
        Intent next = shadowOf(app).getNextStartedService();
        return next != null && (next.filterEquals(bind) || next.filterEquals(bindCache)) ? nextStart() : next;
    }

    /** Delivers service starts and the main looper's work (background tasks included) until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Intent next;
            while ((next = nextStart()) != null)
                service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A user taps the screen's title on the start screen. */
    private Audio476644 open() throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_titles))
                .indexOf(app.getString(R.string.Audio476644_activity_title));
        start.getListView().performItemClick(null, row, row);
        Intent intent = shadowOf(start).getNextStartedActivity();
        Audio476644 screen = Robolectric.buildActivity(Audio476644.class, intent).setup().get();
        runUntil(() -> screen.recyclerView.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private View row(Audio476644 screen, int index) {
        return ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(index);
    }

    /** A long press on the row builds its context menu; the item with the title is chosen. */
    private void choose(Audio476644 screen, int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (app.getString(title).contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(title));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheTracksATapPlaysAndTheControlsFollowTheService() throws Exception {
        Audio476644 screen = open();
        assertEquals("Low tone", text(row(screen, 0), R.id.row_title));
        assertEquals("High tone", text(row(screen, 1), R.id.row_title));

        row(screen, 0).performClick();
        runUntil(() -> player.isPlaying());
        assertEquals(FOLDER, player.getPlaylist().playlistId);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Low tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Playing", text(row(screen, 0), R.id.row_state));

        screen.findViewById(R.id.pause).performClick();
        runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndAreKept() throws Exception {
        Audio476644 screen = open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);

        Audio476644 reopened = Robolectric.buildActivity(Audio476644.class).setup().get();
        runUntil(() -> reopened.recyclerView.getAdapter() != null);
        reopened.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void trackInfoDialogFillsThroughItsHelpers() throws Exception {
        Audio476644 screen = open();
        choose(screen, 0, R.string.audio_context_menu_track_info);
        runUntil(() -> screen.showingTrackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.title_text).getRootView();
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A quarter second at 440 Hz", text(info, R.id.description_text));
        assertEquals(null, screen.pendingTrackInfoTask);
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        Audio476644 screen = open();
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationSoundIsSetFromTheContextMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Audio476644 screen = open();
        choose(screen, 0, R.string.audio_context_menu_notification_sound);

        Intent set = nextStart();
        while (set != null && !set.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
            set = nextStart();
        AudioItem item = set.getParcelableExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone_1.wav", item.uri);
        assertEquals(FOLDER, set.getStringExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                set.getIntExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** The shipped tracks are assets; a web track reaches the screen in the service's copy of its playlist. */
    private String serveRemoteTrack() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[2000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone_3.wav";
        player.setPlaylist(new Playlist(FOLDER, new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Low tone", "", AudioItem.TrackType.ASSET),
                new AudioItem(url, "Web tone", "", AudioItem.TrackType.REMOTE)))));
        return url;
    }

    @Test
    public void downloadFromTheContextMenuFillsTheCache() throws Exception {
        String url = serveRemoteTrack();
        Audio476644 screen = open();
        assertEquals("Web tone", text(row(screen, 1), R.id.row_title));

        choose(screen, 1, R.string.audio_context_menu_download);
        runUntil(() -> cache.isDownloaded(url));
        assertEquals(2000, new File(cache.getFilePath(url)).length());
    }

    @Test
    public void openingTheScreenSyncsTheCacheWithThePlaylist() throws Exception {
        String url = serveRemoteTrack();
        Audio476644 screen = open();
        choose(screen, 1, R.string.audio_context_menu_download);
        runUntil(() -> cache.isDownloaded(url));
        assertTrue(new File(cache.getFilePath(url)).delete());

        Robolectric.buildActivity(Audio476644.class).setup();
        runUntil(() -> !cache.isDownloaded(url));
    }
}
