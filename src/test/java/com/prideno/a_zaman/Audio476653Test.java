/*
 * Exercises the Audio476653 playlist screen through the AppHost rule, with AsyncTasks run inline,
 * tracks added, and a loopback server serving the remote track for the whole class. Context menu
 * entries are chosen through host.choose with a row index and a number, and several tests then
 * check the service or the cache directly. Lifecycle steps on the kept controller, and a second
 * AppHost, act as returning to the screen and restarting the app. These steps check that the cache
 * sync clears a download mark whose file has been deleted.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.rowTexts;
import static com.prideno.a_zaman.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Audio476653's jobs, opened from the start screen, with its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio476653Test {
    private static final String FOLDER = "Audio476653/playlist_904551_794654_476653";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;
    private ActivityController<Audio476653> controller;
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        // Track-info lookups and the cache sync run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.addTracks(FOLDER, 1000, name -> "Ann");
        // serverUrl is the base address only; tests append the remote track's path to get the URL
        // the cache keys on.
        serverUrl = host.serve("/Audio476653/remote.wav", "audio/wav", path -> "RIFF tone".getBytes());
    }

    /** Taps this screen's title on the start screen and opens what it starts. */
    private Audio476653 open() {
        controller = host.open(Audio476653.class, app.getString(R.string.Audio476653_activity_title));
        return controller.get();
    }

    @Test
    public void listShowsThePlaylist() throws Exception {
        Audio476653 screen = open();

        assertEquals("Playlist 476653", screen.getTitle().toString());
        assertEquals(List.of("Low tone", "High tone", "Remote tone"), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio476653 screen = open();
        rows(screen).getChildAt(1).performClick();
        host.runServices();

        assertEquals("High tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(List.of("", "Playing", ""), rowTexts(screen, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // No separate runServices call follows this click; the assertions below rely on host.click
        // alone.
        host.click(screen, R.id.pause);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(List.of("", "Paused", ""), rowTexts(screen, R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorAndMenuAreKeptAfterARestart() throws Exception {
        Audio476653 screen = open();
        host.click(screen, R.id.indicator_shuffle);
        // The shuffle indicator confirms itself with this toast text.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // open() again builds a new screen and replaces controller; its options menu has to show
        // the modes chosen on the first screen.
        Menu menu = shadowOf(open()).getOptionsMenu();

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsThroughTheHelpers() throws Exception {
        host.choose(open(), 0, 6);

        assertEquals("Low tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        Audio476653 screen = open();
        host.choose(screen, 0, 4);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackIsSetAsNotificationSound() throws Exception {
        // A registered MediaStore provider lets setting the notification sound insert the track
        // and be read back below.
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = SetRingtoneServiceTest.MediaStoreProvider.registered();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        host.choose(open(), 1, 2);

        // The default notification URI has to point at an entry the provider reports as WAV audio.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("audio/x-wav", mediaStore.getType(set));
    }

    /**
     * The list's shipped remote track is downloaded from its row's menu through the
     * bound cache service; when the screen comes back, its cache sync unmarks the download whose file
     * is gone.
     */
    @Test
    public void downloadFromTheContextMenuAndTheCacheSyncOnReturn() throws Exception {
        String uri = serverUrl + "/Audio476653/remote.wav";

        host.choose(open(), 2, 12);

        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isDownloaded(uri));
        // Besides being marked downloaded, the item records that its download completed.
        assertTrue(cache.getItem(uri).complete);
        assertTrue(new File(cache.getFilePath(uri)).delete());

        // Stopping and restarting the same activity counts as a return to the screen, which starts
        // a new cache sync.
        controller.stop().restart().start();
        host.runServices();

        // The sync found the file gone and cleared the complete flag.
        assertFalse(cache.getItem(uri).complete);
    }

    /** "Download and play" plays the downloaded file: only it is playable here, not the web address. */
    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        String uri = serverUrl + "/Audio476653/remote.wav";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Only the cached file's path yields media info, so playback can succeed only if the
        // player is given the downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(cache.getFilePath(uri))) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);

        host.choose(open(), 2, 11);

        assertTrue(host.service(AudioService.class).isPlaying());
    }

    /** A row that is not playing shows its track's cache state as it changes, here once downloaded. */
    @Test
    public void aDownloadedRowShowsItsCacheState() throws Exception {
        Audio476653 screen = open();
        host.choose(screen, 2, 12);

        // Non-playing rows show cache state, so the downloaded third row reads DOWNLOADED while
        // the others stay empty.
        assertEquals(List.of("", "", "DOWNLOADED"), rowTexts(screen, R.id.row_state));
    }

    /**
     * After the app restarts, the cache sync waits for the saved cache to load, so a download whose
     * file went while the app was closed is unmarked.
     */
    @Test
    public void afterARestartTheCacheSyncUnmarksADownloadWhoseFileIsGone() throws Exception {
        String uri = serverUrl + "/Audio476653/remote.wav";
        host.choose(open(), 2, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(new File(cache.getFilePath(uri)).delete());
        // Destroying the screen and the cache service closes the app's state, so the next AppHost
        // must load the cache from what was saved.
        controller.pause().stop().destroy();
        cache.onDestroy();

        // A fresh rule acts as a restarted app; opening the screen there starts its cache sync.
        AppHost restarted = new AppHost();
        restarted.open(Audio476653.class, app.getString(R.string.Audio476653_activity_title));

        // The download is unmarked because its file was deleted before the restart.
        assertFalse(restarted.service(AudioCacheService.class).isDownloaded(uri));
    }
}
