package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Audio474293 opened from the start screen, with AudioService and AudioCacheService bound and
 * started as the system would: each started intent is handed to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474293Test {
    private static final String FOLDER = "Audio474293/playlist_904551_794654_474293";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private final List<Intent> binds = new ArrayList<>();
    private AudioService player;
    private AudioCacheService cache;
    private Audio474293 screen;
    private ActivityController<Audio474293> controller;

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
        player = bindable(AudioService.class, new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class));
        cache = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** Creates the service; the screen's bindService with that intent gets its binder. */
    private <T extends Service> T bindable(Class<T> type, Intent bind) {
        T service = Robolectric.buildService(type, bind).create().get();
        binds.add(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
        return service;
    }

    /** Taps this screen's title on the start screen and opens the activity it starts. */
    private void open() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.getListView();
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_titles));
        shadowOf(list).performItemClick(titles.indexOf("Playlist 474293"));
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(Audio474293.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio474293.class, intent).setup();
        screen = controller.get();
        deliver();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each intent the app started to its service (Robolectric lists the binds there too). */
    private void deliver() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String target = intent.getComponent().getClassName();
            if (binds.stream().anyMatch(intent::filterEquals))
                continue;
            if (target.equals(AudioService.class.getName()))
                player.onStartCommand(intent, 0, 1);
            else if (target.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(intent, 0, 1);
            else
                otherServices.add(intent);
        }
    }

    /** Lets background tasks finish until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last intent the app started for that service. */
    private Intent started(Class<?> type) {
        Intent last = null;
        for (Intent intent : otherServices) {
            if (intent.getComponent().getClassName().equals(type.getName()))
                last = intent;
        }
        assertNotNull(type.getSimpleName() + " started", last);
        return last;
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry with that title from its context menu. */
    private void select(int index, String title) {
        row(index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                deliver();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void listsItsTracksAndATapPlaysWithTheControlsFollowingThePlayer() throws Exception {
        open();
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("High tone", text(row(1), R.id.row_title));

        row(1).performClick();
        deliver();
        assertTrue(player.isPlaying());
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(1), R.id.row_state));

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(row(1), R.id.row_state));
    }

    @Test
    public void trackInfoFromTheRowMenuShowsTheTrackTags() throws Exception {
        open();
        select(0, "Track info");
        waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());

        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertEquals("Low tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("A quarter second at 440 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsSetThePlayersModes() throws Exception {
        open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheRowMenuSendsTheTrack() throws Exception {
        open();
        select(0, "Share");

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationSoundFromTheRowMenuStartsSetRingtoneService() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        select(1, "Set as notification sound");

        Intent intent = started(SetRingtoneService.class);
        assertEquals("High tone", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(FOLDER, intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    /** The player already holds this screen's playlist with one more track, as a saved copy would give it. */
    private void holdInPlayer(AudioItem track) {
        player.setPlaylist(new Playlist(FOLDER, new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Low tone", "", AudioItem.TrackType.ASSET), track))));
    }

    @Test
    public void downloadFromTheRowMenuQueuesTheTrackInTheCache() throws Exception {
        String url = "http://localhost/Audio474293/remote.wav";
        holdInPlayer(new AudioItem(url, "Remote tone", "", AudioItem.TrackType.REMOTE));
        open();
        assertEquals("Remote tone", text(row(1), R.id.row_title));

        select(1, "Download and play");

        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        Intent download = started(FileDownloader.class);
        assertEquals(url, download.getStringExtra("com.prideno.a_zaman.extra.FROM_URI"));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(FOLDER, play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void aStreamWithoutStatsShowsItsTitleAndIsNotAskedAgain() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><body>no statistics</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            holdInPlayer(new AudioItem(url, "Live", "Live radio", AudioItem.TrackType.STREAM));
            open();

            for (int time = 0; time < 2; time++) {
                select(1, "Track info");
                waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
                Dialog dialog = shadowOf(screen).getDialogById(2);
                assertEquals("Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                dialog.dismiss();
            }
            assertEquals(Arrays.asList("/7.html"), asked);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void connectingTheCacheStopsAPlayingMarkOnATrackThePlayerIsNotPlaying() throws Exception {
        String url = "http://localhost/Audio474293/remote.wav";
        holdInPlayer(new AudioItem(url, "Remote tone", "", AudioItem.TrackType.REMOTE));
        cache.setStatus(url, CacheItem.CacheState.PLAYING);
        open();

        waitFor(() -> cache.getItem(url).state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void leavingWhileThePlayerHoldsAnotherScreensPlaylistSavesTheListPosition() {
        player.setPlaylist(new Playlist("Other/list", new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Other tone", "", AudioItem.TrackType.ASSET)))));
        open();
        controller.pause();

        assertEquals(-1, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", 0));
    }
}
