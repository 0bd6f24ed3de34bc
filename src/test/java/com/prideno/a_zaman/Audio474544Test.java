package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio474544 opened from the start screen, with AudioService and AudioCacheService bound to it and
 * every service start it makes delivered to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474544Test {
    private static final String FOLDER = "Audio474544/playlist_904551_794654_474544";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private ActivityController<Audio474544> controller;
    private Audio474544 screen;
    private HttpServer server;
    private volatile int statsRequests;
    private volatile boolean statsOn = true;

    @Before
    public void setUp() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + name);
            afd.close();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        bind(new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));

        // Opened as a new user opens it: the start screen's row with its title.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.getListView();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_titles)).indexOf("Playlist 474544");
        list.performItemClick(list.getChildAt(row), row, row);
        controller = Robolectric.buildActivity(Audio474544.class, shadowOf(start).getNextStartedActivity()).setup();
        screen = controller.get();
        deliver();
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

    private void bind(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Hands every service start to its service and runs the main looper's work. */
    private void deliver() {
        Intent next;
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(next.getComponent().getClassName());
            if (next.getAction() == null && service instanceof AudioCacheService)
                continue; // recorded by bindService
            if (service instanceof SetRingtoneService)
                ((SetRingtoneService) service).onHandleIntent(next);
            else
                service.onStartCommand(next, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            deliver();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and taps the context menu entry with the text. */
    private void contextMenu(int row, String entry) {
        rows().getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                deliver();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    @Test
    public void listsItsPlaylistAndATapPlaysWithTheControlsFollowingThePlayer() {
        assertEquals(2, rows().getChildCount());
        assertEquals("Low tone", text(rows().getChildAt(0), R.id.row_title));
        assertEquals("High tone", text(rows().getChildAt(1), R.id.row_title));
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));

        rows().getChildAt(1).performClick();
        deliver();
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(rows().getChildAt(1), R.id.row_state));

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(rows().getChildAt(1), R.id.row_state));
    }

    /** Opens the track info of the row and returns the dialog once the lookup has filled it. */
    private View trackInfo(int row) throws InterruptedException {
        screen.showingTrackInfo = false;
        contextMenu(row, "Track info");
        runUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Serves stream statistics at /7.html (a page without them once statsOn is false), tracks elsewhere. */
    private String startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            if (stats)
                statsRequests++;
            byte[] body = stats ? (statsOn ? "<body>5,1,9,100,3,128,Song A</body>" : "<body>no stats</body>").getBytes() : new byte[3000];
            exchange.getResponseHeaders().set("Content-Type", stats ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Hands the screen a playlist the way its manager does after loading a saved one. */
    private void loadPlaylist(AudioItem item) {
        Audio474544_PlaylistManager.setCurrentPlaylist(new Playlist("Audio474544/loaded", new ArrayList<>(Arrays.asList(item))));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        deliver();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsWithTheScreenHeldInItsOrientation() throws InterruptedException {
        View dialog = trackInfo(0);
        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals("Artist of tone_1.wav", text(dialog, R.id.artist_text));
        assertEquals("A quarter second at 440 Hz", text(dialog, R.id.description_text));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.getRequestedOrientation());

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

    @Test
    public void aStreamShowsItsStatsAndOneWithoutStatsIsNotAskedAgain() throws Exception {
        loadPlaylist(new AudioItem(startServer() + "/live", "Live", "", AudioItem.TrackType.STREAM));
        View dialog = trackInfo(0);
        String separator = System.getProperty("line.separator");
        assertEquals("Live" + separator + separator + "Song A", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 (3 unique)"));

        // Robolectric prepares a managed dialog only when it creates it, so the fields are read now.
        statsOn = false;
        trackInfo(0);
        assertEquals("Live", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        trackInfo(0);
        assertEquals(2, statsRequests);
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        contextMenu(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));

        rows().getChildAt(1).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmAsksForTheSettingsAndTheStorageThenSetsIt() {
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = new SetRingtoneServiceTest.MediaStoreProvider();
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        contextMenu(1, "Set as alarm sound");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        deliver();
        assertEquals("audio/x-wav", mediaStore.getType(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAfterARestart() {
        AudioService audio = (AudioService) services.get(AudioService.class.getName());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio474544.class).setup();
        screen = controller.get();
        deliver();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void downloadFromTheMenuLandsInTheCacheAndTheSyncOnReconnectSeesItGone() throws Exception {
        String url = startServer() + "/song.mp3";
        loadPlaylist(new AudioItem(url, "Song", "", AudioItem.TrackType.REMOTE));
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName());
        contextMenu(0, "Download");
        runUntil(() -> cache.isDownloaded(url));
        File file = new File(cache.getFilePath(url));
        assertEquals(3000, file.length());

        assertTrue(file.delete());
        controller.stop().start();
        runUntil(() -> !cache.getItem(url).complete);
    }
}
