/*
 * Exercises the Audio476644 playlist screen, whose rows live in a RecyclerView filled
 * asynchronously. Instead of a single runServices call, the tests wait with host.runUntil on the
 * adapter, the player state, the dialog flag or the cache state. Helpers open the screen and wait
 * for the list, find a row inside the recycler's first child, and pick a context menu item by its
 * displayed title. The AudioService and AudioCacheService instances are taken from the rule once
 * and read directly for playlist, repeat, shuffle and download state. The cache tests serve the
 * remote track on loopback first, so the download has something to fetch.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Playlist screen Audio476644, opened from the start screen, with AudioService and
 * AudioCacheService bound as the app binds them and every service start delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio476644Test {
    private static final String FOLDER = "Audio476644/playlist_904551_794654_476644";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;
    /**
     * Both services are fetched once, when the test object is built; the tests read playback, mode
     * and cache state straight from these instances.
     */
    private final AudioService player = host.service(AudioService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    @Before
    public void setUp() throws IOException {
        // Every track's artist reads "Tone maker", which the info dialog test expects.
        host.addTracks(FOLDER, 1000, name -> "Tone maker");
    }

    /** A user taps the screen's title on the start screen. */
    private Audio476644 open() throws InterruptedException {
        Audio476644 screen = host.open(Audio476644.class, app.getString(R.string.Audio476644_activity_title)).get();
        // The adapter is set some time after opening; idling the main looper afterwards lets the
        // rows be laid out before the tests index them.
        host.runUntil(() -> screen.recyclerView.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private View row(Audio476644 screen, int index) {
        // Rows sit one level down: the recycler's first child is a ViewGroup whose children are
        // the rows, so index is a row position inside it.
        return ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(index);
    }

    /** A long press on the row builds its context menu; the item with the title is chosen. */
    private void choose(Audio476644 screen, int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        // Matches on the displayed title from resources and stops at the first match, so a title
        // with no item falls through to the AssertionError.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (app.getString(title).contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(title));
    }

    @Test
    public void listsTheTracksATapPlaysAndTheControlsFollowTheService() throws Exception {
        Audio476644 screen = open();
        assertEquals("Low tone", text(row(screen, 0), R.id.row_title));
        assertEquals("High tone", text(row(screen, 1), R.id.row_title));

        row(screen, 0).performClick();
        // The click alone does not make the service play synchronously, so the test waits for
        // isPlaying before checking the controls.
        host.runUntil(() -> player.isPlaying());
        // The service's playlist id equals the asset folder, which ties playback to this screen's
        // list.
        assertEquals(FOLDER, player.getPlaylist().playlistId);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Low tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Playing", text(row(screen, 0), R.id.row_state));

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndAreKept() throws Exception {
        Audio476644 screen = open();
        // The first repeat tap gives ONE_TRACK; a later tap on a fresh screen gives ALL_TRACKS, so
        // the mode carries past the activity.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);

        // Built without the start screen; the same service instance keeps the modes set above.
        Audio476644 reopened = Robolectric.buildActivity(Audio476644.class).setup().get();
        host.runUntil(() -> reopened.recyclerView.getAdapter() != null);
        reopened.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void trackInfoDialogFillsThroughItsHelpers() throws Exception {
        Audio476644 screen = open();
        choose(screen, 0, R.string.audio_context_menu_track_info);
        // The flag turns true once the lookup has filled the dialog, so the fields are read only
        // after that.
        host.runUntil(() -> screen.showingTrackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.title_text).getRootView();
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A quarter second at 440 Hz", text(info, R.id.description_text));
        // The pending lookup field is cleared once the dialog is filled.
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
        // Mounted storage and the write permission are set before opening; with them, the menu
        // item is expected to start SetRingtoneService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Audio476644 screen = open();
        choose(screen, 0, R.string.audio_context_menu_notification_sound);

        Intent set = shadowOf(app).getNextStartedService();
        // Other service starts, such as the player's or the cache's, may come first, so they are
        // skipped; if no SetRingtoneService start is found, set ends as null.
        while (set != null && !set.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
            set = shadowOf(app).getNextStartedService();
        AudioItem item = set.getParcelableExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM");
        // The item carries the track's file name within the folder, and the folder comes as a
        // separate extra.
        assertEquals("tone_1.wav", item.uri);
        assertEquals(FOLDER, set.getStringExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                set.getIntExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** The screen's shipped remote track, served on loopback: its address. */
    private String serveRemoteTrack() throws IOException {
        // Serves 2000 zero bytes; host.serve returns the base address, and the path is appended to
        // form the URL the cache keys on.
        return host.serve("/Audio476644/remote.wav", "audio/wav", path -> new byte[2000]) + "/Audio476644/remote.wav";
    }

    @Test
    public void downloadFromTheContextMenuFillsTheCache() throws Exception {
        String url = serveRemoteTrack();
        Audio476644 screen = open();
        assertEquals("Remote tone", text(row(screen, 2), R.id.row_title));

        choose(screen, 2, R.string.audio_context_menu_download);
        host.runUntil(() -> cache.isDownloaded(url));
        // The cached file's length equals the 2000 bytes served, so the whole body was stored.
        assertEquals(2000, new File(cache.getFilePath(url)).length());
    }

    @Test
    public void openingTheScreenSyncsTheCacheWithThePlaylist() throws Exception {
        String url = serveRemoteTrack();
        Audio476644 screen = open();
        choose(screen, 2, R.string.audio_context_menu_download);
        host.runUntil(() -> cache.isDownloaded(url));
        // The file is removed behind the cache's back, so the download mark no longer matches the
        // disk.
        assertTrue(new File(cache.getFilePath(url)).delete());

        // A new screen starts a cache sync, which is expected to drop the mark whose file is gone.
        Robolectric.buildActivity(Audio476644.class).setup();
        host.runUntil(() -> !cache.isDownloaded(url));
    }
}
