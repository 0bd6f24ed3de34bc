/*
 * Drives the Audio474293 screen end to end through AppHost. Each test opens it by tapping its
 * title on the start screen, then acts on its rows, controls or row context menu. It then checks
 * the bound AudioService and AudioCacheService, the intents the screen started, or the dialogs it
 * showed. Starts of SetRingtoneService and FileDownloader are only collected in host.held, while
 * other service starts are delivered when runServices is called. Every user action is therefore
 * followed by runServices or runUntil before its effects are read. Remote tracks and stream
 * statistics come from pages served on loopback with host.serve.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.rows;
import static com.prideno.a_zaman.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio474293 opened from the start screen, with AudioService and AudioCacheService bound and
 * started as the system would: each started intent is handed to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474293Test {
    /**
     * Playlist id that addTracks installs the tracks under; the ringtone and autoplay intents are
     * expected to carry it back unchanged.
     */
    private static final String FOLDER = "Audio474293/playlist_904551_794654_474293";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;
    /**
     * The service instances the screen binds to, fetched once so tests can read their state
     * directly instead of through the screen.
     */
    private final AudioService player = host.service(AudioService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    /**
     * Both are assigned only by open(), so every test calls open() before touching the screen or
     * its lifecycle.
     */
    private Audio474293 screen;
    private ActivityController<Audio474293> controller;

    @Before
    public void setUp() throws IOException {
        // Installs the screen's tracks under FOLDER; the lambda gives each track its artist tag,
        // which the track-info test reads back as Tone maker.
        host.addTracks(FOLDER, 1000, name -> "Tone maker");
        // What the ringtone and download services are started with is checked; they are not run.
        host.hold(SetRingtoneService.class, FileDownloader.class);
    }

    /** Taps this screen's title on the start screen and opens the activity it starts. */
    private void open() {
        controller = host.open(Audio474293.class, "Playlist 474293");
        screen = controller.get();
    }

    /** The last intent the app started for that service. */
    private Intent started(Class<?> type) {
        // Walks the whole held list and keeps overwriting, so when a service was started several
        // times the latest start wins.
        Intent last = null;
        for (Intent intent : host.held) {
            if (intent.getComponent().getClassName().equals(type.getName()))
                last = intent;
        }
        // Fails with a message naming the service when no start of it was held.
        assertNotNull(type.getSimpleName() + " started", last);
        return last;
    }

    private View row(int index) {
        return rows(screen).getChildAt(index);
    }

    /** Long-presses the row and picks the entry with that title from its context menu. */
    private void select(int index, String title) {
        row(index).performLongClick();
        // The long press is expected to leave the context menu as the newest dialog; the cast
        // fails if a dialog of another type came last.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their display text, so a renamed menu string makes the lookup
            // fail with the error below.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                // Delivers the service starts the choice made before returning, so callers can
                // check the results straight away.
                host.runServices();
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

        // The tap's effects reach the player only once runServices has delivered the start it
        // caused.
        row(1).performClick();
        host.runServices();
        assertTrue(player.isPlaying());
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        // Pause and play swap visibility with the player state, and the row's state label follows
        // the same change.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(1), R.id.row_state));

        screen.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(row(1), R.id.row_state));
    }

    @Test
    public void trackInfoFromTheRowMenuShowsTheTrackTags() throws Exception {
        open();
        select(0, "Track info");
        // The info dialog is filled by a lookup that finishes later, so the test polls until the
        // managed dialog with id 2 exists and is showing.
        host.runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());

        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertEquals("Low tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("A quarter second at 440 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // With no album value the album row is expected to be hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsSetThePlayersModes() throws Exception {
        open();
        // Checked right after the click with no runServices in between, so the mode must reach the
        // bound service synchronously, with a toast naming it.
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

        // The share is the next activity the screen started; its text names the track of row 0.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationSoundFromTheRowMenuStartsSetRingtoneService() throws Exception {
        // Storage is made writable and mounted before the screen opens, the conditions the
        // ringtone path runs under.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        select(1, "Set as notification sound");

        Intent intent = started(SetRingtoneService.class);
        assertEquals("High tone", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(FOLDER, intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        // Reading the type with default 0 makes a missing extra fail instead of matching by
        // accident.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    /** The screen's shipped remote track, served on loopback: its address. */
    private String serveRemoteTrack() throws IOException {
        // serve returns the server's base address; the track path is appended to form the URL the
        // screen's remote track uses, served as 2000 zero bytes.
        return host.serve("/Audio474293/remote.wav", "audio/wav", path -> new byte[2000]) + "/Audio474293/remote.wav";
    }

    @Test
    public void downloadFromTheRowMenuQueuesTheTrackInTheCache() throws Exception {
        String url = serveRemoteTrack();
        open();
        assertEquals("Remote tone", text(row(2), R.id.row_title));

        select(2, "Download and play");

        // Choosing the entry queues the URL in the cache and hands the transfer to FileDownloader,
        // which is held and never runs, so the item stays QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        Intent download = started(FileDownloader.class);
        assertEquals(url, download.getStringExtra("com.prideno.a_zaman.extra.FROM_URI"));
        // The autoplay PendingIntent carries the AudioService intent to fire after the download;
        // it must point at row 2 of FOLDER.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals(FOLDER, play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void aStreamWithoutStatsShowsItsTitleAndIsNotAskedAgain() throws Exception {
        List<String> asked = new ArrayList<>();
        // A catch-all handler records every requested path, so the test can count how often the
        // stream's statistics were fetched.
        host.serve("/", "text/html", path -> {
            asked.add(path);
            return "<html><body>no statistics</body></html>".getBytes();
        });
        open();

        // Row 3 is the live stream; dismissing the dialog each round makes the next poll wait for
        // a fresh showing instead of passing at once.
        for (int time = 0; time < 2; time++) {
            select(3, "Track info");
            host.runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
            Dialog dialog = shadowOf(screen).getDialogById(2);
            assertEquals("Live stream", text(dialog.getWindow().getDecorView(), R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
        }
        // One request to /7.html over two openings: a stream whose page had no statistics is not
        // asked again.
        assertEquals(Arrays.asList("/7.html"), asked);
    }

    @Test
    public void connectingTheCacheStopsAPlayingMarkOnATrackThePlayerIsNotPlaying() throws Exception {
        String url = serveRemoteTrack();
        // The app's cache is already open (another screen opened it) and holds the mark.
        cache.switchFile("audio_cache.dat");
        // The cache marks the remote URL PLAYING before the screen exists, while the player is not
        // playing it.
        cache.setStatus(url, CacheItem.CacheState.PLAYING);
        open();

        // Connecting the cache on open is expected to turn that stale mark into STOPPED; the poll
        // ends when it does.
        host.runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void leavingWhileThePlayerHoldsAnotherScreensPlaylistSavesTheListPosition() {
        // The player holds another screen's playlist, so this screen's list is not the one playing
        // when it is left.
        player.setPlaylist(new Playlist("Other/list", new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Other tone", "", AudioItem.TrackType.ASSET)))));
        open();
        controller.pause();

        // -1 is the position saved when the player holds another screen's list; the default 0
        // makes an unwritten preference fail.
        assertEquals(-1, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", 0));
    }
}
