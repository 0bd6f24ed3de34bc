package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Audio474547 opened from the start screen, bound to the real AudioService and AudioCacheService,
 * whose started services are delivered as the system would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474547Test {
    private static final String FOLDER = "Audio474547/playlist_904551_794654_474547";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindings = new ArrayList<>();
    private AudioService audio;
    private Audio474547 screen;
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Asset tracks reach MediaPlayer and MediaMetadataRetriever as file descriptors: keyed by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            afd.close();
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        audio = (AudioService) service(AudioService.class.getName());
        bindable(new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class), audio);
        bindable(new Intent(app, AudioCacheService.class), service(AudioCacheService.class.getName()));

        // A new user taps this screen's title on the start screen.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        int index = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_classes))
                .indexOf(Audio474547.class.getName());
        assertEquals(app.getString(R.string.Audio474547_activity_title), start.getListAdapter().getItem(index));
        shadowOf(start.getListView()).performItemClick(index);
        screen = Robolectric.buildActivity(Audio474547.class, shadowOf(start).getNextStartedActivity()).setup().get();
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

    private void bindable(Intent intent, Service service) {
        bindings.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Hands every started service its intent (Robolectric lists bindings too) and runs the main looper's work. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindings.stream().anyMatch(next::filterEquals))
                continue;
            service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers until done holds, for work that runs off the main thread. */
    private void deliverUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            deliver();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row's long-press menu as the screen and the adapter build it; the item of the group is chosen. */
    private void choose(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** The track-info dialog once it shows, its wait dialog gone. */
    private Dialog trackInfo() throws InterruptedException {
        deliverUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The screen takes a playlist its manager loaded (a saved one may hold remote tracks). */
    private void managerLoads(AudioItem... items) {
        Audio474547_PlaylistManager.setLoadedPlaylist(new Playlist(FOLDER, new ArrayList<>(Arrays.asList(items))));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        deliver();
    }

    /** A loopback server: /7.html holds a stream's statistics, any other path 3000 bytes of audio. */
    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html") ?
                    "<html><body>5,1,10,100,7,128,Evening song</body></html>".getBytes(StandardCharsets.UTF_8) : new byte[3000];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void listsItsTracksAndATapPlaysOneAsTheControlsFollow() {
        assertEquals("Playlist 474547", screen.getTitle().toString());
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("High tone", text(row(1), R.id.row_title));
        assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));

        row(1).performClick();
        deliver();

        assertTrue(audio.isPlaying());
        assertEquals("High tone", audio.getCurrentItem().title);
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(1), R.id.row_state));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws InterruptedException {
        choose(0, 6);
        Dialog dialog = trackInfo();

        assertEquals("Low tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("A quarter second at 440 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatistics() throws Exception {
        managerLoads(new AudioItem(serve() + "/live", "Radio", "On air", AudioItem.TrackType.STREAM));
        choose(0, 6);
        Dialog dialog = trackInfo();

        String lineBreak = System.getProperty("line.separator");
        assertEquals("Radio" + lineBreak + lineBreak + "Evening song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndAreKeptForTheNextVisit() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        Audio474547 next = Robolectric.buildActivity(Audio474547.class).setup().get();
        Menu menu = new MenuBuilder(next);
        next.onCreateOptionsMenu(menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheTrackChosen() {
        row(0).performClick();
        deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, "Low tone"), shared.getStringExtra(Intent.EXTRA_TEXT));

        choose(1, 4);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "High tone"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackIsSetAsRingtone() throws InterruptedException {
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = new SetRingtoneServiceTest.MediaStoreProvider();
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        choose(0, 1);
        deliverUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_1.wav").length() > 44);
    }

    @Test
    public void aRemoteTrackDownloadsFromItsMenuAndALostFileIsNoticedOnReturn() throws Exception {
        String url = serve() + "/song.mp3";
        managerLoads(new AudioItem(url, "Song", "", AudioItem.TrackType.REMOTE));
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class.getName());

        choose(0, 12);
        deliverUntil(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(url));
        assertEquals(3000, file.length());
        assertTrue(cache.getItem(url).complete);

        // The screen binds the cache again when it comes back, and its sync task checks the files.
        assertTrue(file.delete());
        screen.onStop();
        screen.onStart();
        deliverUntil(() -> !cache.getItem(url).complete);
    }
}
