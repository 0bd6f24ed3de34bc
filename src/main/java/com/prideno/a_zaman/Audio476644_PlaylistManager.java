/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It tracks progress as a PlaylistStatus that lives in a volatile field and is also written to
 * shared preferences, so the static helpers can query it from any ContextWrapper. Results go out
 * as local broadcasts: loaded, not loaded, expanded, saved, or a generic error carrying the status
 * name. A loaded or expanded playlist becomes the static currentPlaylist, which expand and save
 * both read, so a load or setCurrentPlaylist must come first. Cancel requests are handled in
 * onStartCommand on the main thread: it sets a flag and cancels the active loader or expander
 * without waiting in the queue.
 */
package com.prideno.a_zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476644_PlaylistManager extends IntentService {

    /**
     * Also names the shared preferences file once its trailing dot is stripped, and is exposed to
     * callers through getActionPrefix.
     */
    private static final String ACTION_BASE = "com.prideno.a_zaman.Audio476644.PlaylistManager.";

    private static final String EXTRA_BASE = "com.prideno.a_zaman.PlaylistManager.extra.";

    /**
     * Key under which setStatus stores the status enum name and loadStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * action to load a playlist file
     * <p> Intent extra: {@link #EXTRA_MAX_AGE_MILLISECS} number of milliseconds used to determine if the playlist is too old for our needs
     * <p> Intent extra: {@link #EXTRA_FILENAME} the file specification of the playlist file to load
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    /**
     * onHandleIntent reads this with a default of 86400000 (24 hours) when it is absent.
     * createLoadIntent sets it to 0, which turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * action to expand the current playlist
     * <p> Intent extra: {@link #EXTRA_FILES_RES_ID} resource id of the array containing the files
     * <p> Intent extra: {@link #EXTRA_TITLES_RES_ID} resource id of the array containing the titles
     * <p> Intent extra: {@link #EXTRA_DESCRIPTIONS_RES_ID} resource id of the array containing the descriptions
     * <p> Intent extra: {@link #EXTRA_TRACK_TYPES_RES_ID} resource id of the array containing the track types
     * <p> Intent extra (optional): {@link #EXTRA_FILENAME} the file specification to save the expanded playlist to,
     *     when {@link #EXTRA_SAVE_AFTER_EXPANDING} is set
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    /**
     * Extra carried by the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Holds a PlaylistStatus name; broadcastError and the not-loaded broadcast fill it from the
     * current status field.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * action to save a playlist to a file
     */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /**
     * action to cancel asynchronous load or expand
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";


    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID, and is sent only after currentPlaylist has
     * been replaced.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

    /**
     * Sent when loading returns no playlist and nothing was cancelled. EXTRA_STATUS holds the
     * status at that moment, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Carries the new playlist's EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * Broadcast when an error occurs
     * <p> This is a generic notification for when errors occur (for example, an error occurred
     * while expanding, see {@link PlaylistStatus#ERROR_EXPANDING}). Users should check the
     * status extra to decide how to act upon the error.
     * <p>Intent extra: {@link #EXTRA_STATUS} the status value that triggered the error (see {@link PlaylistStatus})
     * <p>Intent extra: {@link #EXTRA_FILENAME} the file name when applicable
     * <p>Intent extra: {@link #EXTRA_PLAYLIST_ID} the playlist ID when applicable
     */
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Carries EXTRA_FILENAME of the file that was written.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives each service instance and is shared by every queued intent and by the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent loader, whether it was used for loading or saving, so cancel and
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request in onStartCommand; load and expand handling check it.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, before any intent is handled; every result is sent through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio476644_PlaylistManager() {
        super("Audio476644_PlaylistManager");
    }

    /**
     * A max age of 0 means a playlist file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio476644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Each of the
     * first three sets its own status; the last two leave the status unchanged.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader as cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                playlistLoader.loadPlaylistFromFile(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    final long playlistAge = now - playlistLoader.lastModified;
                    // A maxAge of 0 or less skips this check. A negative age (lastModified later than
                    // now) counts as stale. Example: with maxAge 86400000 and lastModified 25 hours
                    // ago, the age is 90000000, which exceeds maxAge, so the status is STALE and
                    // null is returned.
                    if ((0 < maxAge) && ((0 > playlistAge) || (playlistAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist before the caller broadcasts it.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            ACTION_BASE.substring(0, ACTION_BASE.length() - 1), Context.MODE_PRIVATE);
        if ((null != sharedPreferences) && sharedPreferences.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Lets callers supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING plus an error
     * broadcast, and so does an IOException. On success the early return skips that path.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((null != playlist) && (null != fileName) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any previous loader; onDestroy leaves this one alone while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.savePlaylistToFile(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a loadStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        final SharedPreferences sharedPreferences = getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the error status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = loadStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving. A pending or running load or expansion is
        // stopped when the service goes away.
        if ((status != PlaylistStatus.SAVING) && (null != playlistLoader) &&
            (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != playlistExpander) &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals((action))) {
                // Persisted before the work starts, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                // load playlist
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails at once with ERROR_LOADING and an error broadcast
                // instead of a not-loaded broadcast.
                if ((null == fileName) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked after the load and wins even when a playlist came
                    // back, so that result is discarded.
                    if (cancelled ||
                            ((null != playlistLoader) && playlistLoader.isCancelled()) ||
                            ((null != playlistExpander) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != playlist) {
                        // send broadcast
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals((action))) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the current playlist
                final Playlist playlistBeingExpanded = currentPlaylist;
                Playlist newPlaylist = null;
                if (null != playlistBeingExpanded) {
                    final String playlistId = playlistBeingExpanded.playlistId;
                    // Resource ids default to 0 when the extra is absent.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a name other than "". A null name still passes
                    // here, but savePlaylist then reports ERROR_SAVING after the expansion has
                    // succeeded.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBeingExpanded.playlistId);
                        return;
                    } else if (null != playlistBeingExpanded) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander starts from the current playlist's id, name, owner and
                            // existing arrays; the resource arrays are then passed to expand and
                            // the result is built.
                            playlistExpander = new Playlist.PlaylistExpander(playlistBeingExpanded.playlistId, playlistBeingExpanded.name);
                            if (null != playlistExpander) {
                                playlistExpander.ownerClassName = playlistBeingExpanded.ownerClassName;
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                playlistExpander.files = playlistBeingExpanded.files;
                                playlistExpander.titles = playlistBeingExpanded.titles;
                                playlistExpander.descriptions = playlistBeingExpanded.descriptions;
                                playlistExpander.trackTypes = playlistBeingExpanded.trackTypes;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during expand takes priority over any playlist that was built.
                    if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != newPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // send broadcast
                        if (null != newPlaylist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save happens only after the expanded broadcast, and it reports
                        // through its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, and otherwise
                // overwrites it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker. The cancel intent is still queued by super, and
        // onHandleIntent ignores it.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            // cancellation is best effort. We don't wait for playlist manager to actually be cancelled
            cancelled = true;
            if ((null != playlistLoader)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the cancellation for a loader or
            // expander that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
