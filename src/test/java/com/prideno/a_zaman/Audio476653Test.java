package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Audio476653's jobs, opened from the start screen, with its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio476653Test {
    private static final String FOLDER = "Audio476653/playlist_904551_794654_476653";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private ActivityController<Audio476653> controller;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Track-info lookups and the cache sync run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
            afd.close();
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.wav", exchange -> {
            exchange.sendResponseHeaders(200, 9);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("RIFF tone".getBytes());
            }
        });
        server.start();

        bind(new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class),
                AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Service service(Class<?> type) {
        return services.computeIfAbsent(type,
                t -> Robolectric.buildService(t.asSubclass(Service.class)).create().get());
    }

    private void bind(Intent intent, Class<?> type) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Hands each intent the app started to its service (binds only bind) and delivers what follows. */
    private void runServices() throws Exception {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();

            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;

            if (bindIntents.stream().anyMatch(intent::filterEquals))
                continue;

            Class<?> type = Class.forName(intent.getComponent().getClassName());

            if (service(type) instanceof IntentService) {
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service(type), intent);
            } else {
                service(type).onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Taps this screen's title on the start screen and opens what it starts. */
    private Audio476653 open() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_titles))
                .indexOf(app.getString(R.string.Audio476653_activity_title));
        shadowOf(start.getListView()).performItemClick(row);
        controller = Robolectric.buildActivity(Audio476653.class, shadowOf(start).getNextStartedActivity()).setup();
        runServices();
        return controller.get();
    }

    private static ViewGroup rows(Audio476653 screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> rowTexts(Audio476653 screen, int id) {
        List<String> texts = new ArrayList<>();

        for (int i = 0; i < rows(screen).getChildCount(); i++)
            texts.add(((TextView) rows(screen).getChildAt(i).findViewById(id)).getText().toString());

        return texts;
    }

    /** Long-presses a row and picks the context menu entry of the group. */
    private void choose(Audio476653 screen, int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(row).createContextMenu(menu);

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                runServices();
                return;
            }
        }

        throw new AssertionError("row " + row + " offers no group " + group);
    }

    private void click(Audio476653 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void listShowsThePlaylist() throws Exception {
        Audio476653 screen = open();

        assertEquals("Playlist 476653", screen.getTitle().toString());
        assertEquals(List.of("Low tone", "High tone"), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio476653 screen = open();
        rows(screen).getChildAt(1).performClick();
        runServices();

        assertEquals("High tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(List.of("", "Playing"), rowTexts(screen, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(List.of("", "Paused"), rowTexts(screen, R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorAndMenuAreKeptAfterARestart() throws Exception {
        Audio476653 screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        Menu menu = shadowOf(open()).getOptionsMenu();

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsThroughTheHelpers() throws Exception {
        choose(open(), 0, 6);

        assertEquals("Low tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        Audio476653 screen = open();
        choose(screen, 0, 4);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackIsSetAsNotificationSound() throws Exception {
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = new SetRingtoneServiceTest.MediaStoreProvider();
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(open(), 1, 2);

        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("audio/x-wav", mediaStore.getType(set));
    }

    /**
     * A remote track of this list, held by the service, is downloaded from its row's menu through the
     * bound cache service; when the screen comes back, its cache sync unmarks the download whose file
     * is gone.
     */
    @Test
    public void downloadFromTheContextMenuAndTheCacheSyncOnReturn() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav";
        ((AudioService) service(AudioService.class)).setPlaylist(new Playlist(FOLDER, new ArrayList<>(List.of(
                new AudioItem(uri, "Remote tone", "", AudioItem.TrackType.REMOTE)))));

        choose(open(), 0, 12);

        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        assertTrue(cache.isDownloaded(uri));
        assertTrue(cache.getItem(uri).complete);
        assertTrue(new File(cache.getFilePath(uri)).delete());

        controller.stop().restart().start();
        runServices();

        assertFalse(cache.getItem(uri).complete);
    }
}
