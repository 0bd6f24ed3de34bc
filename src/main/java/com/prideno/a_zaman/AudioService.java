/*
 * Plays the current item of a Playlist with one MediaPlayer at a time and reports every change as
 * a local broadcast. Start actions arrive in onStartCommand. PLAY either plays from the playlist
 * the service holds or, for another playlist id, records a pending request and fires the load
 * intent; the manager later hands the loaded playlist back through the static running reference,
 * posted to the main thread. Every track goes through prepareCurrentItem, which releases the old
 * player and prepares asynchronously, and onPrepared starts it; completion advances the playlist
 * and errors stop the service. setState mirrors each state into the playlist, the broadcasts and
 * the foreground notification.
 */
package com.prideno.a_zaman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. It plays the current item of its Playlist with MediaPlayer: asset tracks
 * from the playlist's asset folder, files, web addresses and live streams. Screens bind it for its
 * state, start it with its actions and hear it through local broadcasts. It also takes what the
 * playlist managers hand to it: a playlist that finished loading or expanding, when it is the one
 * it plays or waits for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    public static final String ACTION_PLAY = "com.prideno.a_zaman.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.prideno.a_zaman.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.prideno.a_zaman.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.prideno.a_zaman.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.prideno.a_zaman.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.prideno.a_zaman.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.prideno.a_zaman.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.prideno.a_zaman.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.prideno.a_zaman.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.prideno.a_zaman.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.prideno.a_zaman.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.prideno.a_zaman.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.prideno.a_zaman.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.prideno.a_zaman.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.prideno.a_zaman.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.prideno.a_zaman.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.prideno.a_zaman.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "com.prideno.a_zaman.playback";
    private static final int NOTIFICATION_ID = 474;

    /** The created service, which the managers' calls reach; null while there is none. */
    private static volatile AudioService running;

    /** The position in ms that the next prepared track starts at; it is used once. */
    public int startPosition;

    /** When set, a playlist handed to setPlaylist starts playing its current item. */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The playlist currentItem was taken from: asset names are relative to its folder. */
    private Playlist currentPlaylist;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * The player type from the latest start or bind intent; every state broadcast carries it.
     */
    private int playerType;

    /** A PLAY for a playlist that its manager is loading: played when the manager hands it over. */
    private String pendingPlaylistId;
    /**
     * The track index asked for with pendingPlaylistId. takePlaylist falls back to 0 when this
     * index is not valid in the loaded playlist.
     */
    private int pendingIndex;

    /**
     * Main-looper handler on which takePlaylist runs, the same thread the start commands run on.
     */
    private Handler handler;

    /** Managers call this from their worker thread: the playlist is taken on the main thread. */
    static void onPlaylistLoaded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    /** Managers hand over the expanded playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    private static void takeOnMainThread(final Playlist playlist) {
        // Reads the volatile reference once. With no service created, the playlist is dropped.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler must exist before running is published, because takeOnMainThread posts
        // through it as soon as it sees the service.
        handler = new Handler(Looper.getMainLooper());
        running = this;

        // From API 26 a notification needs a channel, and setState's startForeground posts one on
        // it. IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points at this instance, so a newer service that already
        // replaced it stays reachable.
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the earlier player type when the bind intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // Pause is ignored in every state but Playing.
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // previous and advance return false at an end of the list when ALL_TRACKS is off;
                // the playing track then goes on.
                if (playlist != null && playlist.previous())
                    prepareCurrentItem();
            } else if (ACTION_NEXT.equals(action)) {
                // MANUAL, so a user's next moves on even in ONE_TRACK mode.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                    prepareCurrentItem();
            }
        }

        // START_NOT_STICKY: after the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist (its current item when the index is not valid). The track
     * of this playlist already playing or paused is resumed, not restarted. A PLAYLIST_ID that is
     * not the service's playlist is first loaded by its manager through PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A different playlist id goes to its manager. Example: the service holds playlist A and
        // PLAY names B at index 3. pendingPlaylistId becomes B and pendingIndex 3, the title is
        // shown, and takePlaylist plays B's item 3 once B arrives. Without a load intent, the
        // request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load cannot happen, so nothing stays pending; the title set above
                    // remains.
                    pendingPlaylistId = null;
                }
            }
            return;
        }

        if (playlist == null)
            return;
        // An index of -1 falls back to the current index, or to 0 when none is set, since
        // Math.max(-1, 0) is 0. In an empty playlist getItem then returns null and nothing plays.
        if (!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);

        // The same track of the same playlist is not restarted. A paused one resumes, a playing or
        // preparing one goes on, and only the current index is moved to it.
        if (item != null && state != PlayerState.Stopped && item.isSameTrack(currentItem) && playlist.isSamePlaylist(currentPlaylist)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else if (item != null) {
            playlist.setCurrentIndex(index);
            prepareCurrentItem();
        }
    }

    /**
     * Takes a playlist from its manager when it is the one the service waits for (then its pending
     * track plays) or the one it plays (then it follows the playing track).
     */
    private void takePlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId)) {
            pendingPlaylistId = null;
            loaded.setCurrentIndex(loaded.isValidIndex(pendingIndex) ? pendingIndex : 0);
            // autoPlay makes setPlaylist prepare the pending track at once.
            autoPlay = true;
            setPlaylist(loaded);
        } else if (loaded.isSamePlaylist(playlist)) {
            // A new copy of the playlist being played: the current index follows the playing track
            // by uri, title and type, and becomes -1 when the copy no longer holds it. Playback is
            // not touched, and playlists that match neither case are ignored.
            if (currentItem != null)
                loaded.setCurrentIndex(loaded.indexOf(currentItem));
            setPlaylist(loaded);
        }
    }

    /** Starts the current item of the playlist from startPosition, releasing the previous one. */
    private void prepareCurrentItem() {
        // Callers make sure the playlist has a current item. Without one, currentItem would be
        // null and the title read below would throw.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        currentPlaylist = playlist;
        // An untitled track shows its uri.
        setNowPlayingText(currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        // TRACK_CHANGED goes out before preparation starts, so screens can show the new item while
        // it is still Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                // The playlist's folder prefixes asset names: folder "a" and uri "b.mp3" open "a/b.mp3".
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ?
                        currentItem.uri : playlist.folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A track the offline cache holds plays from its downloaded file.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = cache != null && cache.isDownloaded(currentItem.uri) ? cache.getFilePath(currentItem.uri) : "";
                // The cached path is used only when that file exists; otherwise the uri goes to
                // MediaPlayer as given, as a path or a web address.
                player.setDataSource(new File(path).exists() ? path : currentItem.uri);
            }
            // Preparing is set before prepareAsync, and onPrepared later moves to Playing.
            // hasTrack stays false until then.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, an unreadable source or a player in the wrong state all end in
            // fail(), which stops the service and broadcasts ERROR.
            Log.w("AudioService", "Unable to play " + currentItem.uri, e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is applied once and cleared, so the following track starts at 0.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The next track by the playlist's repeat and shuffle modes; the service stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets ONE_TRACK replay the same track. At the end of the list without
        // ALL_TRACKS, the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            prepareCurrentItem();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** Stops, then sends ERROR naming the track that could not be played. */
    private void fail() {
        // The message uses the now-playing text, which prepareCurrentItem set to the failing
        // track's title or uri.
        String message = getString(R.string.audio_error_playing, nowPlayingText);
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the started service; a screen still bound keeps it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist carries the state too, so a screen holding the playlist can read it without
        // the service.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));

        // state is assigned above because buildNotification reads it to mark the notification
        // ongoing only while Playing. Preparing leaves the foreground state as it was.
        if (newState == PlayerState.Playing || newState == PlayerState.Paused) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Stopped) {
            // Leaves the foreground and removes the notification.
            stopForeground(true);
        }
    }

    /** The playback notification: the track's text; a tap opens the screen that owns the playlist. */
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification_playing)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(state == PlayerState.Playing)
                .setShowWhen(false);

        // ownerClassName is the screen class recorded by PlaylistExpander(Context). Without it, a
        // tap on the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories like any intent filter, so a receiver's filter
        // must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a playlist; with autoPlay set, its current item starts playing. */
    public void setPlaylist(Playlist playlist) {
        // The current state is copied into the new playlist so that it reflects the player at
        // once.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            // autoPlay is cleared whether or not the playlist has a current item, so one setting
            // starts at most one track.
            if (autoPlay) {
                autoPlay = false;
                if (playlist.getCurrentItem() != null)
                    prepareCurrentItem();
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The item playing, paused or being prepared; AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A prepared track: its duration and position can be read. */
    public boolean hasTrack() {
        // Preparing is left out: position and duration are read only from a prepared player.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Playing from a web address rather than from an asset or a file. */
    public boolean isStreaming() {
        // Looks only at the type, so a remote track played from its cached file still counts.
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or sets where the track being prepared starts. */
    public void seekTo(int position) {
        // During Preparing or Stopped, the position is kept for onPrepared, and the next track
        // prepared starts there once. POSITION_CHANGED goes out only for a real seek.
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else {
            startPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
