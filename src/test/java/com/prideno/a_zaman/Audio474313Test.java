/*
 * Exercises the Audio474313 screen through AppHost, opening it by its title string from resources
 * and driving rows, indicators, the options menu and context items. Context actions skip the long
 * press: choose builds the item for a row and group with contextItem and passes it to
 * onContextItemSelected. Effects that finish later, such as playback state, the track-info lookup,
 * downloads and the cache's sync, are awaited with runUntil. The remote track is served on
 * loopback in setUp, and openWithRemoteTrack downloads it for the tests that need a cached file.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.contextItem;
import static com.prideno.a_zaman.AppHost.rows;
import static com.prideno.a_zaman.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio474313 opened from the start screen, bound to AudioService and AudioCacheService as the app
 * binds them; the services' starts are delivered to them in turn, remote tracks come from loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474313Test {
    private static final String FOLDER = "Audio474313/playlist_904551_794654_474313";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;
    private final AudioService audio = host.service(AudioService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private ActivityController<Audio474313> controller;
    private Audio474313 screen;
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        host.addTracks(FOLDER, 1000, name -> "Tone maker");
        // Only the base address is kept; openWithRemoteTrack appends the track path to it.
        serverUrl = host.serve("/Audio474313/remote.wav", "audio/wav", path -> new byte[2000]);
    }

    /** Taps this screen's title on the start screen and opens what it starts. */
    private void open() {
        // The title is read from resources so the tap matches whatever label the start screen
        // shows.
        controller = host.open(Audio474313.class, app.getString(R.string.Audio474313_activity_title));
        screen = controller.get();
    }

    private View row(int index) {
        return rows(screen).getChildAt(index);
    }

    /** Long-presses the row as the app does and chooses its context menu item of the group. */
    private void choose(int index, int group) {
        // The group picks the action; the tests use 6 for track info, 4 for share, 1 for ringtone,
        // 12 for download and 19 for delete, as their checks show.
        screen.onContextItemSelected(contextItem(screen, index, group));
    }

    @Test
    public void listsItsTracksAndATapPlaysWithTheControlsFollowingTheService() throws Exception {
        open();
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("High tone", text(row(1), R.id.row_title));

        row(1).performClick();
        // Playback goes through the service, so the test waits for the pause button to appear
        // rather than for a fixed number of runs.
        host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertTrue(audio.isPlaying());
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertTrue(audio.isPaused());
    }

    @Test
    public void trackInfoShowsTheTagsTheLookupRead() throws Exception {
        open();
        choose(0, 6);
        // Waits for the flag and for the newest dialog to be the support-library AlertDialog, so
        // no other dialog shown meanwhile is taken for the info dialog.
        host.runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Low tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A quarter second at 440 Hz", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void shuffleAndRepeatSetTheServiceModes() throws Exception {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The options menu item turns shuffle back to SEQUENTIAL on the same service the indicator
        // changed.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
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
        // Row 1 is tone_2.wav; its start is read from the shadow application's queue, not
        // delivered to the service.
        choose(1, 1);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Extras are read by their full key strings, so renaming the keys in SetRingtoneService
        // breaks these checks.
        AudioItem item = intent.getParcelableExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone_2.wav", item.uri);
        assertEquals(FOLDER, intent.getStringExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER"));
        // 1 is RingtoneManager.TYPE_RINGTONE; the default 0 makes a missing extra fail.
        assertEquals(1, intent.getIntExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** Opens the screen and downloads its shipped remote track from the row's menu. */
    private String openWithRemoteTrack() throws InterruptedException {
        String url = serverUrl + "/Audio474313/remote.wav";
        open();
        assertEquals("Remote tone", text(row(2), R.id.row_title));
        choose(2, 12);
        // The download really runs against the loopback server, so the test waits until the cache
        // reports the URL downloaded.
        host.runUntil(() -> cache.isDownloaded(url));
        return url;
    }

    @Test
    public void downloadAndDeleteFromTheContextMenu() throws Exception {
        String url = openWithRemoteTrack();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        // Delete from the same row's menu must remove both the file and the downloaded mark.
        choose(2, 19);
        host.runUntil(() -> !cache.isDownloaded(url));
        assertFalse(file.exists());
    }

    @Test
    public void reconnectingTheCacheUnmarksADownloadWhoseFileIsGone() throws Exception {
        String url = openWithRemoteTrack();
        // Removing the file behind the cache's back leaves the item marked complete until a sync
        // checks it.
        assertTrue(new File(cache.getFilePath(url)).delete());

        // Stopping and starting makes the screen bind the cache again; its sync is expected to
        // notice the missing file and clear complete.
        controller.stop().start();
        host.runUntil(() -> !cache.getItem(url).complete);
    }
}
