/*
 * Drives Audio474544 through AppHost, opened in setUp from the start screen so every test begins
 * on a live screen with its tracks, artist tags and a loopback remote track. Context menu entries
 * are chosen by their text after a real long press, and each choice is followed by runServices so
 * service starts land before checks. trackInfo, serveStats and the statsRequests and statsOn
 * fields work together: the statistics page counts its requests and can switch to a page without
 * statistics mid-test. Other tests follow the permission steps for setting an alarm sound, the
 * keeping of shuffle and repeat across a fresh activity, and the cache's resync after a downloaded
 * file is deleted.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Audio474544 opened from the start screen, with AudioService and AudioCacheService bound to it and
 * every service start it makes delivered to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474544Test {
    private static final String FOLDER = "Audio474544/playlist_904551_794654_474544";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;
    private ActivityController<Audio474544> controller;
    private Audio474544 screen;
    /**
     * Written by the serving callback and read by the test, hence volatile so each side sees the
     * other's latest value.
     */
    private volatile int statsRequests;
    /**
     * Chooses which page the callback returns; it starts true so the first lookup sees statistics.
     */
    private volatile boolean statsOn = true;
    private String remoteUrl;

    @Before
    public void setUp() throws IOException {
        // Each artist is built from the file name, e.g. tone_1.wav gives Artist of tone_1.wav,
        // which the track-info test reads back.
        host.addTracks(FOLDER, 60000, name -> "Artist of " + name);
        // Its shipped remote track is served on loopback.
        remoteUrl = host.serve("/Audio474544/remote.wav", "audio/wav", path -> new byte[3000]) + "/Audio474544/remote.wav";
        // Opened as a new user opens it: the start screen's row with its title.
        controller = host.open(Audio474544.class, "Playlist 474544");
        screen = controller.get();
    }

    private ViewGroup rows() {
        return AppHost.rows(screen);
    }

    /** Long-presses the row and taps the context menu entry with the text. */
    private void contextMenu(int row, String entry) {
        rows().getChildAt(row).performLongClick();
        // The menu is expected to be the latest platform AlertDialog; entries are matched by text
        // and clicked through its shadow.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                host.runServices();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    @Test
    public void listsItsPlaylistAndATapPlaysWithTheControlsFollowingThePlayer() {
        // Four rows: the two tones, the remote track at 2 and the live stream at 3, which the
        // download and stream tests rely on.
        assertEquals(4, rows().getChildCount());
        assertEquals("Low tone", text(rows().getChildAt(0), R.id.row_title));
        assertEquals("High tone", text(rows().getChildAt(1), R.id.row_title));
        // Before any tap the player title shows No track.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));

        rows().getChildAt(1).performClick();
        host.runServices();
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(rows().getChildAt(1), R.id.row_state));

        screen.findViewById(R.id.pause).performClick();
        host.runServices();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", text(rows().getChildAt(1), R.id.row_state));
    }

    /** Opens the track info of the row and returns the dialog once the lookup has filled it. */
    private View trackInfo(int row) throws InterruptedException {
        // Cleared first, otherwise a flag still set by an earlier opening would end the wait at
        // once.
        screen.showingTrackInfo = false;
        contextMenu(row, "Track info");
        host.runUntil(() -> screen.showingTrackInfo);
        // By now the newest dialog is the filled info dialog, so its view is returned.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Serves the shipped stream's statistics at /7.html (a page without them once statsOn is false). */
    private void serveStats() throws IOException {
        host.serve("/7.html", "text/html", path -> {
            statsRequests++;
            // Worked example: 5,1,9,100,3,128,Song A shows as Listeners: 5 (3 unique), with Song A
            // appended to the stream title; with statsOn false the page has no statistics at all.
            return (statsOn ? "<body>5,1,9,100,3,128,Song A</body>" : "<body>no stats</body>").getBytes();
        });
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsWithTheScreenHeldInItsOrientation() throws InterruptedException {
        View dialog = trackInfo(0);
        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals("Artist of tone_1.wav", text(dialog, R.id.artist_text));
        assertEquals("A quarter second at 440 Hz", text(dialog, R.id.description_text));
        // While the info dialog is up the screen holds its orientation; cancelling and idling the
        // main looper restores UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.getRequestedOrientation());

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

    @Test
    public void aStreamShowsItsStatsAndOneWithoutStatsIsNotAskedAgain() throws Exception {
        serveStats();
        View dialog = trackInfo(3);
        String separator = System.getProperty("line.separator");
        // The current song is appended after a blank line built from the platform line separator.
        assertEquals("Live stream" + separator + separator + "Song A", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 5 (3 unique)"));

        // Robolectric prepares a managed dialog only when it creates it, so the fields are read now.
        statsOn = false;
        // The second opening fetches the page again, now without statistics, so the screen drops
        // the song and the statistics text.
        trackInfo(3);
        assertEquals("Live stream", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        trackInfo(3);
        // One request each for the first two openings and none for the third, because a stream
        // found without statistics is not asked again.
        assertEquals(2, statsRequests);
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        contextMenu(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 1 plays, the options menu's share names the playing track rather than a chosen
        // row.
        rows().getChildAt(1).performClick();
        host.runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmAsksForTheSettingsAndTheStorageThenSetsIt() {
        // The registered media store provider lets the default alarm URI resolve to a type at the
        // end.
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = SetRingtoneServiceTest.MediaStoreProvider.registered();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Write-settings access is denied first, so the entry has to go through the settings
        // screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        contextMenu(1, "Set as alarm sound");
        // The screen asks first in a dialog; its positive button leads to the settings request
        // once the main looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is granted before the result is delivered, as when the user allows it in
        // settings.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Next the screen asks for storage write with request code 3, and the test answers with
        // that same code.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runServices();
        // The default alarm now points to an entry the provider types as audio/x-wav, so the
        // ringtone service ran to the end.
        assertEquals("audio/x-wav", mediaStore.getType(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAfterARestart() {
        AudioService audio = host.service(AudioService.class);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Repeat is pressed twice and ends at ALL_TRACKS; shuffle is read from the playlist object
        // itself.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The activity is torn down and a new one built directly, while the AudioService object
        // read by the checks stays the same.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio474544.class).setup();
        screen = controller.get();
        // Lets the new screen's bind and starts finish before its menu is read.
        host.runServices();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Prepares the menu so its check marks reflect the modes the service kept.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void downloadFromTheMenuLandsInTheCacheAndTheSyncOnReconnectSeesItGone() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        contextMenu(2, "Download");
        host.runUntil(() -> cache.isDownloaded(remoteUrl));
        File file = new File(cache.getFilePath(remoteUrl));
        // 3000 bytes is the size served in setUp, so the whole body was saved.
        assertEquals(3000, file.length());

        assertTrue(file.delete());
        // Stop and start rebinds the cache; its sync must find the file gone and clear complete.
        controller.stop().start();
        host.runUntil(() -> !cache.getItem(remoteUrl).complete);
    }
}
