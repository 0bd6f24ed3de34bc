/*
 * Drives AudioService through start intents passed straight to onStartCommand and through direct
 * calls, with ShadowMediaPlayer reporting a fixed duration for each asset tone. Playback only
 * advances when the test runs the main looper: idle runs what is due now, and playFor moves the
 * clock by a given number of milliseconds, so each track finishes at an exact, known point. Every
 * broadcast the service sends is kept in order in broadcasts, and received filters them by action
 * and pulls one string extra from each. setUp obtains the service through its binder, as a screen
 * does, and gives it the two-track playlist.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService through its binder, its start intents and its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Asset folder holding the two tones; it is also set as the playlist's folder.
     */
    private static final String FOLDER = "Audio474274/playlist_904551_794654_474274";
    /**
     * Duration reported for each tone, so playFor(TRACK_MS) plays exactly one track to its end.
     */
    private static final int TRACK_MS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Asset tracks are played from file descriptors into the resource package: keyed by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"tone_1.wav", "tone_2.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            afd.close();
        }
        // Index 0 is "Low tone" and index 1 is "High tone"; the tests depend on this order.
        playlist = new Playlist(FOLDER, new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Low tone", "", AudioItem.TrackType.ASSET),
                new AudioItem("tone_2.wav", "High tone", "", AudioItem.TrackType.ASSET))));
        playlist.folder = FOLDER;

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR})
            filter.addAction(action);
        // Every category on an incoming intent must appear in the filter, so listing
        // CATEGORY_DEFAULT keeps broadcasts that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // A screen binds with START and PLAYER_TYPE, then reads the service from the ServiceBinder.
        Intent bind = new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class);
        bind.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The test works with the instance the binder hands out, as a bound screen would.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra at all.
        if (trackIndex >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        // The start id is always 1; idling afterwards delivers the broadcasts that the start
        // caused.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * With a null extra each match yields "", so the list is only good for counting.
     */
    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()))
                values.add(extra != null ? intent.getStringExtra(extra) : "");
        }
        return values;
    }

    private List<String> states() {
        return received(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE);
    }

    @Test
    public void playsATwoTrackPlaylistThroughAndStops() {
        send(service.getPlayAction(), 0);

        // With no preparation delay, Preparing and Playing both arrive within the one idle in
        // send.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(Arrays.asList("Low tone"), received(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertTrue(service.isPlaying() && service.hasTrack());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Low tone", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        // After 1000 ms the first track ends and the service moves on to index 1.
        playFor(TRACK_MS);
        assertEquals("High tone", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        // Two track changes: one for starting index 0 and one for advancing to index 1.
        assertEquals(2, received(AudioService.BROADCAST_TRACK_CHANGED, null).size());

        // The end of the last track, with the default repeat mode, stops playback instead of
        // wrapping.
        playFor(TRACK_MS);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Stopped", states().get(states().size() - 1));
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseResumesOnPlayAndStopEnds() {
        send(service.getPlayAction(), 0);
        // The seek is broadcast as POSITION_CHANGED carrying 400 in EXTRA_SEEK_POSITION, the last
        // broadcast so far.
        service.seekTo(400);
        idle();
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_POSITION_CHANGED, position.getAction());
        assertEquals(400, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play after pause resumes the same track: the position stays 400 and no second track
        // change is sent.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getCurrentPosition());
        assertEquals(1, received(AudioService.BROADCAST_TRACK_CHANGED, null).size());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextAndPreviousAcrossTheEndsFollowTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // Next on the last track under the default mode leaves index 1 and sends no track change.
        send(service.getNextAction(), -1);
        assertEquals("OFF stays on the last track", 1, playlist.getCurrentIndex());
        assertEquals(1, received(AudioService.BROADCAST_TRACK_CHANGED, null).size());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: next from index 1 goes to 0, then previous from 0 goes back
        // to 1.
        send(service.getNextAction(), -1);
        assertEquals("Low tone", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("High tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK a track that ends starts over, so "High tone" plays again.
        playFor(TRACK_MS);
        assertEquals("a finished track repeats", "High tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Previous still moves by hand under ONE_TRACK, from index 1 to 0.
        send(service.getPreviousAction(), -1);
        assertEquals("Low tone", service.getNowPlayingText());
    }

    @Test
    public void anUnplayableSourceSendsError() {
        String url = "http://127.0.0.1:1/missing.mp3";
        // Registers an IOException for that exact source, so the player fails as it opens the
        // track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        Playlist remote = new Playlist("remote", new ArrayList<>(Arrays.asList(
                new AudioItem(url, "Missing", "", AudioItem.TrackType.REMOTE))));
        service.setPlaylist(remote);

        send(service.getPlayAction(), 0);

        // The error text is "Unable to play " followed by the track's title.
        assertEquals(Arrays.asList("Unable to play Missing"), received(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Stopped", states().get(states().size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItThenPlaysTheTrack() {
        Intent load = new Intent("com.prideno.a_zaman.Audio474313.PlaylistManager.action.LOAD", null, app, Audio474313_PlaylistManager.class);
        Intent play = new Intent("com.prideno.a_zaman.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        // The id "other" differs from the held playlist's, so the service must first load that
        // playlist.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "other");
        play.putExtra(AudioService.EXTRA_TITLE, "Loading");
        // Wraps the manager's LOAD intent; the service sends it when the playlist it needs is not
        // held.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle();

        // The intent's TITLE is shown while the playlist loads.
        assertEquals("Loading", service.getNowPlayingText());
        // The sent pending intent shows up as a started service carrying the LOAD action.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(load.getAction(), started.getAction());

        Playlist other = new Playlist("other", new ArrayList<>(Arrays.asList(
                new AudioItem("tone_1.wav", "Other low", "", AudioItem.TrackType.ASSET),
                new AudioItem("tone_2.wav", "Other high", "", AudioItem.TrackType.ASSET))));
        other.folder = FOLDER;
        // The static hand-off gives the loaded playlist to the service, which then plays the index
        // from the earlier intent, 1.
        AudioService.onPlaylistLoaded(other);
        idle();

        // Compared by identity: the service keeps the very object it was handed.
        assertTrue(other == service.getPlaylist());
        assertEquals("Other high", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
