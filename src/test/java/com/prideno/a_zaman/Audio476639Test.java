/*
 * Exercises the Audio476639 playlist screen under Robolectric through the AppHost rule, which
 * opens it from the start screen and runs its services. setUp adds tracks with no artist and gives
 * only tone_1.wav an album tag, so the track-info test can check both a filled field and a hidden
 * one. The tests open the screen, tap a row, a button or a context menu entry, then call
 * host.runServices before reading views, dialogs or the service. One test first plays a same-named
 * track on Audio474274 and checks that the service switches to this screen's list.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.rowTexts;
import static com.prideno.a_zaman.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** Audio476639's jobs, opened from the start screen, with its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio476639Test {
    private static final String FOLDER = "Audio476639/playlist_904551_794654_476639";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;

    @Before
    public void setUp() throws Exception {
        // Track-info lookups and the cache sync run as soon as they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // null instead of an artist function, so the info dialog is expected to hide its artist
        // field.
        host.addTracks(FOLDER, 1000, null);
        // Only tone_1.wav gets an album tag, and the track-info test expects "Tones" for row 0.
        ShadowMediaMetadataRetriever.addMetadata(host.asset(FOLDER + "/tone_1.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    }

    /** Taps this screen's title on the start screen and opens what it starts. */
    private Audio476639 open() {
        return host.open(Audio476639.class, app.getString(R.string.Audio476639_activity_title)).get();
    }

    /**
     * Casts to TextView, so a view of any other type throws ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void listShowsThePlaylist() throws Exception {
        Audio476639 screen = open();

        assertEquals("Playlist 476639", screen.getTitle().toString());
        assertEquals(List.of("Low tone", "High tone", "Remote tone"), rowTexts(screen, R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio476639 screen = open();
        rows(screen).getChildAt(1).performClick();
        host.runServices();

        assertEquals("High tone", text(screen.findViewById(R.id.track_title)));
        assertEquals(List.of("", "Playing", ""), rowTexts(screen, R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.runServices();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(List.of("", "Paused", ""), rowTexts(screen, R.id.row_state));
    }

    @Test
    public void trackInfoFillsThroughItsHelpers() throws Exception {
        Audio476639 screen = open();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(0).createContextMenu(menu);
        // The row's first entry: track info
        screen.onContextItemSelected(menu.getItem(0));
        // The info lookup runs inline because of the executor override; this run lets the service
        // side finish before the dialog is read.
        host.runServices();

        // The latest dialog is the one the track-info selection opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Tones", text(dialog.findViewById(R.id.album_text)));
        // With no artist tag, the field is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A quarter second at 440 Hz", text(dialog.findViewById(R.id.description_text)));
    }

    /** After Playlist 474274's "High tone", this list's "High tone" plays, and the notification opens this screen. */
    @Test
    public void aTrackTappedAfterAnotherScreensTrackOfTheSameNamePlaysFromThisList() throws Exception {
        // A second screen's tracks and its m3u file, whose single line names remote.wav, let
        // Audio474274 load its own list.
        host.addTracks("Audio474274/playlist_904551_794654_474274", 1000, null);
        host.serve("/Audio474274/tracks.m3u", "audio/x-mpegurl", path -> "remote.wav\n".getBytes());
        Audio474274 other = host.open(Audio474274.class, "Playlist 474274").get();
        // Row 1 on that screen is also "High tone", so both screens' tracks share a title.
        rows(other).getChildAt(1).performClick();
        host.runServices();

        // The same row index and title as on the other screen; the service has to switch to this
        // list instead of treating the tap as the track it already holds.
        rows(open()).getChildAt(1).performClick();
        host.runServices();

        // The foreground notification's content intent shows which screen's list the service now
        // holds.
        PendingIntent opens = shadowOf(host.service(AudioService.class)).getLastForegroundNotification().contentIntent;
        assertEquals(Audio476639.class.getName(), shadowOf(opens).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsConnected() throws Exception {
        // Built directly so the intent can carry AutoPlayTrack = 1, the index of "High tone".
        Audio476639 screen = Robolectric.buildActivity(Audio476639.class,
                new Intent(app, Audio476639.class).putExtra("AutoPlayTrack", 1)).setup().get();
        host.runServices();

        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("High tone", text(screen.findViewById(R.id.track_title)));
    }
}
