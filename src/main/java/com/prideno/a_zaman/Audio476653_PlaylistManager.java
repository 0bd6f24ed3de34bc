/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keyed by the intent action, and reports each outcome through local broadcasts. The playlist in
 * use is held in a static field, so it lasts beyond a single service instance: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. Each step records a PlaylistStatus both in the volatile
 * field and in private SharedPreferences, which lets the static query helpers read progress from
 * any component. CANCEL is handled on the main thread in onStartCommand, which flags and cancels
 * the loader and expander that the worker thread may be running.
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

public class Audio476653_PlaylistManager extends IntentService {
    /**
     * Only the action strings use this prefix; the extra keys begin with
     * "com.prideno.a_zaman.PlaylistManager." instead.
     */
    public static String getPrefix() {
        return "com.prideno.a_zaman.Audio476653.PlaylistManager.";
    }

    /**
     * Static, so the value outlives the service instance; EXPAND and SAVE take their input from
     * it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        mCurrentPlaylist = currentPlaylist;
    }

    private static Playlist mCurrentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * instance also ends as cancelled.
     */
    private volatile boolean mCancelled;
    /**
     * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts read
     * it, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mLocalBroadcastManager;

    public Audio476653_PlaylistManager() {
        super("Audio476653_PlaylistManager");
    }

    // Builds a LOAD request that accepts a saved playlist of any age.
    static Intent createLoadIntent(Context context, String filename) {
        // The MAX_AGE extra of 0 switches off the age check in loadPlaylistFile.
        Intent intent = new Intent("com.prideno.a_zaman.Audio476653.PlaylistManager.action.LOAD", null, context,
                Audio476653_PlaylistManager.class);
        intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist comes out. Cancelled or failed loads leave the status
     * unchanged, normally LOADING. A stale file sets STALE, a missing file NOT_FOUND and other I/O
     * errors ERROR_LOADING, and onHandleIntent then picks the broadcast.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader == null) {
            return result;
        }
        try {
            // The time is read before loading, so time spent reading the file does not add to the
            // measured age.
            long now = System.currentTimeMillis();
            mPlaylistLoader.loadPlaylistFromFile(this, filename);
            if (mPlaylistLoader.isCancelled() || mPlaylistLoader.isFailed()) {
                return result;
            }
            long age = now - mPlaylistLoader.lastModified;
            // The check applies only when maxAgeMilliSecs > 0. A negative age (lastModified ahead of
            // the clock) also counts as stale. For example, with max 86400000 and lastModified
            // 90000000 ms ago, the playlist is STALE.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            // AudioService is given the playlist here, before onHandleIntent makes it current and
            // sends PLAYLIST_LOADED.
            result = mPlaylistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException exception) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service. setStatus stores the enum name(), which valueOf turns back into the constant; when
     * nothing has been stored the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.prideno.a_zaman.Audio476653.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String stat = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stat);
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING. A successful save sends PLAYLIST_SAVED and returns early, so only failures
     * reach the error broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = (playlist == null ||
                filename == null || "".equals(filename));
        if (!failed) {
            setStatus(PlaylistStatus.SAVING);
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader == null) {
                return;
            }
            try {
                mPlaylistLoader.savePlaylistToFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
                // The return keeps a successful save from falling through to the ERROR_SAVING
                // status and broadcast below.
                mLocalBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the input was rejected or the write threw IOException; the ERROR broadcast
        // carries this status and the filename if one was given.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences prefs =
                getSharedPreferences("com.prideno.a_zaman.Audio476653.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current mStatus, so each caller sets the error status first;
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.STATUS", mStatus.name());
        if (filename != null) {
            intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * These checks read only the persisted status, so they report the last value written even if
     * no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set before any intent is
        // handled; IntentService calls onCreate before its worker thread handles intents.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is under way, so that write can finish; the
        // expander is cancelled whenever it is still pending or running.
        if (mStatus != PlaylistStatus.SAVING &&
            mPlaylistLoader != null &&
            (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mPlaylistExpander != null &&
                (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD flow: validate the filename, load with the age limit, check for cancellation,
            // then broadcast either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if ("com.prideno.a_zaman.Audio476653.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long max_age =
                        intent.getLongExtra (
                                "com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // An empty or absent filename ends with ERROR_LOADING before any file access; the
                // ERROR broadcast then has no FILENAME extra when the filename was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, max_age);
                // Cancellation is checked before the null result, so a load stopped by CANCEL
                // reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                if (mCancelled ||
                    (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
                    (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.prideno.a_zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        mLocalBroadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a failed load that left
                // the status at LOADING; STATUS tells receivers which case occurred.
                Intent broadcast = new Intent();
                broadcast.setAction("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.prideno.a_zaman.PlaylistManager.extra.STATUS", mStatus.name());
                broadcast.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
                mLocalBroadcastManager.sendBroadcast(broadcast);
            }
            else if ("com.prideno.a_zaman.Audio476653.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist current =
                        getCurrentPlaylist();
                // The expander is seeded from the current playlist's id, name and metadata, so
                // without one there is nothing to expand.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.playlistId;
                // Each id is passed to getStringArray; the default 0 is not a valid resource id.
                int playlist_files_res_id =
                        intent.getIntExtra(
                                "com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID",
                                0);
                int playlist_titles_res_id =
                        intent.getIntExtra(
                                "com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                int playlist_descriptions_res_id =
                        intent.getIntExtra(
                                "com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                int playlist_track_types_res_id =
                        intent.getIntExtra(
                                "com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                String filename =
                        intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename other than the empty string; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save_after_expanding =
                        ! "".equals(filename) &&
                                intent.getBooleanExtra(
                                        "com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                // A CANCEL that arrived before the expander was created stops here, with the
                // current playlist's id in the error broadcast.
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.playlistId);
                    return;
                }
                else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        mPlaylistExpander = new Playlist.PlaylistExpander(current.playlistId,
                                current.name);
                        if (mPlaylistExpander != null) {
                            mPlaylistExpander.ownerClassName = current.ownerClassName;
                            String[] playlist_files =
                                    res.getStringArray(playlist_files_res_id);
                            String[] playlist_titles =
                                    res.getStringArray(playlist_titles_res_id);
                            String[] playlist_descriptions =
                                    res.getStringArray(playlist_descriptions_res_id);
                            String[] playlist_track_types =
                                    res.getStringArray(playlist_track_types_res_id);
                            mPlaylistExpander.name = current.name;
                            mPlaylistExpander.description = current.description;
                            mPlaylistExpander.author = current.author;
                            mPlaylistExpander.link = current.link;
                            playlist =
                                    mPlaylistExpander.
                                            expand(
                                                    playlist_files,
                                                    playlist_titles,
                                                    playlist_descriptions,
                                                    playlist_track_types
                                            ).
                                            build();
                        }
                    }
                }
                // A CANCEL during expand() cancels the expander from the main thread; that is
                // caught here and reported instead of using whatever build() returned.
                if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, and is told before it is
                    // replaced as current.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.prideno.a_zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        mLocalBroadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread after the EXPANDED broadcast, so
                    // receivers may see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (save_after_expanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.prideno.a_zaman.Audio476653.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, but a null current playlist skips that
                // and ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename =
                        intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.prideno.a_zaman.Audio476653.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, ahead of the queue, so CANCEL reaches the running loader
        // or expander rather than waiting behind it on the worker thread.
        if (intent != null) {
            if ("com.prideno.a_zaman.Audio476653.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // stopSelf here leads to onDestroy once queued work is done, and onDestroy cancels
                // any loader or expander that is still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
