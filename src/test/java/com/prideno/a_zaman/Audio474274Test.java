package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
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
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Audio474274's jobs, from the start screen, with its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio474274Test {
    private static final String FOLDER = "Audio474274/playlist_904551_794654_474274";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private HttpServer server;
    private String serverUrl;
    private String trackList = "#EXTINF:1,Remote tone\nremote.wav\n";

    @Before
    public void setUp() throws Exception {
        // Track-info lookups and the cache sync run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            afd.close();
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/Audio474274/tracks.m3u", "audio/x-mpegurl", () -> trackList);
        serve("/Audio474274/remote.wav", "audio/wav", () -> "RIFF tone");
        serve("/7.html", "text/html", () -> "<html><body>5,1,9,100,4,128,Song A</body></html>");
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("a_zaman.server", serverUrl);

        bind(new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class),
                AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("a_zaman.server");
        server.stop(0);
    }

    private void serve(String path, String type, Supplier<String> body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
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

    /**
     * Hands each intent the app started to its service and delivers what they broadcast. Robolectric
     * lists the bind intents with them; those only bind.
     */
    private void runServices() throws Exception {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();

            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;

            if (bindIntents.stream().anyMatch(intent::filterEquals))
                continue;

            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type);

            if (service instanceof IntentService) {
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Opens Audio474274 from the start screen, as a user would, and lets it load its playlist. */
    private Audio474274 open() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Audio474274 screen = Robolectric.buildActivity(Audio474274.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        runServices();
        return screen;
    }

    private static ViewGroup rows(Audio474274 screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<String> rowTexts(Audio474274 screen, int id) {
        List<String> texts = new ArrayList<>();

        for (int i = 0; i < rows(screen).getChildCount(); i++)
            texts.add(((TextView) rows(screen).getChildAt(i).findViewById(id)).getText().toString());

        return texts;
    }

    /** Long-presses a row and picks the context menu entry of the group. */
    private void choose(Audio474274 screen, int row, int group) throws Exception {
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

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void click(Audio474274 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void listShowsTheExpandedPlaylist() throws Exception {
        Audio474274 screen = open();

        assertEquals("Playlist 474274", screen.getTitle().toString());
        assertEquals(List.of("Low tone", "High tone", "Remote tone"), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio474274 screen = open();
        rows(screen).getChildAt(1).performClick();
        runServices();

        assertEquals("High tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(List.of("", "Playing", ""), rowTexts(screen, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(List.of("", "Paused", ""), rowTexts(screen, R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorAndMenuAreKeptAfterARestart() throws Exception {
        Audio474274 screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        Menu menu = shadowOf(open()).getOptionsMenu();

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/tone_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        afd.close();

        choose(open(), 0, 6);

        assertEquals("Low tone", dialogText(R.id.title_text));
        assertEquals("Ann", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatistics() throws Exception {
        Playlist saved = new Playlist(FOLDER, new ArrayList<>(List.of(new AudioItem(
                serverUrl + "/stream", "Radio", "Live", AudioItem.TrackType.STREAM))));
        new Playlist.PlaylistLoader(saved).savePlaylistToFile(app, "Audio474274_playlist.json");

        choose(open(), 0, 6);

        assertEquals("Radio\n\nSong A", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        Audio474274 screen = open();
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

    @Test
    public void downloadFromTheContextMenuLandsInTheCache() throws Exception {
        choose(open(), 2, 12);

        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        String uri = serverUrl + "/Audio474274/remote.wav";
        assertTrue(cache.isDownloaded(uri));
        assertEquals(9, new File(cache.getFilePath(uri)).length());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Audio474274 screen = open();
        trackList += "#EXTINF:1,New tone\nnew.wav\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();

        assertEquals(List.of("Low tone", "High tone", "Remote tone", "New tone"), rowTexts(screen, R.id.row_title));
    }
}
