/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * turns play, pause, seek, skip, shuffle and repeat actions into action intents for a bound
 * AudioService. onStart binds the player and cache services and registers four local broadcast
 * receivers, and onStop undoes all of it, so service references and receivers are live only
 * between those two calls. Playlists come from Audio476644_PlaylistManager, through load, expand
 * and save intents answered by broadcasts, or directly from resource arrays, and each new playlist
 * is synchronised into the service. Context-menu actions set tracks as system sounds after a
 * two-step permission flow, share track text, show a track info dialog fed by background tasks, or
 * drive the cache service.
 */
package com.prideno.a_zaman;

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
 * Serves as the click listener for every control-bar button. Through refreshPlaylistView it is
 * also the PlaylistAdapter's row-click and context-menu listener, so row positions reported by the
 * adapter are used directly as playlist indices and as context-menu item ids.
 */
public class Audio476644 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Static and shared by every instance. It is assigned once by the static initializer at the
     * end of the class and is only read by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * Holds the last primary colour from onToolbarSwatchReady that was not -1, and that colour is
     * painted onto the bottom control bar. It keeps its default of 0 until such a colour arrives.
     */
    private int toolbarColor;

    /**
     * Mirror of whatever setTrackTitleText last wrote, kept even when the title view is missing.
     * It is saved under StatusText and restored in onCreate. updateControls and the player
     * receiver compare it with the no_track string to decide whether the shown title may be
     * replaced.
     */
    private String statusText;

    // Broadcast receiver for the music playback service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart for the cache's STATUS_CHANGE and LOADED broadcasts, and either one
     * simply rebuilds the list through refreshPlaylistView. onStop sets it back to null, so the
     * next onStart registers a fresh one.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Broadcast receiver for the ringtone helper service
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver for the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager, used to receive messages from service
    private LocalBroadcastManager localBroadcastManager;

    // Task that synchronises the cache with the playlist
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2. onCreateDialog inflates it and onPrepareDialog refills it on each
     * showing. onSaveInstanceState reads the scroll position from it, so it must be the view of
     * the dialog currently on screen.
     */
    private View trackInfoView;

    /**
     * Scroll offset in pixels of the track info dialog's scroll view. It is captured on save while
     * the dialog is showing, carried through the bundle, and reset to 0 whenever new info is shown
     * so fresh text opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays, and each section is hidden when its string is null
     * or empty. They travel through the saved bundle so the dialog can be rebuilt with the same
     * text after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info being retrieved
    AudioItem pendingTrackInfoItem;
    /**
     * Background lookup feeding the dialog, or null when none runs. Cancelling the progress dialog
     * cancels it with interruption allowed, and onDestroy does the same. A non-null
     * pendingTrackInfoItem with a null task means a lookup is wanted but not yet started.
     */
    DetailsTask pendingTrackInfoTask;

    /**
     * Compared against a live stream's uri in isDifferentFromLastBadHtml, and only a uri that
     * differs gets a network lookup. volatile makes a write from any thread visible to later reads
     * on the UI thread. The value is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // True if the playlist can be expanded (refreshed)
    private boolean playlistExpandable;

    // True if playback should be started as soon as the playlist is ready
    private boolean autoPlayPending;

    // True if the activity is being re-created with the same configuration
    private boolean retainingInstance;

    // Recycler view holding the playlist
    protected RecyclerView recyclerView;

    // Layout manager
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item from the options menu. It is null before the menu exists or when the
     * item was removed. updateRefreshIcon and stopRefreshAnimation act on it directly when it is
     * set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu then
     * starts the animation and clears the flag. It is saved with instance state, so the request
     * survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
     * playlist is expandable, because the refresh action calls expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills
     * dialog 2 only while it is set, and onCreate asks for a zero-age playlist load when it was
     * saved as true.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist, or null until one is built from resources or delivered by the
     * playlist manager. Most actions check it for null and either show error_no_playlist or do
     * nothing when it is missing.
     */
    private Playlist playlist;
    private AudioCacheContract cacheContract;

    /**
     * Control-bar views are looked up on first use and cached. onStop sets seekBar and
     * trackTitleView back to null, and playTrack drops trackTitleView, so the next use looks them
     * up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it once from ContextUtils, and it is passed in
     * when building the app-name fallback text for sharing.
     */
    int accentColor = -1;

    // Used to remember what we are requesting.  Need to do this in case
    // we need to request the user to grant us permission.
    private int pendingPermissionCode = -1;
    /**
     * Hold the request code (1 ringtone, 2 notification, 3 alarm) and the track position across
     * the permission dialogs and the write-settings screen. -1 in either one means no request is
     * pending. onActivityResult resumes only when both are set, and every exit path resets both to
     * -1.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart. It defaults to STREAM before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Both tints start equal. applyToolbarTint sets activeTint from the toolbar text colour and
     * derives inactiveTint from it. The shuffle and repeat indicators show activeTint while their
     * mode is on and inactiveTint otherwise.
     */
    private int activeTint = -536870913, inactiveTint = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. Together they stop onStart from binding twice while a connection is
     * pending, and let onStop unbind even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches that gate the context-menu entries and their handlers; the ringtone entry
     * also needs phone hardware. shareVisible decides whether the share action stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Visibility state for the next blink tick. Each tick applies it to the current-time view and
     * then flips it, so the time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity, which is the main thread.
     * showTrackInfo and onPrepareDialog post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. It stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, either
     * when the player service connects or in refreshPlaylistView, and reset to -1 there so a later
     * refresh does not restart playback.
     */
    private int autoPlayTrackIndex = -1;

    // Reference to service interface, valid once bound
    private AudioService audioService;

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // Runs on the main thread after bindService succeeds. The controls are refreshed
                // before the playlists are reconciled, and blinking starts if the service is
                // paused on this activity's playlist.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updateControls();
                if ((audioService != null) && isPlayingCurrentPlaylist()
                        && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
                // Playlists are reconciled only when both exist. If the service holds a different
                // non-empty playlist, nothing is handed over here; that happens later in playTrack
                // or on a play button press.
                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        // Use the service's copy when it holds the same playlist
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // Switches the activity and its adapter to the playlist object
                            // returned by the service. It resets the start position to 0 and turns
                            // auto-play off, so binding alone neither starts nor moves playback.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service has no playlist or an empty one, so it receives the
                        // activity's, again with start position 0 and auto-play off.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launching intent wins over autoPlayPending, which
                    // would start track 0. Both flags are cleared after use so that
                    // refreshPlaylistView cannot repeat the start.
                    if (autoPlayTrackIndex >= 0)
                    {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators are refreshed from the saved modes, which getShuffleMode and
                // getRepeatMode read from preferences first.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Clearing the flag makes the next playTrack call bind again.
                serviceBound = false;
            }
        };

    // Reference to cache interface, valid once bound
    private AudioCacheService audioCacheService;

    // Service connection
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            // Runs when the cache service binding completes. switchFile and then mergeAndDelete
            // are called before anything else touches the cache. The sync task is queued through
            // whenLoaded instead of being executed at once, and it is kept in a field so that
            // onStop can cancel it.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio476644_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                // owner must be set before execute, because doInBackground reads every field it
                // needs through it.
                cacheSyncTask.owner = Audio476644.this;
                audioCacheService.whenLoaded(cacheSyncTask::execute);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // cacheContract is dropped together with the binding.
                cacheBound = false;
                cacheContract = null;
            }
        };

    // True if our cache service is bound
    private boolean cacheBound;

    // Blink controller, manages blinking for the "paused" message
    private BlinkController blinker = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                // Called repeatedly by the BlinkController. It does nothing until the current-time
                // view has been looked up.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    // Action that updates the progress display
    private Runnable progressUpdater = new Runnable()
        {
            // updateControls posts this one second after finding the service playing. It reposts
            // itself every 1000 ms only while isPlaying is true, so the updates stop on their own
            // when playback pauses or stops. It also needs both the service and the seek bar to be
            // present.
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        // -1 means the service has no position, so the time text shows 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    // Describe a track for sharing
    private String describeItem(AudioItem item)
    {
        // what stays empty for a null item, or for one with neither a title nor a uri. The
        // listening_to string is still returned, formatted with that empty text.
        String what = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Only non-empty parts go inside the parentheses, joined by a comma and a space.
                // For title Song, no album, artist Band and year 1999 the result is Song (Band,
                // 1999). With only a year it is Song (1999), and with none of the three the title
                // stays bare.
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                what = title;

                // If it's a remote track then add the URL too.
                if (item.isRemote())
                {
                    // The title was non-empty on this path, so what is never empty here and
                    // exactly one space separates it from the uri.
                    what = what.length() > 0 ? (what + " ") : what;
                    what += item.uri;
                }
            }
            else
            {
                // Without a title, the uri alone is used, and only when it is non-empty.
                String location = item.uri;
                if ((location != null) && (location.length() > 0))
                {
                    what = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, what);
    }

    // Set a track linked to the context menu as a ringtone/notification/alarm sound
    private void requestPermissionForAction(int code, int index)
    {
        // code is 1, 2 or 3 (ringtone, notification, alarm), and index is the track position from
        // the context menu. Both are kept so the dialog callbacks and onRequestPermissionsResult
        // can finish the request.
        pendingPermissionCode = code;
        pendingPermissionIndex = index;

        // Any result other than PERMISSION_GRANTED means storage access is still missing.
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is missing. When the platform says a rationale should be shown, a confirm
            // dialog explains first and only its OK button starts the system request; otherwise
            // the system request is made at once. In both cases the request code is 1, 2 or 3, so
            // onRequestPermissionsResult can map it back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                            {
                                // The same listener handles both buttons, so it switches on which.
                                // It reads pendingPermissionCode rather than code; both hold the
                                // same value at this point. Cancel or any other button clears the
                                // pending request.
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show system request permission dialog
                                        ActivityCompat.requestPermissions(Audio476644.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel the request
                                        pendingPermissionCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener()
                            {
                                // Dismissing the dialog with back or an outside touch also drops
                                // the pending request.
                                public final void onCancel(DialogInterface dialog) {
                                    pendingPermissionCode = -1;
                                    pendingPermissionIndex = -1;
                                }
                            });
            }
            else
            {
                // Show system request permission dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        code);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION
            // and TYPE_ALARM. Any other code sets nothing, but the pending request is still
            // cleared.
            switch (code)
            {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after a direct set, so onActivityResult and onRequestPermissionsResult
            // cannot repeat it.
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio476644_playlist.json, passing maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist. Callers pass either 0 or
     * 86400000, which is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent loadIntent = new Intent(
                "com.prideno.a_zaman.Audio476644.PlaylistManager.action.LOAD",
                null,
                this,
                Audio476644_PlaylistManager.class);
        loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME",
                "Audio476644_playlist.json");
        loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the pending lookup state at once, then posts the dialog work to handler so it runs on
     * the main thread. The posted code removes progress dialog 3, fills the trackInfo fields from
     * item and metadata, and shows dialog 2, whose content onPrepareDialog builds from those
     * fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    public final void run()
                    {
                        // Re-display dialog with the new info
                        removeDialog(3);

                        // Holds the system line separator, which stacks the title lines and each
                        // statistics line.
                        String crlf = System.getProperty("line.separator");

                        // This is an identity comparison: only a metadata object other than
                        // TrackMetadata.empty() fills the statistics. With item title Radio and
                        // song title Tune, the dialog title becomes Radio, then a blank line, then
                        // Tune. An empty song title leaves just Radio.
                        if ((metadata != null) && (metadata != TrackMetadata.empty()))
                        {
                            String name = metadata.getSongTitle();
                            trackInfoTitle = (name.length() > 0) ? (item.title + crlf + crlf + name) : item.title;

                            // Builds five lines separated by the line separator, with none after
                            // the last: online or offline status (online when status != 0),
                            // current and unique listeners, peak listeners, maximum listeners, and
                            // bitrate.
                            String message = getString(
                                    metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                    + crlf;

                            message += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                    + crlf;

                            message += getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                    + crlf;

                            message += getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                    + crlf;

                            message += getString(R.string.metadata_bitrate, metadata.bitrate);

                            trackInfoShoutcast = message;
                        }
                        else
                        {
                            // Empty metadata shows only the item title, and the empty statistics
                            // string hides that section in onPrepareDialog.
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Set these to blank values.  This ensures that the
                        // appropriate line is empty.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // The description comes straight from the item, and a null or empty one
                        // hides its section.
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        // Must be set before showDialog, because onPrepareDialog(2) fills the
                        // views only while it is true.
                        showingTrackInfo = true;

                        showDialog(2);

                        isDifferentFromLastBadHtml(item.uri);
                    }
                });
        }
    }

    // The lookup is over: cancelling dialog 3 no longer finds a task, as in showTrackInfo
    void hideTrackInfoProgress()
    {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // New track info opens scrolled to the top, as in showTrackInfo
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to activeTint. SEQUENTIAL and
     * any other value reset the shuffle icon and use inactiveTint. A missing indicator view is
     * ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (button != null)
        {
            int tintColor = inactiveTint;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                tintColor = activeTint;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                break;
            }
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set the shuffle mode on both activity and service
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Applies the mode to the local playlist and shuffles it when shuffle is turned on.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode. It is reshuffled only when there is no local
        // playlist, or when hasSameOrder reports that its order differs from the local one.
        // Turning shuffle off only changes the mode field on both.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(shuffleMode);

        // Save mode to preferences
        SharedPreferences prefs = getPrefs();
        // Saves the mode's enum name under PLAYLIST_MODE. getShuffleMode reads it back first, so
        // the preference decides the mode on later screens and launches. commit writes
        // synchronously on this thread.
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Give user feedback
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            // Menu callers pass null and get no toast; the indicator button passes a message.
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any unknown value show the plain repeat icon with inactiveTint. ALL_TRACKS shows the
     * same icon with activeTint, and ONE_TRACK switches to the repeat-one icon with activeTint.
     * The SRC_IN filter set last decides the final colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (view != null)
        {
            int tintColor = inactiveTint;
            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tintColor = activeTint;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                tintColor = activeTint;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                break;
            }
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service before the local playlist, then refreshes the indicator and stores the
     * enum name under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Set mode in both service and activity
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update indicator
        updateRepeatIndicator(repeatMode);

        // Save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Give user feedback
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    // Show a dialog with OK/Cancel buttons
    private void showConfirmDialog(
            String message,
            android.content.DialogInterface.OnClickListener handler,
            android.content.DialogInterface.OnCancelListener cancelHandler)
    {
        // One listener receives both OK and Cancel, and the which argument tells them apart.
        // Dismissing with back or an outside touch goes to cancelHandler instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only when it holds this activity's playlist; otherwise the play
        // button shows. Exactly one of the two buttons is visible afterwards, provided both views
        // exist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isDifferentFromLastBadHtml(String url)
    {
        // Returns false for a null uri. When lastBadHtml is null, every non-null uri counts as
        // different.
        return (url != null && !url.equals(lastBadHtml));
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when the view is missing, so the text is still saved and can
        // be shown after recreation.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored. The toast is created once with empty text and then
        // reused.
        if (message != null && message.length() > 0)
        {
            // Create toast if necessary
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int code, int index)
    {
        // Stores the pending request, then asks the user to allow changes to system settings. OK
        // opens the platform's write-settings screen for this package with request code 50, and
        // onActivityResult continues from there. Any other answer clears the request.
        pendingPermissionCode = code;
        pendingPermissionIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show system request permission activity
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.prideno.a_zaman"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the request
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    },
                new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionCode = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
    }

    // True if the cache service holds an existing file for the given path
    private boolean cachedFileExists(String path)
    {
        // Returns false when the cache service is not bound or the path is null or empty.
        // Otherwise it asks the cache service for the full file path and checks that file on disk.
        // It is called from the sync task's worker thread.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Carry the service's current track over to a newly loaded playlist
    // and hand the playlist to the service
    private void syncServicePlaylist(Playlist loaded)
    {
        // Does nothing without a service or a loaded list. When the service holds no playlist,
        // loaded is handed over directly with start position 0.
        if ((audioService != null) && (loaded != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareComparison();

                // The comparison is with the activity's playlist, which callers have already set
                // to loaded. Equal lists skip restoring the index but still copy the player state.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different playlist in the service makes the method return early, leaving
                    // the service untouched.
                    if (!servicePlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // The service's index is kept when the item at it matches the service's
                    // current item. Otherwise loaded is searched for the current item, then by
                    // uri. For example, if the current track sat at 3 but is now at 5 in loaded,
                    // indexOf finds 5. If nothing matches, the index is -1 and loaded keeps its
                    // own current index.
                    int restoreIndex = servicePlaylist.getCurrentIndex();
                    if ((restoreIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(restoreIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            restoreIndex = loaded.indexOf(currentItem);
                            if (restoreIndex == -1)
                            {
                                // This time try to match by location.
                                restoreIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            restoreIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(restoreIndex))
                    {
                        loaded.setCurrentIndex(restoreIndex);
                    }
                }
                // loaded takes over the service's player state before it replaces the service's
                // playlist.
                loaded.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then needs a non-null item from the adapter at that index, so
     * recyclerView must already hold an adapter before anything plays. With a service, the
     * playlist is handed over with start position 0 and auto-play off, and a play intent carrying
     * TRACK_INDEX is sent. Without a service, only the local index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            // Send action to the background service
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Dropping the cached title view makes updateControls rewrite the title from the
                // service's now-playing text.
                trackTitleView = null;

                // Bind to the service if necessary for interacting with the player.
                if (!serviceBound)
                {
                    // The play intent doubles as the bind intent, and bindRequested lets onStop
                    // unbind it. An already bound service only needs the controls refreshed.
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    // Return the title of a RINGTONE_TYPE_* value
    private String getSoundTypeName(int ringtoneType)
    {
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException. Every caller in this class passes one of those three.
        int id;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * When tintColor is -1 and no toolbar theme resolves, activeTint keeps its previous value.
     * Example: a theme whose text colour is white gives activeTint white and inactiveTint
     * getInactiveColor(white). Without a theme, inactiveTint simply equals activeTint.
     */
    private void applyToolbarTint(int tintColor)
    {
        // -1 means no tint was supplied, so it is taken from the toolbar theme. If the theme
        // attribute is missing, activeTint keeps its previous value.
        if (tintColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                tintColor = activeTint = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            activeTint = tintColor;
        }

        // inactiveTint falls back to activeTint unless the toolbar theme supplies an inactive
        // colour.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveTint = ThemeUtils.getInactiveColor(themedContext, activeTint);
        }

        // Apply new tint to widgets (only those on the toolbar)
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeTint);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeTint when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set a track as a ringtone/notification/alarm sound.  Must have
    // WRITE_EXTERNAL_STORAGE and WRITE_SETTINGS permission before
    // calling this.
    private void setAsSound(int index, int ringtoneType)
    {
        // Each failure shows a long toast: no mounted external storage, no playlist, an invalid
        // index, a live stream, or a ringtone request on a device without phone hardware. Only a
        // stored, non-live track reaches SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An invalid index yields null rather than an exception, which leads to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed without phone hardware; only
                        // the ringtone type is refused.
                        if (!hasPhoneHardware() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Hands the work to SetRingtoneService with the item, the playlist
                            // folder and the sound type. The outcome comes back as RINGTONE_SET or
                            // ERROR broadcasts to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private static String analyticsEventName()
    {
        // Evaluates to audio_event.
        return "Audio".
                toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // Requests a full rebuild of the playlist from the resource arrays. A template playlist
        // with path, source, modes and owner class is published through setCurrentPlaylist before
        // the EXPAND intent is sent. The manager is asked to save afterwards, and its
        // PLAYLIST_EXPANDED broadcast installs the result.
        Intent expandIntent = new Intent(
                "com.prideno.a_zaman.Audio476644.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio476644_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio476644/playlist_904551_794654_476644";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio476644_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio476644_track_files);
        expandIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio476644_track_titles);
        expandIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio476644_track_descriptions);
        expandIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio476644_track_types);
        expandIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", 
                "Audio476644_playlist.json");
        expandIntent.putExtra(
                "com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        // Starts the refresh spinner now, or marks it for onCreateOptionsMenu if the menu does not
        // exist yet.
        updateRefreshIcon();
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        // Start playing this track
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id carries the track position, and
        // onContextItemSelected reads both back. Nothing is added for an invalid position. Track
        // info (group 6) needs a non-null item, and the ringtone entry needs phone hardware.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneHardware())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Return the analytics activity name.  The default is the same as
    // the activity title
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio476644_activity_title);
    }

    // Return type of activity for analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // Whether we handle setting the color of the Recents window
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is created in the static initializer at the end of the class.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. If the setting is now
        // allowed, a complete pending request moves on to the storage permission step; if it was
        // refused, the request is dropped. super is always called.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionCode != -1) && (pendingPermissionIndex != -1))
                {
                    requestPermissionForAction(pendingPermissionCode, pendingPermissionIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id. Play, pause and stop need a bound service and silently do
        // nothing without one.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed over before the play intent is sent, so TRACK_INDEX
                    // refers to it. That index is the local current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, the skip goes to the service. Otherwise
                // only the local cursor moves and the list redraws, and with no playlist a toast
                // reports the problem.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode, starting from the current setting
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL becomes SHUFFLE; SHUFFLE and any other value become SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle through the repeat modes, starting from the current
                // setting.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The order is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, and each step shows
                // its own toast.
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // For track menus, the item id is the track position set by onCreateTrackContextMenu.
        int id = item.getItemId();

        // Ignore items without an ID
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 first need the write-settings permission. If it is missing,
        // requestWriteSettingsPermission asks for it and onActivityResult later continues with
        // requestPermissionForAction, which checks storage permission before calling setAsSound. A
        // disabled feature falls through to return true without acting.
        switch (item.getGroupId())
        {
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestPermissionForAction(1, id);
                }
                else
                {
                    requestWriteSettingsPermission(1, id);
                }
            }
            break;
        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestPermissionForAction(2, id);
                }
                else
                {
                    requestWriteSettingsPermission(2, id);
                }
            }
            break;
        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestPermissionForAction(3, id);
                }
                else
                {
                    requestWriteSettingsPermission(3, id);
                }
            }
            break;
        case 4:
            if (shareEnabled)
            {
                // intent stays null on every error path, so only a found item starts the SEND
                // activity.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        String message = describeItem(audioItem);
                        // An empty description falls back to the app name inside the listening_to
                        // text.
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to, ContextUtils.getAppName(this, accentColor));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", message);
                    }
                    else
                    {
                        String toastMessage = getString(
                                R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                    break;
                }
            }
            break;
        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.trackType.isLiveStream();
                    // pendingTrackInfoItem must be set before showDialog(3), because
                    // onPrepareDialog reads it to choose and start the lookup.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        default:
            // Groups 11 to 19 act on the cache or on playback of a single track, and unknown
            // groups go to super.
            switch (item.getGroupId())
            {
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // With the cache bound, the entry is deleted directly; otherwise a DELETE
                        // intent starts the cache service with the track's uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                    "com.prideno.a_zaman.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    // Restarts a track from the beginning. For the service's current track of this
                    // playlist, playback seeks to 0 and the cache's download progress is reset
                    // when the cache is bound. For other tracks only the cache is reset, and only
                    // when the cache is bound. The list redraws only when something changed.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id);
                    boolean refresh = false;
                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Rewind the cache
                        if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress(playlist.getTrackUri(id), 0);
                        }

                        refresh = true;
                    }
                    else
                    {
                        // Rewind the cache
                        if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress(playlist.getTrackUri(id), 0);
                            refresh = true;
                        }
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 17:
                // Stop (17) and pause (16) act only when the track is the service's current one in
                // this same playlist. The start position is reset and auto-play disabled before
                // the intent is sent.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 16:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 13:
                // Cancelling a download needs the cache service bound; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    // Downloads only downloadable, non-live tracks. It goes directly through the
                    // bound cache, or sends a DOWNLOAD intent with AUTOPLAY false when the cache
                    // is unbound.
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.prideno.a_zaman.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    // Download, then play. A play intent for AudioService is wrapped in a
                    // PendingIntent, together with a nested PendingIntent that reloads the saved
                    // playlist, so the cache service can start playback later without this
                    // activity. IdGenerator.next() gives each PendingIntent its own request code,
                    // because PendingIntents with equal intents and request codes are otherwise
                    // shared.
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.trackType.isLiveStream())
                        {
                            // Compose a play intent
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.prideno.a_zaman.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                playIntent.putExtra(
                                        "com.prideno.a_zaman.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            playIntent.putExtra(
                                    "com.prideno.a_zaman.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio476644_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra(
                                        "com.prideno.a_zaman.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio476644_PlaylistManager.createLoadIntent(
                                    this, "Audio476644_playlist.json");
                            playIntent.putExtra(
                                    "com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);

                            // If we can't create the pending intent, don't
                            // proceed.
                            if (pendingIntent != null)
                            {
                                // Send action to the cache service, which will
                                // (possibly) initiate the download and send the
                                // play intent when ready.
                                if (audioCacheService != null)
                                {
                                    // The bound cache receives the pending intent directly;
                                    // otherwise the pending intent travels as AUTOPLAY_INTENT
                                    // inside a DOWNLOAD intent.
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true, // autoplay
                                            pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.prideno.a_zaman.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.prideno.a_zaman.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                String message = getString(
                                        R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this,
                                        message,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 15:
            // Both groups simply play the track.
            case 14:
                playTrack(id);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters below. The control stub must be inflated before its buttons are looked up,
        // and recyclerView and layoutManager must be set before the non-expandable branch builds
        // the playlist and calls refreshPlaylistView.
        super.onCreate(savedInstanceState);

        // Need this for receiving broadcasts from the background service
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio476644_activity_title);

        // Handle the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // Handle the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes are treated as not affecting the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = ContextUtils.getAccentColor(this);
        }

        // Restore saved instance state (e.g. after rotation of the device).
        // The flag is also set when track info was still being fetched.
        boolean savedShowingTrackInfo = false;
        // Restores the state written by onSaveInstanceState. savedShowingTrackInfo decides the
        // playlist load age further down.
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown at once, before any service connection exists.
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; from onCreate, only autoPlayTrackIndex can request auto-play.
        autoPlayPending = false;
        // If the manager is already loading or expanding, this activity waits for its broadcast
        // instead of starting another request.
        boolean managerBusy = Audio476644_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy)
        {
            // Expandable playlists are loaded from the saved file. A playlist built only from
            // resources is made here synchronously and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio476644_track_types, R.array.Audio476644_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Ask the playlist manager to load up the saved playlist, if any.
                long age = (savedShowingTrackInfo || showingTrackInfo) ? 0
                        : 86400000L;
                // With track info showing or being fetched, the load uses age 0; otherwise a saved
                // playlist up to one day old is accepted.
                loadPlaylistIfStale(age);
            }
            else
            {
                // Create a playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio476644/playlist_904551_794654_476644";
                Playlist.PlaylistExpander expander = builder.fromResources(
                        this,
                        R.array.Audio476644_track_files,
                        R.array.Audio476644_track_titles,
                        R.array.Audio476644_track_descriptions,
                        R.array.Audio476644_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The built playlist takes its modes from preferences, and refreshPlaylistView
                // creates the adapter for it.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Happens when starting the activity before the playlist has
            // loaded up.
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes expandability; a restored state keeps the saved
                // value and refresh flag.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio476644_track_types, R.array.Audio476644_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If still preparing the playlist, update the refresh animation
            if (Audio476644_PlaylistManager.isExpanding(this))
            {
                // An expansion already under way shows the refresh spinner.
                updateRefreshIcon();
            }
        }

        // Configure volume controls so Android knows where to send them.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fetch and display a banner ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTint to take the tint colour from the toolbar theme.
        applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // These are managed dialogs. The activity creates each id once and reuses it until
        // removeDialog, calling onPrepareDialog before every showing. Id 2 is the track info
        // dialog, and id 3 is the indeterminate progress dialog shown while info is fetched.
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both end the showing state, so a later save does not
                            // restore the dialog.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();
        case 3:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only when a lookup is running. It interrupts the task,
                        // clears the pending state and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (pendingTrackInfoTask != null)
                        {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is visible, the action is forced into the action bar with its icon; otherwise
        // it is removed.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If necessary, set up refresh icon animation
        if (needRefreshAction)
        {
            // The refresh item is kept only when the playlist can be refreshed, and a spinner
            // requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                updateRefreshIcon();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup so it cannot reach the destroyed activity. The service
        // reference is then dropped; unbinding already happened in onStop.
        if (pendingTrackInfoTask != null)
        {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        boolean handled = false;
        // handled stays false for the shuffle items, so the superclass also receives them after
        // the mode is set. Repeat items count as handled only when a playlist exists.
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.share:
            {
                // Message precedence is as follows. First comes the service's now-playing text
                // (unless it is no_track), plus the uri of a remote current item. Next is the
                // description of the local current track, and last the app name. Example: now
                // playing Tune on a remote item gives the listening_to text for Tune, a space, and
                // the uri.
                String message = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        message = message.length() > 0 ? (message + " ") : message;
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ContextUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
            }
            break;
        case R.id.refresh:
            {
                // The visible row and current track are saved before the refresh replaces the
                // playlist, so the list can return to the same row.
                savePlaybackState();

                // Implement the refresh feature
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the visible row each time the activity leaves the foreground, and clears
        // retainingInstance, which onRetainCustomNonConfigurationInstance sets.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        if (id == 2)
        {
            // Fills the dialog only while showingTrackInfo is true and the view exists. The title
            // falls back to track_has_no_title. Each following section shows its heading, divider
            // and text together, or hides all three when its string is null or empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set the dialog title
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Set the metadata sections
                View heading = null;
                View line = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                TextView lineContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setText(trackInfoArtist);
                        lineContent.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setVisibility(View.GONE);
                    }
                }

                // Album section, following the same rule as the artist section.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                lineContent = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setText(trackInfoAlbum);
                        lineContent.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setVisibility(View.GONE);
                    }
                }

                // Year section, following the same rule.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                lineContent = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setText(trackInfoYear);
                        lineContent.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setVisibility(View.GONE);
                    }
                }

                // Statistics section, built by showTrackInfo from stream metadata.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                lineContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setText(trackInfoShoutcast);
                        lineContent.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setVisibility(View.GONE);
                    }
                }

                // Description section, the only one that restores the scroll position.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                lineContent = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setText(trackInfoDescription);
                        lineContent.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // Posted to run after the pending layout pass, once the new text has a
                            // height to scroll within.
                            scrollview.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (lineContent != null)
                    {
                        lineContent.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Picks the lookup for pendingTrackInfoItem. Live streams use StreamInfoTask on the
            // uri, assets use AssetInfoTask on an opened file descriptor, and other tracks use
            // LocalInfoTask on the uri. Each task is stored as pendingTrackInfoTask so the
            // dialog's cancel can stop it, and a null item posts an error toast.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // True if we have not previously encountered a page
                    // we could not get info for.
                    if (!isDifferentFromLastBadHtml(item.uri))
                    {
                        // Just display a dialog without track info.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        // Start background operation to grab track info
                        TrackMetadataListener callback = new TrackMetadataListener(
                                this, item);

                        // Start retrieving the station info
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        // Stored before execute, so a cancel arriving at any point after the start
                        // can reach the task.
                        pendingTrackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // Get the track info
                    pendingTrackInfoItem = item;
                    TrackInfoLoadListener trackCallback = new TrackInfoLoadListener(
                            this, item);
                    if (item.isAsset())
                    {
                        // A dialog restored before the playlist has arrived waits for it, and
                        // PlaylistManagerReceiver prepares it again then.
                        if (playlist == null)
                        {
                            return;
                        }

                        // Get the metadata from the asset
                        AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                        pendingTrackInfoTask = assetTask;
                        try
                        {
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder music and uri a.mp3 open music/a.mp3.
                            String path = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder))
                            {
                                path = folder + '/' + path;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed. The catch then clears the lookup and posts
                            // TrackInfoFallback instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Fetch the track info in the background
                        LocalInfoTask localTask = new LocalInfoTask(trackCallback);
                        pendingTrackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark items checked as appropriate
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Ticks the submenu entry matching the current modes each time the menu is about to show.
        if (item != null)
        {
            SubMenu subitem = item.getSubMenu();
            if (subitem != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem subsubitem = subitem.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subsubitem != null)
                {
                    subsubitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subitem = item.getSubMenu();
            if (subitem != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem subsubitem = null;
                switch (mode)
                {
                case ONE_TRACK:
                    subsubitem = subitem.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    subsubitem = subitem.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    subsubitem = subitem.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (subsubitem != null)
                {
                    subsubitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        case 2:
        case 3:
            // Codes 1 to 3 are the sound codes used by requestPermissionForAction. An empty
            // grantResults, as when the request is interrupted, is treated as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // pendingPermissionIndex holds the track position stored by
                // requestPermissionForAction.
                setAsSound(pendingPermissionIndex,
                        requestCode == 1 ? RingtoneManager.TYPE_RINGTONE
                            : requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION
                                    : RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared for every code, including codes passed to super.
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status rebuilds from
        // resources, a SAVED one reloads the file if it is older than a day, and any other status
        // does nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio476644_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Implement the refresh feature
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load up playlist if more than a day old
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change handover; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Store pending track info fetches
        if (pendingTrackInfoItem != null)
        {
            // A lookup still in progress is saved as its item, so onCreate treats track info as
            // showing.
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the dialog is showing. Otherwise no
        // TrackInfoScrollY is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // See if the player type has changed
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service to this context if necessary
        if (!serviceBound && !bindRequested)
        {
            // Binds only when the service is neither bound nor already requested. The START intent
            // carries PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the service if it is not
            // running.
            bindRequested = true;
            Intent intent = new Intent(
                    "com.prideno.a_zaman.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.prideno.a_zaman.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; onStop unbinds it and clears the
        // reference.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Now handle the broadcast listener for state changes on the player
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered at most once per start, and the null checks skip any
            // that already exist. onStop unregisters all four and nulls them. They receive only
            // in-process local broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.prideno.a_zaman.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.prideno.a_zaman.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.prideno.a_zaman.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.prideno.a_zaman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Dynamically register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Set up the intent filters to listen to broadcasts from the
        // ringtone helper service.
        IntentFilter setRingtoneFilter;
        if (setRingtoneReceiver == null)
        {
            setRingtoneFilter = new IntentFilter(
                    "com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.prideno.a_zaman.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Dynamically register it
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Set up the intent filters to listen to broadcasts from the
        // playlist manager
        IntentFilter managerFilter;
        if (playlistManagerReceiver == null)
        {
            managerFilter = new IntentFilter(
                    "com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction(
                    "com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction(
                    "com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction(
                    "com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Dynamically register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, managerFilter);
            }
        }

        // Update the GUI controls according to service state
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // If we have not saved the playlist, save now
        if (playlistExpandable)
        {
            // Saves the playlist through the manager, unless the manager is already saving or
            // expanding.
            if (!Audio476644_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancel the cache synchronisation task
        if (cacheSyncTask != null)
        {
            // Cancelling lets the worker loop stop at its next isCancelled check, and AsyncTask
            // then calls onCancelled instead of onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service for this context
        if (serviceBound || bindRequested)
        {
            // Unbinds whenever a bind was requested, even if onServiceConnected never ran. Both
            // flags are reset, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            // audioCacheService is cleared here, so cachedFileExists and the context-menu cache
            // actions fall back to their unbound paths.
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister the local broadcast receiver for this context
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Likewise, unregister the playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // No further need to update any of the display elements
        trackTitleView = null;
        // Dropping seekBar also ends the progressUpdater chain, which checks for it.
        seekBar = null;

        // Note that if we were refreshing the playlist, we are no longer
        // doing so.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no primary colour; the text colour is applied either way.
        if (primaryColor != -1)
        {
            // Painted onto the bottom control bar.
            toolbarColor = primaryColor;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null)
            {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file, shared with any code that opens the same name, holding the
        // shuffle and repeat modes. The list row and current track are kept separately through
        // getPreferences, which is private to this activity.
        return getSharedPreferences("com.prideno.a_zaman.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get the current repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // getString returns the OFF name when no mode was saved, and valueOf throws
            // IllegalArgumentException for a stored name that matches no constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks apply only when no preferences object is available: first the local
        // playlist's mode, then the service's, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Get the current shuffle mode
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Uses the same scheme as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Save the first visible row so we can restart on the same row when
    // the user returns.
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, as with an empty list, and is stored as 0.
            int row = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (row == -1)
            {
                row = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", row);
                    if (playlist != null)
                    {
                        // The player state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the bound service holds the same playlist, whatever its player state.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Return true if we can write settings.  For Marshmallow and above, this
    // is handled differently than previous versions
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Below API 23 there is no runtime check here, so canWrite stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Returns true if the device has phone hardware
    private boolean hasPhoneHardware()
    {
        // A cheap way to check for phone hardware.
        boolean hasHardware = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        // A missing TelephonyManager still counts as phone hardware.
        if (telephonyManager != null && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            hasHardware = false;
        }
        return hasHardware;
    }

    private void updateRefreshIcon()
    {
        if (refreshMenuItem != null)
        {
            // Start the animation
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // Will start the animation when onCreateOptionsMenu() is called
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Stop the animation
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a deferred start cannot fire after the refresh has ended.
        progressWhenReady = false;
    }

    // Sets up the view according to the state that exists in the service.
    private void updateControls()
    {
        // The seek bar is looked up again on every call, and all other work here needs it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls are live only when the service holds this activity's playlist.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // See if the service has a track loaded.  If so, set up
                // the current state and start the progress bar
                if (audioService.hasTrack())
                {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // Update the current track display if the service has a track
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is rewritten from the service only when the view was not
                        // cached, no text was set, or it still shows no_track. An error message
                        // already shown as the title is therefore kept.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1
                            ? TimeFormat
                            .format(duration) : "0:00");

                    // Start the update task if the track is playing.
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress chain while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Now, set up any controls and handlers that the user will need to operate.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // fromUser excludes changes made by setProgress, so only drags seek.
                            // The time text follows a drag even when the service plays another
                            // playlist, but seekTo is sent only for this one.
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                // Show the paused state according to the player state
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Show as disabled, and show as stopped even if the
                // service is playing.
                seekBar.setEnabled(false);
                // Everything is reset and blinking is stopped, and the list is then redrawn.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                // Make sure the time display stops blinking
                stopBlinking();

                // Update the adapter to show the controls
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // Publishes the current playlist through setCurrentPlaylist before sending SAVE for
        // Audio476644_playlist.json. The PLAYLIST_SAVED reply needs no action.
        Intent intent = new Intent("com.prideno.a_zaman.Audio476644.PlaylistManager.action.SAVE",
                null, this, Audio476644_PlaylistManager.class);
        intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME",
                "Audio476644_playlist.json");
        Audio476644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stop the blinking status display
    private void stopBlinking()
    {
        // Stops only when the time view is known, then forces it visible so the text cannot stay
        // hidden mid-blink.
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                // Ensure the blinker is stopped and display is reset
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Refresh the list following reload/expand of playlist
    private void refreshPlaylistView()
    {
        // Creates the adapter on the first call, with this activity as context and listeners;
        // later calls only swap its playlist. The list then scrolls to the row saved by
        // savePlaybackState, or to 0 if none was saved.
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio476644));
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the first visible location
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs only with both a playlist and a bound service; without a service it is
        // left for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped (idle), or paused on another
                // playlist. The flags are cleared either way, so this runs at most once.
                if (audioService.isStopped() || ((audioService.isPaused() && !samePlaylist)))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !samePlaylist)))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Asynchronous task that synchronises the local cache with
    // the current playlist
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity. doInBackground reads its playlist and services from a worker
         * thread, and onPostExecute touches its list view on the main thread.
         */
        Audio476644 owner;

        @Override
        protected final Object doInBackground(Object[] ignored)
        {
            // Synchronise the tracks
            boolean changed = false;
            // Returns false without doing any work when either the playlist or the cache service
            // is missing.
            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                // Storage and network state are sampled once per run, not once per track.
                boolean cacheReadable = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isAvailable();

                if (owner.audioService != null)
                {
                    // Scan the list looking for completed items
                    boolean match = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item and match is false, so no row is treated as current.
                    AudioItem currentItem = match
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // The loop stops early once cancel has been called.
                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // See if the cache has tracked this item
                            if (owner.audioCacheService.isTracked(location))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(location);

                                // A complete entry whose file cannot be found, or whose storage is
                                // unreadable, is marked incomplete. A DOWNLOADED entry becomes
                                // complete if its file exists and otherwise reverts to NONE, and
                                // both outcomes count as a change.
                                if (cacheItem.complete)
                                {
                                    // If it's pinned then make sure it still exists
                                    boolean isAvailable = cacheReadable
                                            && owner.cachedFileExists(cacheItem.fileName);
                                    if (!isAvailable)
                                    {
                                        owner.audioCacheService.setComplete(location, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isAvailable = cacheReadable
                                            && owner.cachedFileExists(cacheItem.fileName);
                                    if (isAvailable)
                                    {
                                        owner.audioCacheService.setComplete(location, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Check for media that we should be downloading
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are handed to the download queue again only while
                                // the network is available.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Any queued item that is not a live stream
                                    // should be queued up to download
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }

                                // Check items playing or streaming that are no longer
                                // the current item
                                else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING entry is set to STOPPED unless it is
                                    // the service's current track in this playlist.
                                    if (!match || !isCurrentItem)
                                    {
                                        owner.audioCacheService.setStatus(location,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Check currently playing track
                            if (match && isCurrentItem)
                            {
                                // The current track's cache state follows the player: STREAMING or
                                // PLAYING while playing, and PAUSED while paused. Any other player
                                // state leaves it unchanged.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(location,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(location,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(location,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                // The player service is not available.
                else
                {
                    // Scan the list looking for completed items whose files
                    // no longer exist.
                    int size = owner.playlist.size();
                    // Without the player, only the file checks run.
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String location = item.uri;

                            // See if the cache has tracked this item
                            if (owner.audioCacheService.isTracked(location))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(location);

                                // If it's pinned then make sure it still exists
                                if (cacheItem.complete)
                                {
                                    boolean isAvailable = cacheReadable
                                            && owner.cachedFileExists(cacheItem.fileName);
                                    if (!isAvailable)
                                    {
                                        owner.audioCacheService.setComplete(location, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isAvailable = cacheReadable
                                            && owner.cachedFileExists(cacheItem.fileName);
                                    if (isAvailable)
                                    {
                                        owner.audioCacheService.setComplete(location, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag tells onPostExecute whether to redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // State has been changed, update the display
            Boolean changed = (Boolean) result;
            // Redraws only for an uncancelled run that changed something, and only while the list
            // view exists.
            if (!isCancelled() && changed && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Local broadcast receiver for the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies. LOADED and EXPANDED install the manager's current
         * playlist with the modes from preferences. NOT_LOADED starts an expansion, SAVED needs
         * nothing, and ERROR may stop the refresh animation.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before playlist is replaced, so it tells whether the service had no
                // playlist or was following the previous one.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Refresh any aspects of the current playlist that need to be updated -
                // these are the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio476644_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The loaded playlist's own modes are overwritten by the modes saved in
                    // preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Create and set the adapter
                    refreshPlaylistView();

                    // Set the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Set the repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // A service that was following the old playlist is switched to the new one,
                    // again with start position 0.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Blinking resumes when the service is paused on this playlist.
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Follows the same steps as PLAYLIST_LOADED, but without saving, since the
                // expansion was requested with SAVE_AFTER_EXPANDING, and without the control and
                // blink refresh. The refresh animation stops even when no playlist arrived.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Refresh any aspects of the current playlist that need to be updated -
                // these are the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio476644_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Create and set the adapter
                    refreshPlaylistView();

                    // Set the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());

                    // Set the repeat indicator
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // If the refresh animation is visible, stop it
                stopRefreshAnimation();
            }
            else if ("com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.prideno.a_zaman.Audio476644.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String status = intent.getStringExtra(
                        "com.prideno.a_zaman.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant, and only
                    // ERROR_EXPANDING needs a reaction.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        // Nothing to do
                        break;
                    case ERROR_EXPANDING:
                        // Stop the refresh animation
                        stopRefreshAnimation();
                        break;
                    }
                }
            }

            // A track info wait dialog restored before the playlist arrived looks its track up now.
            if ((playlist != null) && (pendingTrackInfoItem != null) && (pendingTrackInfoTask == null))
            {
                showDialog(3);
            }
        }
    }

    // Local broadcast receiver for the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Any cache status change or load completion rebuilds the list, which can also start a
            // pending auto-play.
            refreshPlaylistView();
        }
    }

    // Local broadcast receiver for the player state
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service holds this activity's playlist.
            String action = intent.getAction();

            // Don't update anything unless this is for the current playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.prideno.a_zaman.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra(
                        "com.prideno.a_zaman.extra.STATE");
                intent.getIntExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);

                // stateText must name a PlayerState constant; valueOf throws for null or any other
                // string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

                // Update our own UI
                switch (state)
                {
                // Playing refreshes all controls. Stopped resets the bar and time and clears a
                // real title, Paused shows the play button and starts blinking, and Preparing
                // shows the new title with the pause button. The list redraws after every state
                // change.
                case Playing:
                    // Get caught up on metadata
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitleText("");
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.prideno.a_zaman.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra(
                            "com.prideno.a_zaman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            else if ("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                        "com.prideno.a_zaman.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. While the player is stopped, a real title
                // already on screen is blanked rather than replaced; otherwise the new text is
                // shown.
                String titleText = "";
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    titleText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null)
                            && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
                    {
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track))))
                        {
                            titleText = "";
                        }
                        else
                        {
                            titleText = nowPlaying;
                        }
                    }
                    else
                    {
                        titleText = nowPlaying;
                    }
                }
                setTrackTitleText(titleText);
            }
            else if ("com.prideno.a_zaman.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.prideno.a_zaman.broadcast.ERROR".equals(action))
            {
                // Display the error as the track title
                String message = intent.getStringExtra(
                        "com.prideno.a_zaman.extra.ERROR_MESSAGE");
                // An error message replaces the track title, and a missing message leaves the
                // title unchanged.
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // Local broadcast receiver for the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.prideno.a_zaman.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    static {
        // Runs once when the class loads, before any instance can call isParentReachable.
        parentChecker = new AndromoActivity.ParentChecker();
    }
}
