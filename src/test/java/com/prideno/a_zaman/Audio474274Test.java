/*
 * Exercises the Audio474274 screen end to end through AppHost. The playlist comes from bundled
 * tone assets plus an m3u and a statistics page served on loopback. Each test acts as a user
 * would, through taps, long-press menu groups and option items. It then checks views, dialogs,
 * toasts, the service's notification, the cache or the media store.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.contextItem;
import static com.prideno.a_zaman.AppHost.rowTexts;
import static com.prideno.a_zaman.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Audio474274's jobs, from the start screen, with its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio474274Test {
    private static final String FOLDER = "Audio474274/playlist_904551_794654_474274";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;
    private String serverUrl;
    /**
     * Read on every request to the served m3u, so appending to it changes what a later refresh
     * loads.
     */
    private String trackList = "#EXTINF:1,Remote tone\nremote.wav\n";

    @Before
    public void setUp() throws Exception {
        // Track-info lookups and the cache sync run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every bundled track reports a 1000 ms duration and has no artist tag unless a test adds
        // one.
        host.addTracks(FOLDER, 1000, null);

        host.serve("/Audio474274/tracks.m3u", "audio/x-mpegurl", path -> trackList.getBytes(StandardCharsets.UTF_8));
        host.serve("/Audio474274/remote.wav", "audio/wav", path -> "RIFF tone".getBytes(StandardCharsets.UTF_8));
        // serverUrl is the same address every serve call returns. The page's line parses as 5
        // listeners, status online, peak 9, max 100, 4 unique, bitrate 128 and title "Song A".
        serverUrl = host.serve("/7.html", "text/html",
                path -> "<html><body>5,1,9,100,4,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /** Opens Audio474274 from the start screen, as a user would, and lets it load its playlist. */
    private Audio474274 open() {
        return host.open(Audio474274.class, "Playlist 474274").get();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheExpandedPlaylist() throws Exception {
        Audio474274 screen = open();

        assertEquals("Playlist 474274", screen.getTitle().toString());
        assertEquals(List.of("Low tone", "High tone", "Remote tone", "Live stream"), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio474274 screen = open();
        // Row 1 is "High tone"; once the service has run the start, only its state column shows
        // Playing.
        rows(screen).getChildAt(1).performClick();
        host.runServices();

        assertEquals("High tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(List.of("", "Playing", "", ""), rowTexts(screen, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.click(screen, R.id.pause);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(List.of("", "Paused", "", ""), rowTexts(screen, R.id.row_state));
    }

    @Test
    public void thePlaybackNotificationReopensThisScreen() throws Exception {
        rows(open()).getChildAt(1).performClick();
        host.runServices();

        // The service is the one AppHost built, so its shadow holds the notification last given to
        // startForeground.
        Notification playing = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals(Audio474274.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorAndMenuAreKeptAfterARestart() throws Exception {
        Audio474274 screen = open();
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // open() builds a fresh screen, so the checked items here can only come from state kept
        // beyond the first screen.
        Menu menu = shadowOf(open()).getOptionsMenu();

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
        // The metadata is keyed by the asset's data source, the one the app's lookup for row 0
        // opens. Group 6 is the track-info menu item.
        ShadowMediaMetadataRetriever.addMetadata(host.asset(FOLDER + "/tone_1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");

        host.choose(open(), 0, 6);

        assertEquals("Low tone", dialogText(R.id.title_text));
        assertEquals("Ann", dialogText(R.id.artist_text));
    }

    /** Turned while an asset's lookup runs: the wait dialog comes back before the reloaded playlist. */
    @Test
    public void trackInfoWaitingWhenTheScreenTurnsShowsOnceThePlaylistIsBack() throws Exception {
        ActivityController<Audio474274> controller = host.open(Audio474274.class, "Playlist 474274");
        // A do-nothing executor leaves the lookup started by the menu choice unfinished, so the
        // wait dialog is still up when the screen is torn down.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        controller.get().onContextItemSelected(contextItem(controller.get(), 0, 6));
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // Android keeps the showing wait dialog 3 with the state (Robolectric's showDialog keeps none).
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // Tasks run immediately again, so the lookup run by the new screen completes within
        // runServices.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Robolectric.buildActivity(Audio474274.class).setup(state);
        host.runServices();

        assertEquals("Low tone", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatistics() throws Exception {
        // Row 3 is the live stream. Its title line gains the page's song title, and its listener
        // line reads 5 current with 4 unique from the served line.
        host.choose(open(), 3, 6);

        assertEquals("Live stream\n\nSong A", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        Audio474274 screen = open();
        // Group 4 on row 0 starts the share intent, which the screen's shadow catches as the next
        // started activity.
        host.choose(screen, 0, 4);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackIsSetAsNotificationSound() throws Exception {
        // A fake media store, mounted external storage and the write permission are set up before
        // group 2 on row 1 is chosen. The resulting default notification sound URI is typed by
        // that store.
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = SetRingtoneServiceTest.MediaStoreProvider.registered();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        host.choose(open(), 1, 2);

        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("audio/x-wav", mediaStore.getType(set));
    }

    @Test
    public void downloadFromTheContextMenuLandsInTheCache() throws Exception {
        // Group 12 on row 2, "Remote tone", downloads from the loopback server. The stored file
        // has 9 bytes, the length of "RIFF tone".
        host.choose(open(), 2, 12);

        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = serverUrl + "/Audio474274/remote.wav";
        assertTrue(cache.isDownloaded(uri));
        assertEquals(9, new File(cache.getFilePath(uri)).length());
    }

    /** The cache sync waits for the playlist from the manager, so a download whose file went is unmarked on return. */
    @Test
    public void reopeningUnmarksADownloadWhoseFileIsGone() throws Exception {
        ActivityController<Audio474274> controller = host.open(Audio474274.class, "Playlist 474274");
        host.choose(controller.get(), 2, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = serverUrl + "/Audio474274/remote.wav";
        // The file is deleted while the download stays marked. The screen is then destroyed, so
        // open() builds a new one that syncs the cache.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        controller.pause().stop().destroy();

        open();

        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        Audio474274 screen = open();
        rows(screen).getChildAt(0).performClick();
        // Adds a fifth entry to the m3u. The refresh loads it, so it appears after "Remote tone"
        // and before the live stream.
        trackList += "#EXTINF:1,New tone\nnew.wav\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runServices();
        // After the refresh, row 1 is still "High tone". Tapping it moves the Playing state from
        // row 0 to row 1.
        rows(screen).getChildAt(1).performClick();
        host.runServices();

        assertEquals(List.of("Low tone", "High tone", "Remote tone", "New tone", "Live stream"), rowTexts(screen, R.id.row_title));
        // Only the playing row shows a player state.
        assertEquals(List.of("", "Playing", "", "", ""), rowTexts(screen, R.id.row_state));
    }
}
