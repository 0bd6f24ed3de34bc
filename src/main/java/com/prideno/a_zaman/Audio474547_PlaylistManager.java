/*
 * Loads, expands and saves one playlist in response to intents, and reports each outcome as a
 * local broadcast. LOAD checks the file's age, reads it and keeps it in the static loadedPlaylist.
 * EXPAND builds a new playlist from that one and four string-array resources, replaces it, and can
 * then save it. SAVE writes loadedPlaylist to a named file. A cancel request sets flags at once,
 * and the worker checks them after each step. EXPAND and SAVE fail while nothing is loaded, so a
 * LOAD, or a call to setLoadedPlaylist, has to come first.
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

/**
 * Intents run one at a time on the IntentService worker thread, while onStartCommand runs on the
 * main thread. The status is mirrored to shared preferences so that the static helpers can read it
 * without an instance.
 */
public class Audio474547_PlaylistManager extends IntentService {
    // actions
    private static final String ACTION_LOAD = "com.prideno.a_zaman.Audio474547.PlaylistManager.action.LOAD";
    /**
     * Each action selects one branch in onHandleIntent. CANCEL is also acted on at once in
     * onStartCommand.
     */
    private static final String ACTION_EXPAND = "com.prideno.a_zaman.Audio474547.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.prideno.a_zaman.Audio474547.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.prideno.a_zaman.Audio474547.PlaylistManager.action.CANCEL";
    // extras
    private static final String EXTRA_MAX_AGE_MILLISEC = "com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * FILENAME is read from LOAD, EXPAND and SAVE requests and also put on the result broadcasts.
     * The resource-id and save extras are read only by EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.prideno.a_zaman.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * PLAYLIST_ID and STATUS only appear on outgoing broadcasts and are never read from a request.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.prideno.a_zaman.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.prideno.a_zaman.PlaylistManager.extra.STATUS";
    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries the file name and the status that explains it. ERROR is used for every
     * failed or cancelled step and carries the status plus a file name or playlist id when one is
     * known.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.ERROR";
    // shared preferences
    private static final String PREFS_NAME = "com.example.player.Audio474547.PlaylistManager";
    /**
     * Key within PREFS_NAME that holds the status as its enum constant name.
     */
    private static final String PREF_STATUS = "STATUS";
    // the loaded playlist
    private static Playlist loadedPlaylist = null;
    // the status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // expander
    private volatile Playlist.PlaylistExpander expander;
    // i/o object
    private volatile Playlist.PlaylistLoader playlistIo;
    // broadcaster
    private LocalBroadcastManager broadcastManager;
    // cancelled
    private volatile boolean cancelled;
    // ctor
    public Audio474547_PlaylistManager() {
        // The name given to the worker thread.
        super("Audio474547_PlaylistManager");
    }

    // creates an intent for loading a playlist and passing extras to this service
    static Intent createLoadIntent(Context context, String  fileName) {
        // The intent names this class explicitly, so only this service receives it. The data URI
        // is null.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio474547_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 turns off the age check in loadPlaylist, so a playlist loaded through this intent is
        // never STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    // loads the playlist from the file; null if it is stale, missing or unreadable
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // * this function is not thread safe *
        Playlist retval = null;
        // Kept in a field so that onStartCommand and onDestroy can cancel this read from another
        // thread.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                long now = System.currentTimeMillis();
                // Reads the file's header, which fills lastModified and the cancelled or failed
                // state checked next.
                playlistIo.loadPlaylistFromFile(this, fileName);
                // On a cancelled or failed header read, null is returned and the status stays as
                // the caller left it (LOADING).
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    // The time is taken before the header read. A timestamp in the future gives a
                    // negative age, which also counts as stale. Example: max 86400000 ms and a
                    // file written 25 h ago gives an age of 90000000, so STALE.
                    long playlistAgeMillis = now - playlistIo.lastModified;
                    if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Reached only for a file within the age limit, or when there is no limit;
                        // this is where the playlist body is read.
                        retval = playlistIo.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(retval);
                    }
                }
            } catch (FileNotFoundException e) {
                // A FileNotFoundException from either read gives NOT_FOUND, and any other
                // IOException gives ERROR_LOADING. In both cases retval stays null, and unless a
                // cancel is pending the caller broadcasts NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for a stale, missing or unreadable file, and also after a cancelled or failed
        // header read.
        return retval;
    }

    // read the status from shared preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned while nothing has been stored yet, for example before the first
        // intent has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored string must be a PlaylistStatus constant name, because valueOf throws
            // otherwise.
            status = PlaylistStatus.valueOf(prefs
                    .getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // common prefix of the actions and broadcasts
    public static String getActionPrefix() {
        // Matches the action and broadcast constants only. The extras use a shorter prefix.
        return "com.prideno.a_zaman.Audio474547.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with callers outside
     * the service.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that the next EXPAND or SAVE works on, without changing the status
        // or sending a broadcast.
        loadedPlaylist = playlist;
    }

    // writes the playlist to the file and broadcasts the result
    private void savePlaylist(Playlist playlist, String fileName) {
        // * this function is not thread safe *
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // While the status is SAVING, onDestroy leaves the file I/O running, so a write is not
            // cut short.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left by an earlier load, so a later cancel or onDestroy check in
            // this instance looks at this save.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.savePlaylistToFile(this, fileName);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // The error broadcast carries ERROR_SAVING and the file name.
                broadcastError(fileName, null);
            }
        } else {
            // Reached for a null playlist, meaning nothing is loaded yet, or for a null or empty
            // file name. An empty name is still put on the broadcast, because broadcastError drops
            // only a null one.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // store the status in shared preferences
    private void setStatus(PlaylistStatus s) {
        // commit() writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        status = s;
        // The field and the stored value can differ between instances: a new instance starts its
        // field at UNKNOWN, while the preference keeps the last value any instance wrote.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    // broadcasts an error with the current status
    private void broadcastError(String fileName, String playlistId) {
        // There is one action for every failure, so receivers tell a load, expand or save error
        // apart only by the status extra.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why it failed from the status set just before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD succeeds or setLoadedPlaylist supplies a playlist; a successful EXPAND
     * replaces it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // convenience methods
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read only the stored status. A status left behind by a run that never
        // finished stays until the next setStatus call.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * After an EXPAND that also saves, the status goes EXPANDING, then EXPANDED, then SAVING. In
     * the EXPANDED gap between the two this returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in onHandleIntent and
        // savePlaylist can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a waiting or running read or expansion. File I/O is left alone while the status is
     * SAVING.
     */
    @Override
    public void onDestroy() {
        // cancel any i/o
        if (status != PlaylistStatus.SAVING && playlistIo != null &&
                (playlistIo.isPending() || playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, unlike the file loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before anything else, so readers see LOADING at once. Every branch below
                // overwrites it, except a header read that fails quietly: there NOT_LOADED goes
                // out with LOADING still as its status.
                setStatus(PlaylistStatus.LOADING);
                // Without the max-age extra the limit is 86400000 ms (24 h). createLoadIntent
                // always passes 0.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // set max age to 0 for no limit
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
                        86400000L);
                // A null or empty name fails at once with ERROR_LOADING. broadcastError leaves out
                // the name extra when the name is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel arriving through onStartCommand during the load wins over any
                    // result. This includes an expander cancelled earlier in the same instance.
                    if (cancelled ||
                            (playlistIo != null && playlistIo.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (fileName, null);
                    } else if (playlist == null) {
                        // Not cancelled, but nothing was read. The status extra says why: for
                        // example STALE for an old file, NOT_FOUND, ERROR_LOADING, or LOADING
                        // after a failed header read.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the id is read from it. Other components reach the
                            // playlist through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when the expansion then fails at once because no
                // playlist is loaded.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last loaded or expanded playlist.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No file name or playlist id is known here, so the error broadcast carries
                    // only the status.
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                // Taken now so that the error broadcasts after expand() still carry the source
                // playlist's id.
                String playlistId = playlist.playlistId;
                String fileName = null;
                // Each extra must name a string-array resource. An absent extra gives 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name disables saving. A null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Set by onStartCommand and never reset, so every later intent in this instance is
                // treated as cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so that a cancel from onStartCommand or onDestroy can
                        // reach it during expand().
                        expander = new Playlist.PlaylistExpander(playlist.playlistId,
                                playlist.name);
                        if (expander != null) {
                            expander.ownerClassName = playlist.ownerClassName;
                            // An id that names no string-array resource makes getStringArray throw
                            // Resources.NotFoundException.
                            String[] filesParam = resources.getStringArray(filesResId);
                            String[] titlesParam = resources.getStringArray(titlesResId);
                            String[] descriptionsParam = resources.getStringArray(descriptionsResId);
                            String[] trackTypesParam = resources.getStringArray(trackTypesResId);
                            expander.name = playlist.name;
                            expander.source = playlist.source;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            // expand() returns an object whose build() gives the new playlist. If
                            // resources or the expander are missing, newPlaylist stays null.
                            newPlaylist = expander.expand(filesParam, titlesParam, descriptionsParam, trackTypesParam).build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expansion never reports EXPANDED
                // even if it produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist == null) {
                    // Reached when getResources gave null or build() returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. loadedPlaylist is replaced only afterwards.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = newPlaylist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                            loadedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                    // The save comes after the EXPANDED broadcast, so receivers first see EXPANDED
                    // and then SAVED or an error for the same playlist.
                    if (saveAfterExpand) {
                        // savePlaylist() calls the broadcaster
                        savePlaylist(loadedPlaylist, fileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or
                // file name.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds now, which may be the result of an earlier
                // EXPAND rather than the playlist as it was loaded.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand (below)
            }
        }
    }
    // a cancel request is handled here at once, before the queued intents
    // reach onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the service is started, while onHandleIntent may
        // still be busy. This is why the flags set here can stop work already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            // Intents already queued are not removed. A LOAD queued behind the cancel still reads
            // its file and then reports CANCELLED_LOADING, because cancelled is true.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    // Marks whichever loader was made last, which may be a finished one from an
                    // earlier intent.
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service after the current intent. The cancel intent itself is still
                // queued by super and ignored in onHandleIntent.
                stopSelf();
            }
        }
        // Queues every intent, including cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
