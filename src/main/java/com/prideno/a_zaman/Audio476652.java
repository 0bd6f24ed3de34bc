/*
 * Shows one fixed audio playlist as a scrolling list under a player bar, and drives playback
 * through a bound AudioService. Track download and cache states come from a bound
 * AudioCacheService, and the playlist itself is loaded, expanded and saved by
 * Audio476652_PlaylistManager. Every one of these services reports back through local broadcasts,
 * which the inner receivers turn into list and player-bar updates. The bindings and receivers are
 * set up in onStart and released in onStop, so the activity reacts to the services only while it
 * is started. Shuffle and repeat modes persist in named shared preferences, and the list scroll
 * position persists in the activity's own preferences. Context-menu actions set a track as a
 * system sound after a permission flow, share it, or fetch its details through a wait dialog and
 * an info dialog.
 */
package com.prideno.a_zaman;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides its lifecycle work, the activity is the click listener for every player-bar button and
 * receives row taps and context-menu creation from PlaylistAdapter, passing itself to the adapter
 * three times in refreshPlaylistView.
 */
public class Audio476652 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Registered in onStart for the five playback actions and unregistered in onStop, so the
     * player bar follows the service only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingCurrent()) {
                // Ignore broadcasts while the service is playing another playlist.
                return;
            }

            // valueOf maps the state extra onto a PlayerState constant by its exact name, so a
            // missing extra or an unknown name throws instead of falling to the default branch.
            if ("com.prideno.a_zaman.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.prideno.a_zaman.extra.STATE");
                intent.getIntExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                    case Playing:
                        // Playing calls refreshPlaybackUi first, which reads duration and position
                        // and reschedules the one-second seekBarUpdater, and only then switches
                        // the buttons and stops the pause blink.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink that toggles the elapsed-time label until
                        // stopBlinking runs.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text at once and zeroes the bar,
                    // so the previous track's position never shows against the new title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the bar up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it holds something other than the
                        // no_track placeholder, so that placeholder stays visible after a stop.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the whole list is redrawn, because each row's play or
                // pause marker depends on the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prideno.a_zaman.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar's maximum was set to getDuration() by refreshPlaybackUi, so the
                    // position extra is taken in the same units as the duration and applied
                    // directly.
                    int position = intent.getIntExtra("com.prideno.a_zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            } else if ("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.prideno.a_zaman.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A real text is
                // blanked instead when the service is stopped and the title is not already the
                // placeholder, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("com.prideno.a_zaman.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.prideno.a_zaman.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged; any other message replaces the
                // title text.
                String errorMsg = intent.getStringExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    /**
     * Registered for the two ringtone-service results so that both broadcasts are consumed, but
     * neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.prideno.a_zaman.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Receives the outcomes of the load, expand and save requests that loadPlaylistWithMaxAge,
     * startPlaylistExpand and savePlaylist send to the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It is also true when the service has no list at all, which lets the
                // freshly loaded list become the service's list.
                boolean wasPlayingList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences, not from the loaded file, so the user's last
                // choice always overrides whatever the saved playlist carried.
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                // The manager passes the result through a static holder rather than through the
                // intent, so the receiver reads it back here.
                Playlist loadedList = Audio476652_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    // syncServicePlaylist runs before the adapter is refreshed, so the service's
                    // current track index is copied into the new list before the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back at once so that the saved copy holds the modes just applied.
                    savePlaylist();
                    // A true value implies audioService was non-null when it was computed, so it
                    // can be dereferenced here.
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlayingCurrent()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Playing is paused.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the playlist is rebuilt; that request later answers
                // with EXPANDED or ERROR.
                startPlaylistExpand();
            } else if ("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that no save is requested here, since
                // startPlaylistExpand already asks the manager to save after expanding, and the
                // refresh spinner is stopped even when no list arrived.
                boolean wasPlayingList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist expandedList = Audio476652_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignored for now.
            } else if ("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the expand error stops the spinner, because only startPlaylistExpand starts
                // it; load and save errors leave the screen as it is.
                String statusExtra =
                        intent.getStringExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
            // A track info wait dialog restored before the playlist arrived looks its track up now.
            if (playlist != null && pendingItem != null && infoTask == null) {
                showDialog(3);
            }
        }
    }

    /**
     * Any cache STATUS_CHANGE or LOADED broadcast rebinds the adapter to the current playlist,
     * which also scrolls back to the saved row and may consume a pending autoplay request.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlaylistView();
        }
    }

    /**
     * Builds share text from an item's tags, for example title "T", artist "A", no album and year
     * "Y" give "T (A, Y)". With only an album it gives "T (Al)". A remote item appends a space and
     * its URI. With no title, the URI alone is used, or an empty string. The result always passes
     * through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    // Shared text for web items also carries the link.
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                nowPlaying = audioItem.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs off the main thread to reconcile each tracked cache record with the files on disk and
     * with the service's playback. It is created and queued when the cache service connects, and
     * cancelled in onStop.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without a playlist or a cache service the pass does nothing and reports no change.
            if (playlist != null && audioCacheService != null) {
                // Storage and network state are read once per pass, so every item in one run is
                // judged against the same conditions.
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isAvailable();
                // With the audio service bound, the pass also requeues downloads and marks the
                // playing track. Without it, only the record-to-file checks below run.
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays a different list, the current-item checks below are
                    // also gated on playlistIsPlaying, so no item here is treated as current.
                    AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemPath = audioItem.uri;
                        // isSameTrack against AudioItem.empty() is expected to match no real item,
                        // which keeps the current-item branches below off for a foreign playlist.
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                        if (audioCacheService.isTracked(itemPath)) {
                            CacheItem cacheItem = audioCacheService.getItem(itemPath);
                            // A record marked saved stays saved only while storage is ready and
                            // its file still exists in the cache directory.
                            if (cacheItem.complete) {
                                if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setComplete(itemPath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setComplete(itemPath, true);
                                } else {
                                    audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are handed back to the cache service only while the
                            // network is available, and only for downloadable tracks that are not
                            // live streams.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!(playlistIsPlaying && isCurrentItem)) {
                                    audioCacheService.setStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED to mirror the
                        // service. In any other service state its cache status is left alone.
                        if (playlistIsPlaying && isCurrentItem) {
                            CacheItem.CacheState cacheState = null;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            if (cacheState != null) {
                                audioCacheService.setStatus(itemPath, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemPath = audioItem.uri;
                        if (audioCacheService.isTracked(itemPath)) {
                            CacheItem cacheItem = audioCacheService.getItem(itemPath);
                            if (cacheItem.complete) {
                                if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setComplete(itemPath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setComplete(itemPath, true);
                                } else {
                                    audioCacheService.setStatus(itemPath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether any record changed, so an unchanged pass causes
            // no redraw.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On the main thread, the list is redrawn only when the pass finished without
            // cancellation and changed at least one record.
            if (!isCancelled() && result.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * False when the cache service is gone or the name is null or empty; otherwise the cache
     * service turns the name into a full path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * -1 marks the theme accent as not yet looked up; onCreate resolves it once.
     */
    int themeAccentColor = -1;
    /**
     * The list on screen. The playlist receivers replace it, and onServiceConnected swaps in the
     * service's own instance when both hold the same playlist.
     */
    private Playlist playlist;

    /**
     * Mirrors the last text given to setTrackTitleText. Several paths compare it with the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * playlistExpandable is set from Playlist.isExpandable and decides whether the list is loaded
     * and saved through the manager. needRefreshAction keeps the refresh menu item.
     * startProgressWhenReady holds a spinner request until that item exists.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean retainingInstance;

    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh item is removed; the
     * spinner helpers check it first.
     */
    private MenuItem refreshMenuItem;

    // Color for the player controls.
    private int accentColor = 0xDFFFFFFF;
    // Color for inactive shuffle/repeat indicators.
    private int defaultColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * The visibility the next blink tick will apply, flipped on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPlaybackMode = PlayerType.STREAM;

    /**
     * A named preferences file holding the shuffle and repeat modes; the scroll row and player
     * state go to getPreferences instead.
     */
    private static final String PREFS_NAME =
            "com.alex_morgan.a_zaman.AudioActivity";

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Created when the activity is constructed, so its posts run on that thread's looper; the
     * track-info runnables are posted here.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    // Requests that arose from Context menu
    private int pendingPermissionRequest = -1;
    /**
     * The adapter index waiting for a permission result, or -1 when none; it is always set and
     * cleared together with pendingPermissionRequest.
     */
    private int pendingPermissionItem = -1;

    /**
     * These four flags decide which context-menu entries are added and which are acted on;
     * shareVisible decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * A single toast is reused so that rapid taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Bound in onStart, and again by playTrack when not yet bound; it is unbound in onStop.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // The service comes from the binder's serviceReference, and later code still
                    // null-checks audioService before using it.
                    audioService =
                            (AudioService) ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    // The player bar is synced before the playlist is reconciled, so it reflects
                    // whatever the service was already doing.
                    refreshPlaybackUi();
                    if (audioService != null
                            && isServicePlayingCurrent()
                            && audioService.getPlayerState()
                            == AudioService.PlayerState.Paused) {
                        // Playing is paused.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist svcList = audioService.getPlaylist();
                        // A service with no list, or an empty one, is handed this activity's
                        // playlist without starting playback.
                        if (svcList == null || svcList.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSamePlaylist(svcList)) {
                            playlist = svcList;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcList);
                            }
                        }
                        // An AutoPlayTrack extra from the launching intent wins over the generic
                        // pending request; each request is consumed only once.
                        if (autoPlayTrack >= 0) {
                            // Play track explicitly passed to activity.
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    /**
     * Bound in onStart and unbound in onStop, which also clears audioCacheService.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    audioCacheService =
                            (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheServiceBound = true;
                    // The service is pointed at audio_cache.dat before the activity-specific
                    // Audio476652_cache.dat is passed to mergeAndDelete.
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Audio476652_cache.dat");
                    // A new task is created on every connection because an AsyncTask can run only
                    // once; whenLoaded holds back execute until the cache data is ready.
                    playlistCacheTask = new PlaylistCacheTask();
                    audioCacheService.whenLoaded(playlistCacheTask::execute);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    audioCacheConnectionHolder = null;
                }
            };

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips the time label's visibility. stopBlinking() leaves it visible.
        @Override
        public void run() {
            // The view may not have been looked up yet when a tick arrives, in which case the tick
            // does nothing, not even flipping the flag.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself once a second while the service is playing, and stops when playback
     * stops, when the service is gone, or when the bar reference was cleared.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update again in a little while.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies the mode to the local list and to the service's list. It reshuffles the service's
     * list only when its order differs from the local one, so a shared instance shuffled a line
     * earlier is not shuffled twice. The mode name is then committed to preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !svcList.hasSameOrder(playlist))) {
                svcList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty feedback string, as passed by the options-menu items, shows no toast.
        if (feedback != null && feedback.length() > 0) {
            // If the user touched a menu item, give feedback for it.
            showToast(feedback);
        }
    }

    /**
     * SHUFFLE tints the indicator with the accent colour; every other mode restores the plain
     * shuffle icon with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local list, repaints the indicator and commits the
     * mode name to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            // If the user touched a menu item, give feedback for it.
            showToast(feedback);
        }
    }

    /**
     * OFF and any unlisted mode share the plain icon with the inactive tint; ONE_TRACK swaps in
     * the repeat-one icon; ALL_TRACKS keeps the plain icon with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True when no TelephonyManager is returned, or when its phone type is anything other than
     * PHONE_TYPE_NONE. It gates the ringtone entry and the ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id it receives;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty feedback is ignored; the toast is created lazily on first use.
     */
    private void showToast(String feedback) {
        if (feedback != null && feedback.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this playlist, so playback of another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean localPlaying = (playing && isServicePlayingCurrent());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (localPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (localPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
     * player state and current index. refreshPlaylistView reads the row back to restore the
     * scroll.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstChild = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstChild == -1) {
            firstChild = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstChild);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default when none is stored. The fallbacks to the
     * list, the service, or OFF run only when no preferences object is returned. A stored name
     * that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs == null) ? null
                : Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs == null) ? null :
                Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True whenever the bound service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isServicePlayingCurrent() {
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's details are fetched again.
     */
    private boolean isNewBadHtml(String badHtml) {
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    /**
     * The row index requested by the launching intent, or -1. It is consumed by onServiceConnected
     * or refreshPlaylistView, whichever finds a bound service first.
     */
    private int autoPlayTrack = -1;

    // The service in charge of playback.
    private AudioService audioService;
    /**
     * serviceBinding marks a bind already requested but not yet connected, so onStart does not
     * bind twice; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheContract audioCacheConnectionHolder;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The running reconciliation pass, kept so that onStop can cancel it.
     */
    private PlaylistCacheTask playlistCacheTask;

    // Track Info dialog box
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is non-null from the moment a lookup is
     * requested until a result or failure clears it.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    DetailsTask infoTask;
    volatile String lastBadHtml;

    // Hands the given playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                // prepareComparison is called before every isEqualTo check made here.
                Playlist.prepareComparison();
                // When the service's list equals the field playlist, the index is left as is and
                // only the player state is copied. A list that is not the same playlist at all is
                // not handed over.
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the
                    // service's current item; otherwise that item is searched for in the new list,
                    // first as an item and then by URI. For example, index 3 holding the current
                    // track makes the new list current at 3.
                    int svcIndex = svcList.getCurrentIndex();
                    if (svcIndex == -1
                            || !AudioItem.areSame(svcList.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            svcIndex = newList.indexOf(curItem);
                            if (svcIndex == -1) {
                                svcIndex = newList.indexOfUri(curItem.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's index
                    // untouched.
                    if (newList.isValidIndex(svcIndex)) {
                        newList.setCurrentIndex(svcIndex);
                    }
                }
                // The player state is copied so that the rows of the new list show what the
                // service is doing.
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Moves the list's current index first, then starts the service with the play action and the
     * row index. Nothing plays while the service is unbound. trackTitleView is cleared so the next
     * title update looks the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem != null) {
            if (audioService != null) {
                // We must set the new track here so that switching lists works properly.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // The play intent is also used to bind when the activity is not yet bound; once
                // bound, the UI is refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Track Click callback
    @Override
    public final void onTrackClick(int index) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Audio476652.getEventName();
        Audio476652.this.getActivityTitleForAnalytics();
    }

    /**
     * Seeds the manager's static holder with an empty list that carries the path, the current
     * modes and this class as owner, then sends the resource ids of the four track arrays. The
     * outcome comes back as EXPANDED or ERROR, and the spinner runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio476652_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio476652/playlist_904551_794654_476652";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio476652_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio476652_track_files);
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio476652_track_titles);
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio476652_track_descriptions);
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio476652_track_types);
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.FILENAME",
                "Audio476652_playlist.json");
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON copy if it is no older than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.action.LOAD", null,
                this, Audio476652_PlaylistManager.class);
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.FILENAME",
                "Audio476652_playlist.json");
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.action.SAVE", null,
                this, Audio476652_PlaylistManager.class);
        intent.putExtra("com.alex_morgan.a_zaman.PlaylistManager.extra.FILENAME",
                "Audio476652_playlist.json");
        // The static holder is filled before the intent is sent, because the manager reads the
        // list to save from there, not from the intent.
        Audio476652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only repoints it after that, then scrolls to the
     * saved row on every call.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter playlistAdapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio476652);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
        // Autoplay requests are consumed here only with a bound service. The track starts only
        // when the service is stopped, or paused on a different list, so it never interrupts
        // playback of this list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    // Play the first item only if service had nothing to
                    // do or a different list was paused.
                    playTrack(0);
                }
            }
            // The generic request is dropped even when it did not trigger playback.
            autoPlayPending = false;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the track
     * is a live stream, or a ringtone is requested on a device without telephony. Otherwise it
     * passes the item, the list folder and the type to SetRingtoneService.
     */
    private void setAsSound(int adapterIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem =
                    (playlist.isValidIndex(adapterIndex) ? playlist.getItem(adapterIndex) : null);
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    String sound = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, sound, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * White means "use the toolbar theme's text colour". When the theme has no toolbar_theme
     * attribute, white leaves accentColor at its previous value. defaultColor becomes the theme's
     * inactive variant of the accent, or the accent itself.
     */
    private void applyToolbarColors(int color) {
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        defaultColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            defaultColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next and both time labels take the accent colour; the shuffle and
        // repeat indicators take the inactive colour until their update methods run.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // This is adapted for the changing mediaplayer bar color.
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Always looks the bar up again, since onStop clears the reference. When the service does not
     * hold this playlist, it resets the bar, the times, the buttons and the title and stops the
     * blink.
     */
    private void refreshPlaybackUi() {
        // Synchronize the UI with the service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // The maximum is set from getDuration() before the progress, so the progress is
            // measured against the current track's length.
            int duration = -1;
            if (audioService.hasTrack()) {
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is overwritten only when the view is not cached or the status is
                // missing or the placeholder, so a message or an error text already on screen
                // survives a refresh.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second updater only while playing; seekBarUpdater keeps
                // rescheduling itself from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is installed again on every refresh. A drag seeks only while the
            // service holds this playlist, but the elapsed label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (Audio476652.this.isServicePlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is saved with the
     * instance state and restored later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Without the menu item yet, the request is stored and onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Set flag so that in onCreateOptionsMenu() we execute this as soon
            // as the refresh menu item is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the stored request as well, so a menu created later does not start a spinner that is
     * no longer needed.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The blink is stopped only after the time label has been looked up; the label is then left
     * visible.
     */
    void stopBlinking() {
        if (blinkController != null) {
            if (timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio476652_activity_title);
    }

    /**
     * Wires the player bar and the list, restores the track-info and menu state, then either
     * builds the static playlist at once or asks the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean trackInfoWasShowing = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio476652_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its layout file.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager; the same manager is used for saving and
        // restoring the scroll row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved; the theme's accent colour is looked up once.
        if (themeAccentColor == -1) {
            themeAccentColor = ContextUtils.getAccentColor(this);
        }

        // A pending item counts as an open info dialog, so that the playlist is loaded with a
        // maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoWasShowing = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoWasShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, this activity decides how to obtain the list. When the manager
        // is already loading or expanding, its broadcast will deliver the list, and only the
        // spinner is restored.
        if (!Audio476652_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio476652_track_types, R.array.Audio476652_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing or being fetched, always reload
                // from the saved playlist.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoWasShowing) {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // No dynamic files, static playlist:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio476652/playlist_904551_794654_476652";
                // fromResources reads the file, title, description and type arrays, so the static
                // list is built on the spot and shown without any broadcast.
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio476652_track_files,
                        R.array.Audio476652_track_titles,
                        R.array.Audio476652_track_descriptions,
                        R.array.Audio476652_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved bundle already holds both flags, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio476652_track_types, R.array.Audio476652_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio476652_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Gives the controls an initial tint from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Pins the share action when it is visible and keeps the refresh item only when the list can
     * be refreshed; a spinner requested earlier starts as soon as that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item =
                        shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item = null;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String toastMessage = null;
        boolean isConsumed = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before the rebuild, so refreshPlaylistView can restore
                // it when the expanded list arrives.
                savePlaybackState();
                startPlaylistExpand();
                Audio476652.getEventName();
                this.getActivityTitleForAnalytics();
                isConsumed = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // The service's text is used only when it is non-empty and not the placeholder. A
                // remote current item adds its URI, and otherwise the local list's current item is
                // described. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying =
                                getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ContextUtils.getAppName(this, themeAccentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                isConsumed = true;
                break;
            case R.id.goto_current_track:
                toastMessage = getString(R.string.no_current_track);
                if (toastMessage != null) {
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
                isConsumed = true;
                break;
            // The shuffle items leave isConsumed false, so the superclass also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isConsumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isConsumed = false;
                break;
            // The repeat items are consumed only when a playlist exists; without one, the
            // superclass receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isConsumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isConsumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isConsumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                isConsumed = true;
                break;
            default:
                break;
        }
        if (isConsumed) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while the info dialog is open; otherwise no offset is
     * written, and onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll =
                    trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the playback service if neither bound nor binding, binds the cache service, and
     * registers each receiver that onStop cleared, then syncs the player bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastPlaybackMode = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the playback service if needed; serviceBinding stops a second
        // onStart from binding again before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            // Make sure it's bound (because it will survive the activity).
            serviceBinding = true;
            Intent intent = new Intent("com.prideno.a_zaman.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.a_zaman.broadcast.STATE_CHANGED");
            filter.addAction("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prideno.a_zaman.broadcast.POSITION_CHANGED");
            filter.addAction("com.prideno.a_zaman.broadcast.TRACK_CHANGED");
            filter.addAction("com.prideno.a_zaman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prideno.a_zaman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects, this shows the no-track state; onServiceConnected refreshes
        // it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on restart: an EXPANDED status leads to a new
        // expand, and a SAVED status leads to a load that accepts a copy up to one day old.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status =
                    Audio476652_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so a recreated list reopens where the user left
        // it.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding.
        if (playlistExpandable
                && !Audio476652_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again. audioService keeps its
        // reference, though serviceBound now reads false.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again; the refresh spinner
        // is also collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running details lookup, so its result cannot arrive for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the player-bar background unchanged, but the controls are still
        // retinted with the text colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int adapterIndex;
        // The request code is the REQUEST_* value that requestStorageAndSetSound passed in, which
        // tells which sound to set for the stored row. A denial sets nothing, and the pending pair
        // is cleared either way.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adapterIndex = pendingPermissionItem;
                    setAsSound(adapterIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adapterIndex = pendingPermissionItem;
                    setAsSound(adapterIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adapterIndex = pendingPermissionItem;
                    setAsSound(adapterIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * From Android M (API 23) on, changing system sounds needs the write-settings grant; earlier
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then explains the need. OK opens the system write-settings screen for
     * this package, whose result comes back in onActivityResult; Cancel or dismiss forgets the
     * request.
     */
    private void requestWriteSettingsAndSetSound(int ringtoneMode, int adapterIndex) {
        pendingPermissionRequest = ringtoneMode;
        pendingPermissionItem = adapterIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.prideno.a_zaman"));
                                startActivityForResult(settingsIntent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // When write-settings access was granted on the system screen, the remembered request
            // continues to the storage-permission step; otherwise it is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1
                            && pendingPermissionItem != -1) {
                        requestStorageAndSetSound(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The sound-type code doubles as the permission request code. When storage access is missing,
     * a rationale dialog may come first; once access is granted, the sound is set right away and
     * the pending pair is cleared.
     */
    private void requestStorageAndSetSound(int ringtoneMode, int adapterIndex) {
        pendingPermissionRequest = ringtoneMode;
        pendingPermissionItem = adapterIndex;
        final String requestedPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, requestedPermission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestedPermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio476652.this,
                                                new String[]{requestedPermission},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{requestedPermission}, ringtoneMode);
            }
        } else {
            switch (ringtoneMode) {
                case REQUEST_RINGTONE:
                    setAsSound(adapterIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(adapterIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(adapterIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Each entry uses the row index as its item id and the action as its group id, which is how
     * onContextItemSelected decodes the choice. The info entry is added only for a real item, and
     * the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int adapterIndex) {
        if (playlist == null || !playlist.isValidIndex(adapterIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(adapterIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_INFO, adapterIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_RINGTONE, adapterIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_NOTIFICATION_SOUND, adapterIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ALARM_SOUND, adapterIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE, adapterIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index; -1 marks an item this activity did not add.
        int adapterIndex = item.getItemId();
        if (adapterIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Each system-sound action first makes sure write-settings access is granted, then
            // storage access, before setAsSound runs.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_RINGTONE, adapterIndex);
                    } else {
                        requestWriteSettingsAndSetSound(REQUEST_RINGTONE, adapterIndex);
                    }
                }
                return true;
            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_NOTIFICATION_SOUND, adapterIndex);
                    } else {
                        requestWriteSettingsAndSetSound(REQUEST_NOTIFICATION_SOUND, adapterIndex);
                    }
                }
                return true;
            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_ALARM_SOUND, adapterIndex);
                    } else {
                        requestWriteSettingsAndSetSound(REQUEST_ALARM_SOUND, adapterIndex);
                    }
                }
                return true;
            case MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adapterIndex);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ContextUtils.getAppName(this, themeAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case MENU_INFO:
                // Stores the item and opens the wait dialog; onPrepareDialog starts the lookup for
                // whatever pendingItem holds.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Wraps a play intent for this row in a PendingIntent that the cache service fires
            // when the download finishes. A load intent is attached so the service can reload the
            // saved list. Separate IdGenerator request codes keep the two PendingIntents distinct.
            case MENU_MAKE_PLAY:
                // Download and play when ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int actionIdentifier = IdGenerator.next();
                        Playlist thisList = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.prideno.a_zaman.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", adapterIndex);
                        intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
                        if (thisList != null) {
                            intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_ID",
                                    thisList.playlistId);
                        }
                        intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio476652_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.prideno.a_zaman.extra.TITLE", title);
                        }
                        // Prepare load intent.
                        Intent loadIntent = Audio476652_PlaylistManager
                                .createLoadIntent(this, "Audio476652_playlist.json");
                        intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                        // Prepare autoplay intent.
                        PendingIntent autoplay = PendingIntent.getService(this,
                                actionIdentifier, intent, 0);
                        // Without a PendingIntent the download is not started, and a toast reports
                        // the failure.
                        if (autoplay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound, it is called directly; otherwise the
                        // same download request goes out as a service intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplay);
                        } else {
                            intent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", true);
                            intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT", autoplay);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_MAKE_DOWNLOAD:
                // Download without playing.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(adapterIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Play and resume both restart through playTrack and then break to the shared
            // analytics calls at the end.
            case MENU_PLAY:
            case MENU_RESUME:
                playTrack(adapterIndex);
                break;
            case MENU_PAUSE:
                // Pause and stop act only on the row that is the current track of the list the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(adapterIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(adapterIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_RESTART:
                // Rewind the track and reset its download progress.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of the service's list, the service seeks to 0 and the
                    // stored download progress is zeroed. For any other row only the progress is
                    // zeroed, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(adapterIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(
                                    playlist.getTrackUri(adapterIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(
                                playlist.getTrackUri(adapterIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(adapterIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.prideno.a_zaman.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break out of the switch, not by those that return.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the service this list and asks for the list's current index, or 0 without
            // a list, so pressing it starts this list even when another one was playing.
            if (audioService != null) {
                // Subscribe to current playlist in case we're not subscribed.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Start the AudioService (will restart playback if already playing)
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio476652.getEventName();
                Audio476652.this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it holds this list; otherwise they only
            // move the local list's current index and redraw the rows.
            if (isServicePlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode rather than the indicator's appearance.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String feedback = null;
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
            // mode.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    feedback = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, feedback);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    feedback = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, feedback);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    feedback = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, feedback);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dialog 2 is the info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog to fill; closing it clears showingTrackInfo. Dialog 3 is the wait shown
     * during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        final int dialogId = id;

        switch (dialogId) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater
                            .from(Audio476652.this)
                            .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Audio476652.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio476652.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio476652.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops only a running lookup; the dialog is
                        // then removed, so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(dialogId);
                        }
                    }

                });
                dialog = progressDialog;
                break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;

    }

    /**
     * For dialog 2, each artist, album, year, stream and description section is shown only when
     * its text is non-empty. For dialog 3, the lookup for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null) {
                        title = "";
                    }
                    if (title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String trackInfo = trackInfoArtist;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfo);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                trackInfo = trackInfoAlbum;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfo);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                trackInfo = trackInfoYear;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfo);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                trackInfo = trackInfoShoutcast;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfo);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                trackInfo = trackInfoDescription;
                if (trackInfo != null && trackInfo.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfo);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so that it runs after layout, when the text has
                            // a height to scroll within.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's details are fetched only when its URI differs from lastBadHtml;
                // otherwise the dialog opens straight away with empty metadata.
                final boolean isShoutcast = item.trackType.isLiveStream();
                if (isShoutcast) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoListener listener =
                                new StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoResultHandler handler =
                            new TrackInfoResultHandler(this, item);
                    // Non-asset tracks are read by LocalInfoTask from their URI; tracks bundled as
                    // assets are opened from the APK through the playlist folder.
                    if (!item.isAsset()) {
                        LocalInfoTask localTask = new LocalInfoTask(handler);
                        infoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    } else {
                        // A dialog restored before the playlist has arrived waits for it, and
                        // PlaylistManagerReceiver prepares it again then.
                        if (playlist == null) {
                            return;
                        }
                        AssetInfoTask assetTask = new AssetInfoTask(handler);
                        infoTask = assetTask;
                        try {
                            String subFolder = playlist.folder;
                            String filePath = item.uri;
                            String fullFile;
                            // The asset path joins the folder and the URI, for example folder "f"
                            // and URI "a.mp3" give "f/a.mp3"; an empty folder leaves the URI as
                            // is.
                            if (subFolder == null || "".equals(subFolder)) {
                                fullFile = filePath;
                            } else {
                                fullFile = subFolder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullFile);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackResetRunnable(this, item));
                            }
                        }
                    }
                }
            } else {
                // With no item to look up, the error runnable closes the wait dialog and shows a
                // toast.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the UI thread closes the wait dialog, fills the
     * dialog fields from the item and the metadata, and opens dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // Metadata counts as absent when it is null or the shared empty instance,
                    // which is compared by identity.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        // A song title is placed under the item title after a blank line, for
                        // example "Radio" and "Tune" give "Radio", a blank line, then "Tune"; an
                        // empty song title leaves just "Radio".
                        trackInfoTitle = (title.length() > 0) ?
                                item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                        // The stream section lists, one per line, the online status, the current
                        // and unique listeners, the peak and maximum listeners, and the bitrate.
                        shoutcast =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newLine
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Readies the track info dialog for the fields a helper has just filled, as showTrackInfo
     * does: the lookup is over, and the dialog opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        TrackInfoErrorRunnable(Audio476652 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio476652 activity;
    }

    /**
     * Context-menu group ids; onContextItemSelected switches on them, while the item id carries
     * the row index.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    private static final int MENU_MAKE_PLAY = 11;
    private static final int MENU_MAKE_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    // Permission request codes; also identify which sound is being set.
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Kept apart from the three sound codes, so onActivityResult recognises the return from the
     * write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

}
