/*
 * Tests the Audio474547 screen end to end through AppHost, opened in setUp by its resource title.
 * Context menu actions go straight to onContextItemSelected with an item built by contextItem, and
 * choose also requires the screen to report them handled. Track info is awaited through the newest
 * dialog holding the info layout, playback through runServices, and ringtone setting and downloads
 * through runUntil on their visible results. One test builds a second activity directly with
 * Robolectric to check that shuffle and repeat, set on the shared AudioService, show in its
 * options menu.
 */
package com.prideno.a_zaman;

import static com.prideno.a_zaman.AppHost.contextItem;
import static com.prideno.a_zaman.AppHost.rows;
import static com.prideno.a_zaman.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Audio474547 opened from the start screen, bound to the real AudioService and AudioCacheService,
 * whose started services are delivered as the system would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio474547Test {
    private static final String FOLDER = "Audio474547/playlist_904551_794654_474547";

    @Rule
    public final AppHost host = new AppHost();
    private final Application app = host.app;
    private final AudioService audio = host.service(AudioService.class);
    private Audio474547 screen;
    private String remoteUrl;

    @Before
    public void setUp() throws IOException {
        // The lambda gives each track the artist tag Tone maker, read back by the track-info test.
        host.addTracks(FOLDER, 1000, name -> "Tone maker");
        // Its shipped remote track is served on loopback.
        remoteUrl = host.serve("/Audio474547/remote.wav", "audio/wav", path -> new byte[3000]) + "/Audio474547/remote.wav";
        // A new user taps this screen's title on the start screen.
        screen = host.open(Audio474547.class, app.getString(R.string.Audio474547_activity_title)).get();
    }

    private View row(int index) {
        return rows(screen).getChildAt(index);
    }

    /** The row's long-press menu as the screen and the adapter build it; the item of the group is chosen. */
    private void choose(int index, int group) {
        // Requiring true makes a group the screen does not handle fail here instead of silently
        // doing nothing.
        assertTrue(screen.onContextItemSelected(contextItem(screen, index, group)));
    }

    /** The track-info dialog once it shows, its wait dialog gone. */
    private Dialog trackInfo() throws InterruptedException {
        // Requiring title_text skips any showing dialog that lacks the info layout.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsTracksAndATapPlaysOneAsTheControlsFollow() {
        assertEquals("Playlist 474547", screen.getTitle().toString());
        assertEquals("Low tone", text(row(0), R.id.row_title));
        assertEquals("High tone", text(row(1), R.id.row_title));
        assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));

        row(1).performClick();
        host.runServices();

        assertTrue(audio.isPlaying());
        // Both the service's current item and the screen's title show the tapped track.
        assertEquals("High tone", audio.getCurrentItem().title);
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(1), R.id.row_state));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTags() throws InterruptedException {
        // Group 6 on row 0 opens track info for the first asset track.
        choose(0, 6);
        Dialog dialog = trackInfo();

        assertEquals("Low tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        // The heading shows because the track has an artist tag.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("A quarter second at 440 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // An asset track has no server statistics, so that field stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatistics() throws Exception {
        // The loopback server's statistics page of the shipped live stream.
        host.serve("/7.html", "text/html",
                path -> "<html><body>5,1,10,100,7,128,Evening song</body></html>".getBytes(StandardCharsets.UTF_8));
        // Row 3 is the live stream; its track info fetches /7.html from the loopback server.
        choose(3, 6);
        Dialog dialog = trackInfo();

        String lineBreak = System.getProperty("line.separator");
        // Worked example: the page's last field, Evening song, follows the title after a blank
        // line, and its sixth field 128 ends the statistics text as the bitrate string.
        assertEquals("Live stream" + lineBreak + lineBreak + "Evening song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndAreKeptForTheNextVisit() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Repeat set through the indicator and shuffle through the menu must both land on the
        // shared service.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // A second activity built directly, not from the start screen, reads the kept modes back.
        Audio474547 next = Robolectric.buildActivity(Audio474547.class).setup().get();
        // MenuBuilder gives the fresh activity a real menu to inflate into, so
        // onPrepareOptionsMenu can set the checks.
        Menu menu = new MenuBuilder(next);
        next.onCreateOptionsMenu(menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheTrackPlayingOrTheTrackChosen() {
        row(0).performClick();
        host.runServices();
        // With row 0 playing, the menu share names the playing track; share from row 1's menu then
        // names that row instead.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, "Low tone"), shared.getStringExtra(Intent.EXTRA_TEXT));

        choose(1, 4);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "High tone"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackIsSetAsRingtone() throws InterruptedException {
        // The registered provider lets the ringtone service insert the track and set the default
        // URI.
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = SetRingtoneServiceTest.MediaStoreProvider.registered();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        choose(0, 1);
        // The setting is done by the service, so the test waits for the default ringtone URI to
        // appear.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // The track is copied into the public ringtones folder under its own file name; a length
        // above 44 shows data was written.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_1.wav").length() > 44);
    }

    @Test
    public void aRemoteTrackDownloadsFromItsMenuAndALostFileIsNoticedOnReturn() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);

        choose(2, 12);
        // The download runs against the loopback server; the wait ends once the cache state
        // reaches DOWNLOADED.
        host.runUntil(() -> cache.getItem(remoteUrl).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(remoteUrl));
        // 3000 matches the size served in setUp, so the whole body was saved and the item marked
        // complete.
        assertEquals(3000, file.length());
        assertTrue(cache.getItem(remoteUrl).complete);

        // The screen binds the cache again when it comes back, and its sync task checks the files.
        assertTrue(file.delete());
        // The lifecycle methods are called directly, with no controller, to bring about the rebind
        // and its sync.
        screen.onStop();
        screen.onStart();
        host.runUntil(() -> !cache.getItem(remoteUrl).complete);
    }
}
