/*
 * Shows a playlist of audio tracks with a transport bar, plays them through a bound AudioService
 * and manages their downloads through a bound AudioCacheService. Playlists are loaded, expanded
 * from resource arrays and saved by Audio474274_PlaylistManager: the activity sends it intents,
 * and PlaylistManagerReceiver picks up the finished Playlist from the manager's static
 * current-playlist slot when the result broadcast arrives. Player and cache state reach the screen
 * through the ServiceConnection callbacks and through local broadcast receivers that onStart
 * registers and onStop removes, and most UI updates first check whether the service is playing
 * this screen's playlist. Track context actions are told apart by menu group id and go through a
 * permission chain to SetRingtoneService, through a wait dialog to the track info dialog, or to
 * the cache service. Shuffle and repeat choices persist in a named preferences file and are
 * written into both the activity's and the service's playlist.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the control buttons and, through the PlaylistAdapter interfaces,
 * receives row taps and builds row context menus; refreshPlaylistView passes this activity to the
 * adapter in all three roles.
 */
public class Audio474274 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Music-controls background colour, set only when onToolbarSwatchReady gets a colour other
     * than -1.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is absent.
     * updatePlayerUi replaces the title only when this is null or equals the no_track string, and
     * the value survives recreation under "StatusText".
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * tests it for null first, because broadcasts, clicks and menu actions can arrive before the
     * binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True from the cache connection's callback until onStop unbinds or the service disconnects;
     * onStart binds only while it is false, so a live binding is not doubled.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The latest cache sync task, kept so onStop can cancel it; startCacheSync stores each new
     * task here.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold what dialog 2 displays. showTrackInfo writes them, onPrepareDialog(2)
     * reads them, and onSaveInstanceState stores each one so a recreated activity can show the
     * same dialog without a new lookup. An empty or null field hides that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while wait dialog 3 is up; non-null means a lookup is
     * pending. It is saved as a parcelable, so after recreation onPrepareDialog(3) restarts the
     * lookup for the same item.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup for gettingTrackItem, or null when none runs; cancelling dialog 3 and
     * onDestroy both cancel it, and showTrackInfo clears it once results arrive.
     */
    DetailsTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isDifferentHtml; when they match, onPrepareDialog(3)
     * skips the stream query and shows empty metadata. Declared volatile so a write on any thread
     * is seen by the others, and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's load or expand path rather than straight
     * from resource arrays; onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next place that sees both a playlist and a service plays track 0 and clears
     * it; onCreate starts it false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is kept for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while needRefreshAction keeps it in the menu; null otherwise, which
     * makes startRefreshAnimation defer through progressStartPending.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it then, and the flag survives recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows whether the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it, and when
     * it is restored true onCreate passes a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist, which can be a different object from the service's;
     * isPlayingCurrentPlaylist compares the two by isSamePlaylist, and most UI updates depend on
     * that result.
     */
    private Playlist playlist;
    private AudioCacheContract cacheContract;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the accent colour as unresolved; onCreate resolves it, and the share fallback
     * passes it to ContextUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * The ringtone request and track index waiting on a permission. Codes are 1 ringtone, 2
     * notification sound and 3 alarm, the same numbers used as context-menu group ids and
     * permission request codes; both fields return to -1 after every outcome so a late result
     * cannot act on a stale track.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused by showToast, each message replacing the text of the
     * one Toast.
     */
    private Toast toast = null;
    /**
     * Tints used by the control bar and indicators until applyThemeColors replaces them from the
     * theme or toolbar palette.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called; onStop unbinds when either is set, so a bind still in flight
     * is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for context and options menu entries; a false flag both hides the entry and makes
     * its handler ignore the selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick, so successive ticks alternate the elapsed-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed, so it posts to that thread's looper, the main
     * thread; dialog work from lookup results goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
     * once when service and playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player binding callbacks: on connect they refresh the controls, then reconcile the
     * activity's and the service's playlists, then run any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the cast assumes AudioService binds
            // with a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before reconciliation so the controls reflect the service straight away,
            // whatever playlist it holds.
            updatePlayerUi();

            // A service paused on this playlist makes the elapsed time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // If the service has a non-empty playlist that is the same playlist as ours, the
            // activity adopts the service's object so both share its current index and order; if
            // the service has none or an empty one, it receives ours. A service playing a
            // different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist testList = audioService.getPlaylist();

                if (testList != null && testList.size() != 0) {
                    if (playlist.isSamePlaylist(testList)) {
                        // The lists are equal, change ours to reflect the other
                        // and repaint in case anything has changed.
                        playlist = testList;
                        // The same reset of startPosition and auto play follows every playlist
                        // handover to the service in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter exists only once refreshPlaylistView has run, so it can
                        // still be null here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(testList);
                    }
                } else {
                    // Update the service's playlist with ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over a pending first-track play, and each
                // is cleared after use so it fires once. Example: AutoPlayTrack 4 calls
                // playTrack(4) and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators are painted from the stored preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The binding was lost; serviceBound is cleared, and serviceBindRequested is left for
            // onStop to reset.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // switchFile runs before mergeAndDelete, then the sync starts; startCacheSync does
            // nothing while the playlist is still null, and PlaylistManagerReceiver calls it again
            // once a playlist arrives.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio474274_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheContract is dropped together with the binding.
            cacheBound = false;
            cacheContract = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed-time label according to blinkVisible and then flips it;
     * stopBlink stops the ticks and leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and clock once a second while the service plays, reposting itself on
     * the seek bar; once playing stops it stops rescheduling, and updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position; the clock then shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next tick runs on the main thread 1000 ms
                        // later.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then year, album and artist in brackets with only the present
     * parts comma-joined, then the URI for remote tracks; with no title the bare URI is used.
     * Example: title "Song", year "1999", no album, artist "Band" gives "Song (1999, Band)". The
     * result always goes through R.string.listening_to, even when empty.
     */
    private String getTrackDescription(AudioItem audio) {
        String result = "";

        if (audio != null) {
            String audioTitle = audio.title;
            String uri = audio.uri;

            if (audioTitle != null && audioTitle.length() > 0) {
                String year = audio.year;
                String album = audio.album;
                String artist = audio.artist;

                boolean hasYear = false;
                boolean hasAlbum = false;
                boolean hasArtist = false;

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                // Brackets appear only when at least one extra part exists, and a comma goes only
                // before the second and later parts. Example: album "A" alone gives "Song (A)".
                if (hasYear || hasAlbum || hasArtist) {
                    audioTitle += " (";

                    if (hasYear) {
                        audioTitle += year;

                        if (hasAlbum) {
                            audioTitle += ", " + album;
                        }

                        if (hasArtist) {
                            audioTitle += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        audioTitle += album;

                        if (hasArtist) {
                            audioTitle += ", " + artist;
                        }
                    } else if (hasArtist) {
                        audioTitle += artist;
                    }

                    audioTitle += ")";
                }

                if (audio.isRemote()) {
                    if (audioTitle.length() > 0)
                        audioTitle += " ";

                    audioTitle += audio.uri;
                }

                result = audioTitle;
            } else {
                if (uri != null && uri.length() > 0)
                    result = audio.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending request first so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can find it. Without the storage permission it either shows a rationale and
     * requests on OK, or requests straight away; with it, it sets the sound at once. The request
     * code is the ringtone type code, so onRequestPermissionsResult maps it back to 1, 2 or 3.
     */
    private void checkStoragePermissionAndSet(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than requestCode; they hold the
                                        // same value unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio474274.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);

                                        break;

                                    // Cancel, any other button and dismissing the dialog all clear
                                    // the pending request, so a later result finds nothing to
                                    // apply.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing here, but the pending fields are still reset.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a max age; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
     * expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0 when track info is being
     * restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "com.example.a_zaman.Audio474274.PlaylistManager.action.LOAD",
                null,
                this,
                Audio474274_PlaylistManager.class);

        playlistIntent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.FILENAME",
                "Audio474274_playlist.json");
        playlistIntent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Called with a finished lookup's item and metadata. The lookup fields are cleared first so a
     * save or cancel no longer treats it as pending; the dialog work is posted to the handler, so
     * it runs on the main thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem audio, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the wait dialog before the info dialog opens, and removeDialog also
                    // forgets it so the next showDialog(3) builds a fresh one.
                    removeDialog(3);

                    // Shoutcast information
                    String shoutcast;

                    // Metadata is compared by reference with the empty sentinel. A stream song
                    // title goes below the item title after a blank line; example: "Radio" and
                    // "Tune" give "Radio", an empty line, then "Tune", joined with the platform
                    // line separator.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // Shoutcast has metadata
                            trackInfoTitle = audio.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            // No metadata name
                            trackInfoTitle = audio.title;
                        }

                        // Any non-zero status counts as online.
                        String status =
                                metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline);

                        // Five lines: status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcast =
                                status +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = audio.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Others
                    trackInfoArtist = "";
                    // Blank artist, album and year make onPrepareDialog hide those rows.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Description
                    trackInfoDescription = audio.description;
                    // New info opens scrolled to the top; onSaveInstanceState overwrites this with
                    // the live offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(audio.uri);
                }
            });
        }
    }

    /**
     * Readies the track info dialog for new contents, as showTrackInfo does: the lookup is over,
     * and the dialog opens scrolled to the top. showDialog(2) then fills it in onPrepareDialog.
     */
    void updateTrackInfoDialog() {
        trackInfoTask = null;
        gettingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Keeps the screen in its orientation while the track info dialog is up; closing the dialog
     * unlocks it.
     */
    void lockScreenRotation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Returns the orientation choice to the system; dialog 2's OK and cancel handlers call it.
     */
    void unlockScreenRotation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon with the inactive tint; SHUFFLE keeps
     * the current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, refreshes the
     * indicator, persists it under PLAYLIST_MODE and toasts the message if given. The service's
     * list is reshuffled only when its order differs from ours or we have no playlist, which skips
     * a second shuffle when the orders already match, for instance when both references name one
     * object after onServiceConnected adopted the service's list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true))
                currentPlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name and read back with valueOf, so renaming a ShuffleMode
                // constant makes stored values throw IllegalArgumentException on read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning, so the next getShuffleMode already
                // sees the new mode.
                editor.commit();
            }
        }

        // Menu paths pass null and change the mode silently; the indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon inactive, ONE_TRACK shows the repeat-one
     * icon active and ALL_TRACKS shows the plain icon active, so the icon shape tells one-track
     * from all-tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the activity's playlist, repaints the indicator,
     * stores it under REPEAT_MODE and toasts any message; as with shuffle, the stored enum name is
     * read back by valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside.
     */
    private void showConfirmDialog(
            String message,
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
     * The pause button shows only when pausable is true and the service plays this screen's
     * playlist; otherwise play shows, so exactly one of the two is visible whenever both views
     * exist. Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean pausable) {
        boolean showPause = pausable && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * The path comes from the cache service, so this is false while it is unbound, as well as for
     * a null or empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI; otherwise true unless it equals lastBadHtml. Example: "a" against a
     * null lastBadHtml gives true.
     */
    private boolean isDifferentHtml(String newHtml) {
        return newHtml != null ? !newHtml.equals(lastBadHtml) : false;
    }

    /**
     * Explains, then on OK opens the system screen for this package's write-settings permission
     * with request code 50; onActivityResult picks up the pending request from there. The cancel
     * paths clear it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(
                                        Uri.parse("package:" + getPackageName()));
                                // 50 is the code onActivityResult waits for.
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service's list is not equal to ours but is the same playlist as the new one, the current
     * index is carried across; if it is a different playlist the method returns and the service
     * keeps its own. The service's player state is copied into the new list, and a service without
     * a playlist simply receives it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist testList = audioService.getPlaylist();

            if (testList != null) {
                Playlist.prepareComparison();

                if (!testList.isEqualTo(playlist)) {
                    // Service playing another playlist: leave it untouched and skip the handover.
                    if (!testList.isSamePlaylist(newPlaylist))
                        return;

                    // Keeps the service's index when the item there is still its current item;
                    // otherwise searches the new list by item, then by URI. Example: the current
                    // item moved from index 3 to 5 gives 5; found only by URI at 2 gives 2; not
                    // found gives -1.
                    int index = testList.getCurrentIndex();

                    // If they have different tracks at the current index, find the
                    // service's current track in the new playlist
                    if (index == -1 ||
                            !AudioItem.areSame(testList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);

                            // Try by URI
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's state so the new object reports playing or paused as the
                // service does.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the one Toast is created lazily and reused, its text
     * replaced each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no palette colour: the active colour then comes from the toolbar theme's text
     * colour, staying unchanged when the theme attribute is absent. The inactive colour is derived
     * from the active one through the toolbar theme, or equals it without one. Shuffle and repeat
     * get the inactive tint here whatever their mode; the indicator updaters set the mode tint
     * when next called.
     */
    private void applyThemeColors(int colorFromPalette) {
        if (colorFromPalette == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = colorFromPalette;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid item, a non-live track and,
     * for ringtones only, a telephony-capable device, showing a long toast on the first failure.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type, and the service answers through the broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(
                                Audio474274.this,
                                getString(
                                        R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSet = true;

                        // Only ringtones need a phone; notification and alarm sounds are allowed
                        // on devices with PHONE_TYPE_NONE.
                        if (!hasPhoneService() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            canSet = false;
                            Toast.makeText(
                                    Audio474274.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (canSet) {
                            Intent intent = new Intent(Audio474274.this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            Audio474274.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio474274.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio474274.this,
                    getString(
                            R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeTotal) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(timeTotal);
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter, so nothing more happens
     * before refreshPlaylistView has built it or while the service is absent. With both present it
     * hands the playlist over and sends the play intent through startService with the index. A
     * service not yet bound is bound with the same intent; otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeCurrent) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeCurrent);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * carries the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager: a Playlist built with this
     * screen's path, source, stored modes and owner class goes into the manager's static slot, and
     * an EXPAND intent carries the resource array ids and the file to save to afterwards. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.a_zaman.Audio474274.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio474274_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio474274/playlist_904551_794654_474274";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The same static slot PlaylistManagerReceiver reads the finished playlist from.
        Audio474274_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio474274_track_files);
        intent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio474274_track_titles);
        intent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio474274_track_descriptions);
        intent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio474274_track_types);
        intent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.FILENAME", "Audio474274_playlist.json");
        intent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The cache sync needs the playlist, which may come from the manager after the cache service
     * binds, and the service's loaded map.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            // execute is deferred until the service reports its data loaded, and runs with no
            // parameters.
            audioCacheService.whenLoaded(cacheTask::execute);
        }
    }

    /**
     * Creates the adapter once, with this activity as context, click listener and menu listener,
     * and afterwards only swaps its playlist. It scrolls to the saved row, then decides on
     * autoplay. A requested track plays only when the service is stopped, or paused on another
     * playlist, so a pause on this list is not overridden; either way the request is consumed.
     * Example: service paused here with autoPlayTrack 2 plays nothing and resets it to -1.
     */
    private void refreshPlaylistView() {
        // Set up the RecyclerView
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio474274));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Jump to last position if possible
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // getPreferences reads this activity's own file, apart from the named file of
            // getPrefs; savePlaybackState writes "listIndex" there, and without it the list
            // scrolls to row 0.
            int trackIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(trackIndex);
        }

        // If there's an audio service, check to see if we should start the playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing requested there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices, kept apart from the
     * activity's default preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.a_zaman.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name, defaulting to OFF, decides; the playlist, service and OFF fallbacks apply
     * only when getPrefs returns null. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }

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
     * Same scheme as getRepeatMode: the stored name under PLAYLIST_MODE, defaulting to SEQUENTIAL,
     * with object fallbacks only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, in the activity's own preferences; refreshPlaylistView
     * scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a service or playlist; otherwise playlist identity is decided by
     * isSamePlaylist, not by object identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only Android 6.0 (API 23) and later require the user to grant write-settings; earlier
     * versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            // Start once the menu item is available
            progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu build does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStartPending = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops it. When the service plays
     * this screen's playlist it enables seeking, sets range, position, clock and title, restarts
     * the once-a-second updater while playing and shows the matching button. Otherwise it resets
     * the bar, clock and title to the idle state, stops blinking and repaints the rows.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text is set, or the
                    // placeholder is shown, so a message such as an error text stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // The listener is set again on each call, replacing the previous one. Only user
                // drags seek, and only while the service still plays this playlist at that moment;
                // the clock follows the thumb in every user drag.
                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromTouch) {
                                if (fromTouch && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {}
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();
                // Repaints the rows so none keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist over through the manager's static slot and asks for a SAVE to the
     * playlist file; onStop uses it when the list is expandable and the manager is idle.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.example.a_zaman.Audio474274.PlaylistManager.action.SAVE",
                null,
                this,
                Audio474274_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.example.a_zaman.PlaylistManager.extra.FILENAME",
                "Audio474274_playlist.json");
        Audio474274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Needs the time view found first; it stops the ticks and leaves the label visible in case a
     * tick had hidden it.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the item id carries the track index, so
     * onContextItemSelected needs no other state. Group 6 is track info, 1 to 3 ringtone,
     * notification and alarm, 4 share; nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audio = playlist.getItem(index);

            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                // Track info is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio474274_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the static checker whether a parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen with code 50: if write access is now granted and a
     * request is pending, continue to the storage check; if not granted, drop the request. The
     * base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionIndex != -1) {
                    checkStoragePermissionAndSet(
                            pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar by view id. Play, pause and stop go straight to the service;
     * previous and next use the service only when it plays this playlist, and otherwise move this
     * list's cursor so the next Play starts there. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service receives this screen's playlist even if it was playing another,
                    // so Play switches it to this list at the current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.prideno.a_zaman.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the cursor moves; the repaint shows the new current row.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on and turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set by onCreateTrackContextMenu and the group id picks the
     * action; -1 and unknown groups go to the base class. Handled groups return true even when a
     * check stops them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Ringtone
                if (!ringtoneEnabled)
                    break;

                // WRITE_SETTINGS is checked before storage, and the pending request carries over
                // the trip to the settings screen.
                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(1, index);
                } else {
                    // On Android 6+, the WRITE_SETTINGS permission must be requested
                    requestWriteSettingsPermission(1, index);
                }

                break;

            case 2:
                // Notification sound
                if (!notificationEnabled)
                    break;

                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }

                break;

            case 3:
                // Alarm
                if (!alarmEnabled)
                    break;

                if (canWriteSettings()) {
                    checkStoragePermissionAndSet(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }

                break;

            // Sends a plain-text ACTION_SEND with the track description; the app-name line is used
            // when the description is empty.
            case 4: {
                if (!shareEnabled)
                    break;

                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        String trackDescription = getTrackDescription(audio);

                        if (trackDescription.length() == 0)
                            trackDescription =
                                    getString(R.string.listening_to,
                                            ContextUtils.getAppName(this, accentColor));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            }

            // Sets the item to look up and opens wait dialog 3, whose onPrepareDialog starts the
            // lookup.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        audio.trackType.isLiveStream();
                        gettingTrackItem = audio;
                        showDialog(3);
                    }
                }

                break;
            }

            // Download-then-play: builds a play intent for AudioService with the index, player
            // type, playlist id, manager prefix and title, plus a pending load intent for the
            // playlist file, and hands it as a PendingIntent to the cache download, bound or by
            // service start. Each PendingIntent gets a new request code from IdGenerator because
            // PendingIntent matching ignores extras, so with a shared code one download's extras
            // could stand in for another's.
            case 11:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null && audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                        // Create a random request code for the play intent
                        int playRequestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = audio.title;
                        Intent playIntent = new Intent(
                                "com.prideno.a_zaman.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.prideno.a_zaman.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }

                        playIntent.putExtra(
                                "com.prideno.a_zaman.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio474274_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.prideno.a_zaman.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent =
                                Audio474274_PlaylistManager.createLoadIntent(this, "Audio474274_playlist.json");

                        // The cache service starts playback through this pending intent
                        // once the download has completed
                        playIntent.putExtra(
                                "com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntentPending =
                                PendingIntent.getService(
                                        this, playRequestCode, playIntent, 0);

                        // Without a pending intent the download is not started and the analytics
                        // calls are skipped.
                        if (playIntentPending != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the URI and autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audio.uri, false, true, playIntentPending);
                            } else {
                                // The cache service has to be started first
                                Intent intent =
                                        new Intent(
                                                "com.prideno.a_zaman.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.prideno.a_zaman.extra.FROM_URI",
                                        audio.uri);
                                intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.prideno.a_zaman.extra.AUTOPLAY_INTENT",
                                        playIntentPending);
                                startService(intent);
                            }
                        } else {
                            // Can't get the pending intent to start up the audio service
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            // Queues a download without autoplay, for downloadable non-live items only, directly
            // or by starting the cache service.
            case 12:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null && audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audio.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.prideno.a_zaman.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.prideno.a_zaman.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }

                break;

            // Both groups play the track at the index.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the selected row is the current track of this playlist in the
            // service, so another row's pause entry does nothing.
            case 16: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    // We're playing the selected item at this index
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    // We're playing the selected item at this index
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            // Resets a track's download progress to 0 and repaints. On the row playing now it also
            // seeks to 0, and the progress reset still needs a bound cache service; on other rows
            // nothing happens without one.
            case 18: {
                // Reset cache
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // We're playing the selected item at this index
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getTrackUri(index), 0);
                        }

                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getTrackUri(index), 0);
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            // Force repaint
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file directly or through a DELETE intent to the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audio.uri);
                        } else {
                            // The cache service has to be started first
                            Intent intent =
                                    new Intent(
                                            "com.prideno.a_zaman.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.prideno.a_zaman.extra.FROM_URI", audio.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen, restores saved dialog and toolbar state, reads the autoplay index and
     * then picks the playlist source. When the manager is idle, an expandable playlist is loaded
     * through it and any other is built from resource arrays at once; when the manager is busy,
     * its pending result is awaited. Receivers registered in onStart take in the manager's answer.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio474274_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // Inflates the control bar into the stub; View.NO_ID leaves the inflated root with the
            // id from its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageView = (ImageButton) findViewById(R.id.prev);

        if (imageView != null)
            imageView.setOnClickListener(this);

        imageView = (ImageButton) findViewById(R.id.next);

        if (imageView != null)
            imageView.setOnClickListener(this);

        imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setOnClickListener(this);

        imageView = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setOnClickListener(this);

        // The layout must contain this RecyclerView, since it is used without a null check; fixed
        // size means adapter changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ContextUtils.getAccentColor(this);

        boolean restoringTrackInfo;

        // Restoring track info means the info dialog was showing or a lookup was pending; either
        // makes onCreate pass a zero max age to loadPlaylist.
        if (state != null) {
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Key names must match onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = state.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressStartPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // See if there's an intent to tell us which item to autoplay
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starts cleared, leaving the intent's autoPlayTrack as the only autoplay request when the
        // screen opens.
        autoPlayPending = false;

        if (!Audio474274_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio474274_track_types,
                    R.array.Audio474274_track_files);

            if (playlistExpandable) {
                // Start our expansion refresh
                needRefreshAction = true;
                // A fresh start passes a max age of 86400000 ms (24 hours); restoring track info
                // passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable, so build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio474274/playlist_904551_794654_474274";
                Playlist.PlaylistExpander trackExpander =
                        expander.fromResources(this,
                                R.array.Audio474274_track_files,
                                R.array.Audio474274_track_titles,
                                R.array.Audio474274_track_descriptions,
                                R.array.Audio474274_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // Update playlist in ui
                refreshPlaylistView();
            }
        } else {
            // There is an active playlist manager
            if (state == null) {
                // Only a fresh start computes these flags here; a restored state already carried
                // them.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio474274_track_types,
                        R.array.Audio474274_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh animation when the busy manager is expanding.
            if (Audio474274_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is recorded once here; theme colours are applied last, and onToolbarSwatchReady
        // may replace them with the palette's.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog and
     * scroll saving; OK and cancel clear showingTrackInfo and release the orientation. Dialog 3 is
     * an indeterminate wait whose cancel stops the lookup and removes the dialog, but only while a
     * task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                                unlockScreenRotation();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                unlockScreenRotation();
                            }
                        })
                        .create();
            }

            case 3: {
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when share is off. The
     * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Find the refresh item and start animation if necessary
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and clears the lookup item and the service field before the base
     * class finishes.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set result are consumed here; the rest, including repeat items without a
     * playlist, go to the base class. The shuffle items change the mode but leave result false, so
     * the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Saves the scroll row and state first, then rebuilds through expandPlaylist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;

            // Prefers the service's now-playing text, unless empty or the placeholder, plus the
            // URI of a remote current item; otherwise the playlist's current item through
            // getTrackDescription; otherwise the app-name line. Example: "Song" from a remote
            // stream gives the listening_to text for "Song", a space and the URI.
            case R.id.share: {
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    boolean invalidName = nowPlaying == null ||
                            nowPlaying.length() == 0 ||
                            nowPlaying.equals(getString(R.string.no_track));

                    if (!invalidName) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audio = audioService.getCurrentItem();

                    if (audio != null && audio.isRemote()) {
                        if (description.length() > 0)
                            description += " ";

                        description += audio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = getTrackDescription(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                    description = getString(R.string.listening_to,
                            ContextUtils.getAppName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the scroll row and playback state every time the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the title, or a no-title text, and shows each optional row's heading, line
     * and text only when its string is non-empty. The saved scroll offset is applied in a posted
     * runnable, after the description has been laid out. Dialog 3 starts the lookup that fits the
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));

                    View headingView;
                    View lineView;

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll back to last position
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // The item is copied into a local so the task and listeners keep it even if the
                // field is cleared later.
                final AudioItem gettingItem = gettingTrackItem;

                // With no item to look up, the dialog removes itself and says so. The removal is
                // posted so it runs after this prepare call returns.
                if (gettingItem == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }

                    return;
                }

                // Live streams are queried through StreamInfoTask unless the URI matches
                // lastBadHtml, in which case empty metadata is shown at once.
                if (gettingItem.trackType.isLiveStream()) {
                    if (isDifferentHtml(gettingItem.uri)) {
                        gettingTrackItem = gettingItem;
                        StreamInfoTask task =
                                new StreamInfoTask(new TrackDialogListener(this, gettingItem));
                        trackInfoTask = task;
                        task.execute(new String[]{gettingItem.uri});
                        return;
                    }

                    showTrackInfo(gettingItem, TrackMetadata.empty());
                    return;
                }

                gettingTrackItem = gettingItem;
                TrackInfoResultCallback metadataHandler = new TrackInfoResultCallback(this, gettingItem);

                // Assets are opened relative to the playlist folder. Example: folder "music" and
                // URI "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
                if (gettingItem.isAsset()) {
                    // A wait dialog restored before the playlist has arrived waits for it, and
                    // PlaylistManagerReceiver prepares it again then.
                    if (playlist == null)
                        return;

                    AssetInfoTask task = new AssetInfoTask(metadataHandler);
                    trackInfoTask = task;

                    try {
                        String fileName = gettingItem.uri;
                        String folderPrefix = playlist.folder;
                        String combinedName =
                                folderPrefix != null && !"".equals(folderPrefix) ?
                                        folderPrefix + "/" + fileName :
                                        fileName;
                        AssetFileDescriptor afd =
                                getAssets().openFd(combinedName);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoEmptyRunnable(this, gettingItem));
                        }

                        return;
                    }
                }

                // Other tracks are looked up by URI with LocalInfoTask.
                LocalInfoTask task = new LocalInfoTask(metadataHandler);
                trackInfoTask = task;
                task.execute(new String[]{gettingItem.uri});
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks "on", and repeat defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem =
                        submenu.findItem(
                                shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type code; the sound is set only when the first result is
     * granted, and an empty result array, as on cancel, sets nothing. The pending fields are
     * cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int permissionRequest, String[] permissions, int[] grantResults) {
        switch (permissionRequest) {
            case 1: {
                // If the request is cancelled, result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(
                            pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(permissionRequest, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * For an expandable playlist, reloads according to the manager's status: EXPANDED expands
     * again, SAVED loads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio474274_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the dialog fields and the toolbar flags for onCreate to read
     * back. The scroll offset is taken from the live view only while dialog 2 is showing;
     * otherwise the key is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (gettingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless bound or already binding, binds the cache
     * service unless bound, and registers the four local receivers, each only when absent so a
     * second onStart cannot register twice. updatePlayerUi then paints the controls from whatever
     * the service field holds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.prideno.a_zaman.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service for the binding; play intents go through
            // startService separately.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.prideno.a_zaman.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.prideno.a_zaman.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.prideno.a_zaman.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.prideno.a_zaman.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.prideno.a_zaman.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter(
                            "com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.example.a_zaman.Audio474274.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. The cached title view and
     * seek bar are dropped, so the next updatePlayerUi and setTrackTitle look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio474274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * A colour of -1 means the toolbar has no swatch and the control bar keeps its background; the
     * text colour goes to applyThemeColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.prideno.a_zaman.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's
     * playlist with this screen's stored modes, sync it with the service, repaint, restart the
     * cache sync and refresh the indicators; only LOADED also saves it and refreshes the controls.
     * NOT_LOADED starts an expansion, and an ERROR status of ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only gets the new playlist if it is playing ours or none
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update our playlist
                Playlist newPlaylist = Audio474274_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Replaced only after wasPlaying was computed, because that check compares the
                    // service's list with the old playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving writes back the playlist with the modes just applied.
                    savePlaylist();

                    // Handle service update if necessary
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A service paused on the new playlist makes the elapsed time blink.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand new playlist
                expandPlaylist();
            } else if ("com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio474274_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();

                    // Reset shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Handle service update if necessary
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the animation ends on this broadcast.
                stopRefreshAnimation();
            } else if (!"com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.example.a_zaman.Audio474274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.example.a_zaman.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }

            // A track info wait dialog restored before the playlist arrived looks its track up now.
            if (playlist != null && gettingTrackItem != null && trackInfoTask == null)
                showDialog(3);
        }
    }

    /**
     * Every cache status change or load repaints the rows, and also reruns refreshPlaylistView's
     * autoplay check.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlaylistView();
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED sets
     * title, buttons, blinking and progress per state and then repaints the rows; POSITION_CHANGED
     * moves the bar and clock; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.prideno.a_zaman.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.prideno.a_zaman.extra.STATE");
                intent.getIntExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);

                // A missing state extra makes valueOf throw NullPointerException and an unknown
                // name IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // Stopped clears a real title to an empty string but leaves the placeholder.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);

                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // updatePlayerUi also restarts the once-a-second progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                            blinkController.start();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.prideno.a_zaman.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.prideno.a_zaman.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus =
                        intent.getStringExtra("com.prideno.a_zaman.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder. While stopped with a real title on screen,
                // new text is blanked instead, so a stopped player does not show a track name.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Ignore while stopped
                    newStatus = "";
                }

                setTrackTitle(newStatus);
            } else if (!"com.prideno.a_zaman.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.prideno.a_zaman.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on storage and with the player for
     * each track of the playlist, on a background thread; activity must be set before execute.
     * With a service it also starts queued downloads and mirrors playing, streaming and paused
     * states; without one it only fixes completeness. The loop checks isCancelled per track so
     * onStop can end it early, and a true result makes onPostExecute repaint.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio474274 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item, and isCurrentSong only counts together with
                    // playlistIsPlaying.
                    AudioItem currentItem = playlistIsPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audio = activity.playlist.getItem(i);

                        if (audio != null) {
                            String uriString = audio.uri;
                            boolean isCurrentSong = audio.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                                // A complete entry is unmarked once its cached file is gone or
                                // storage is not ready.
                                if (cacheItem.complete) {
                                    // Drop the marker if its cached file is gone
                                    if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uriString, true);
                                    } else {
                                        // Not downloaded any more
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start only while the network is available, and only
                                // downloadable non-live ones; otherwise a PLAYING or STREAMING
                                // mark on any track that is not this playlist's current track in
                                // the service becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued items downloading, but not live streams
                                    if (audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audio.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !isCurrentSong)) {
                                    // Stop anything that isn't the current playlist item
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, unchanged otherwise.
                            if (playlistIsPlaying && isCurrentSong) {
                                // Reflect the player state on the current item
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uriString,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only completeness is fixed. Example: a complete entry
                    // whose file is gone is marked incomplete; a DOWNLOADED entry whose file
                    // exists is marked complete, and one whose file is gone returns to NONE.
                    // Entries needing no change leave the result flag alone.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audio = activity.playlist.getItem(i);

                        if (audio != null) {
                            String uriString = audio.uri;

                            if (activity.audioCacheService.isTracked(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

                                if (cacheItem.complete) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setComplete(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uriString, true);
                                    } else {
                                        // Not downloaded any more
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            // Boxed as Object because the task is raw-typed; onPostExecute casts it back.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(Object result) {
            // No repaint after cancellation or when nothing changed.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
