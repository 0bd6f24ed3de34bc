/*
 * Exercises the Audio476652 playlist screen through the AppHost rule, with AsyncTasks run inline
 * and service work delivered by host.runServices. open() keeps the ActivityController as well as
 * the activity, so tests can drive the lifecycle, as the pause test does. pick() builds a row's
 * context menu, selects an item by its title, asserts the screen handled it and runs the services.
 * The ringtone test denies the write-settings app op first, confirms the dialog, grants the op and
 * returns a result, so the whole permission round trip is covered before SetRingtoneService is
 * started.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.rows;
import static com.prideno.a_zaman.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/** The playlist screen Audio476652 opened from the start screen, with its services bound as the app binds them. */
@RunWith(RobolectricTestRunner.class)
public class Audio476652Test {
    private static final String FOLDER = "Audio476652/playlist_904551_794654_476652";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;
    private final AudioService audioService = host.service(AudioService.class);
    private final AudioCacheService cacheService = host.service(AudioCacheService.class);
    /**
     * Set by open() and shared with row(), pick() and the lifecycle calls; null until open() runs.
     */
    private ActivityController<Audio476652> controller;
    private Audio476652 screen;

    @Before
    public void setUp() throws IOException {
        // Every artist reads "Tone maker", which the info dialog test expects.
        host.addTracks(FOLDER, 1000, name -> "Tone maker");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the screen's title on the start screen and opens what it starts. */
    private void open() {
        controller = host.open(Audio476652.class, app.getString(R.string.Audio476652_activity_title));
        screen = controller.get();
    }

    private View row(int index) {
        return rows(screen).getChildAt(index);
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void pick(int index, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        // Every item is scanned and the last one with a matching title is kept; if none matches,
        // item stays null.
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleId)))
                item = menu.getItem(i);
        }
        // The screen has to report the selection as handled; the service run afterwards lets a
        // started lookup, download or service start finish.
        assertTrue(screen.onContextItemSelected(item));
        host.runServices();
    }

    @Test
    public void listsItsTracksAndATapPlaysWithTheControlsFollowingTheService() {
        open();
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("High tone", text(row(1), R.id.row_title));

        row(1).performClick();
        host.runServices();
        assertTrue(audioService.isPlaying());
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(1), R.id.row_state));

        screen.findViewById(R.id.pause).performClick();
        host.runServices();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheServicesModes() {
        open();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        // The first tap also shows a toast naming the mode.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // A second tap moves repeat on from ONE_TRACK to ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsItsHelperRead() {
        open();
        pick(0, R.string.audio_context_menu_track_info);

        // Fields are looked up inside the dialog's scroll view.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Tone maker", text(info, R.id.artist_text));
        assertEquals("A quarter second at 440 Hz", text(info, R.id.description_text));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        // Share reads the track that is playing, so a row is started first.
        row(0).performClick();
        host.runServices();
        // Share here is an options menu item, not a context menu entry.
        shadowOf(screen).clickMenuItem(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text is the listening_to resource formatted with the playing track's title.
        assertEquals(app.getString(R.string.listening_to, "Low tone"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Writing settings is asked for first: the system screen opens for this app's own package. */
    @Test
    public void ringtoneAsksForWriteSettingsThenHandsTheTrackToSetRingtoneService() {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // MODE_ERRORED denies writing system settings, so the screen has to ask before it can set
        // a ringtone.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        pick(1, R.string.audio_context_menu_ringtone);

        // A confirm dialog comes first; its positive button leads on to the system settings
        // screen.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted to the main looper, so the settings request
        // is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The data string is this app's own package URI, so the system screen opens for this app.
        assertEquals("package:com.prideno.a_zaman", settings.getDataString());

        // Permission is granted before the result arrives, so the screen's recheck passes and it
        // starts the service.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals("High tone", item.title);
        assertEquals(FOLDER, set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        // -1 as the default tells a missing extra apart from any ringtone type.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    /** The list's shipped remote track, served on loopback, is downloaded to the cache from its row's menu. */
    @Test
    public void downloadFromTheContextMenuFillsTheCache() throws Exception {
        // Serves 2000 zero bytes; the returned base address plus the path is the URL the cache
        // keys on.
        String url = host.serve("/Audio476652/remote.wav", "audio/wav", path -> new byte[2000]) + "/Audio476652/remote.wav";
        open();
        pick(2, R.string.audio_context_menu_download);

        host.runUntil(() -> cacheService.isDownloaded(url));
        assertTrue(cacheService.isDownloaded(url));
        // The cached file's length equals the 2000 bytes served.
        assertEquals(2000, new File(cacheService.getFilePath(url)).length());
    }

    /** The service is busy with another screen's list: this screen still saves its state on pause. */
    @Test
    public void aListTheServiceDoesNotHoldIsSavedOnPause() {
        // The service holds another screen's list with no tracks, so this screen's list is not the
        // one the service plays.
        audioService.setPlaylist(new Playlist("Audio474274/playlist_904551_794654_474274", Collections.emptyList()));
        open();
        controller.pause();
        // The state is saved in the activity's private preferences under "playerState".
        assertEquals("Stopped", screen.getPreferences(0).getString("playerState", null));
    }
}
