/*
 * Exercises the Audio476635 playlist screen end to end under Robolectric, with the AppHost rule
 * supplying the application, the track assets, the start-screen launch and the service runs. Each
 * test opens the screen, either through the start screen or directly with an intent extra. It then
 * acts on a row, a control button or a context menu item, and calls host.runServices so the queued
 * service starts and bindings take effect before anything is asserted. Every test relies on setUp
 * having made AsyncTasks run inline and having added the playlist's tracks.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.rowTexts;
import static com.prideno.a_zaman.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** Audio476635's jobs, opened from the start screen, with its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio476635Test {
    /**
     * Asset folder that setUp fills with this screen's playlist tracks.
     */
    private static final String FOLDER = "Audio476635/playlist_904551_794654_476635";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;

    @Before
    public void setUp() throws Exception {
        // Track-info lookups and the cache sync run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The lambda's value, "Ann", is what the track-info dialog is later expected to show as
        // the artist of row 0.
        host.addTracks(FOLDER, 1000, name -> "Ann");
    }

    /** Taps this screen's title on the start screen and opens what it starts. */
    private Audio476635 open() {
        // The title comes from resources so the tap matches whatever label the start screen shows;
        // get() takes the activity out of the controller that host.open returns.
        return host.open(Audio476635.class, app.getString(R.string.Audio476635_activity_title)).get();
    }

    @Test
    public void listShowsThePlaylist() throws Exception {
        Audio476635 screen = open();

        assertEquals("Playlist 476635", screen.getTitle().toString());
        // Row order is fixed: index 0 is "Low tone", 1 is "High tone" and 2 is "Remote tone", and
        // the row indexes used by the other tests rely on it.
        assertEquals(List.of("Low tone", "High tone", "Remote tone"), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio476635 screen = open();
        rows(screen).getChildAt(1).performClick();
        // Without this run, the click's service start and bind never reach AudioService, so the
        // title and buttons would not change yet.
        host.runServices();

        assertEquals("High tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Only the tapped row, index 1, shows a state; the other rows stay empty strings.
        assertEquals(List.of("", "Playing", ""), rowTexts(screen, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.runServices();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(List.of("", "Paused", ""), rowTexts(screen, R.id.row_state));
    }

    @Test
    public void trackInfoFillsThroughTheHelpers() throws Exception {
        Audio476635 screen = open();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(0).createContextMenu(menu);
        // The row's first entry is its track info (group 6).
        assertEquals(6, menu.getItem(0).getGroupId());
        // The builder menu is not attached to the screen, so the selection is handed to the screen
        // directly; runServices then lets the lookup finish and fill the dialog.
        screen.onContextItemSelected(menu.getItem(0));
        host.runServices();

        assertEquals("Low tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A quarter second at 440 Hz",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsConnected() throws Exception {
        // Built directly rather than from the start screen so the intent can carry AutoPlayTrack =
        // 1, the index of "High tone".
        Audio476635 screen = Robolectric.buildActivity(Audio476635.class,
                new Intent(app, Audio476635.class).putExtra("AutoPlayTrack", 1)).setup().get();
        // Playback is expected only after this run connects the service, not at build time.
        host.runServices();

        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("High tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
