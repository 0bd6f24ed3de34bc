package com.prideno.a_zaman;

import static com.prideno.a_zaman.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 * 
 * This service is capable of:
 * <ul>
 * <li>Handling calls to start loading a playlist asynchronously.</li>
 * <li>Handling calls to start expanding a playlist asynchronously.</li>
 * <li>Handling calls to start saving a playlist asynchronously.</li>
 * <li>Handling calls to cancel loading or expanding a playlist asynchronously.</li>
 * <li>Providing the current playlist on synchronous calls.</li>
 * </ul>
 * Loading and expanding are canceled on {@link #onDestroy()}.
 * 
 * The service broadcasts the following:
 * <ul>
 * <li>When it has successfully loaded a playlist: {@link #BROADCAST_PLAYLIST_LOADED}.</li>
 * <li>When it has tried but failed to load a playlist: {@link #BROADCAST_PLAYLIST_NOT_LOADED}.</li>
 * <li>When an error has occurred during one of the actions: {@link #BROADCAST_ERROR}.</li>
 * <li>When it has successfully expanded a playlist: {@link #BROADCAST_PLAYLIST_EXPANDED}.</li>
 * <li>When it has successfully saved a playlist: {@link #BROADCAST_PLAYLIST_SAVED}.</li>
 * </ul>
 * 
 * Actions supported: {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE} and
 * {@link #ACTION_CANCEL}.
 */
public class Audio476635_PlaylistManager extends IntentService {
  
  /**
   * Static so it outlives each service instance and the static getters can reach it. Successful
   * loads and expansions replace it; expansion and saving read it.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Volatile because onStartCommand() and onDestroy() run on the main thread while
   * onHandleIntent() runs on the worker thread. Each load or save replaces this with a new loader.
   */
  private volatile Playlist.PlaylistLoader playlistStore = null;
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  private volatile boolean cancelled = false;
  
  /**
   * Assigned in onCreate(); every broadcast in this class goes through it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

  /** Loads a playlist synchronously. Do not call from the UI thread.
   * 
   * @param filename The path where to look for the playlist file.
   * @param maxAgeMs The latest age in milliseconds the playlist file can be; 0 disables the check.
   *     Older documents will be discarded.
   * @return The loaded playlist, or null if anything failed.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs) {
    // Stays null on every failure, cancellation and stale path.
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null) return playlist;

    try {
      // Taken before the file is read, so time spent reading does not count toward the file's age.
      long now = System.currentTimeMillis();

      playlistStore.loadPlaylistFromFile(this, filename);
      
      // A cancelled or failed loader returns null without changing the status here.
      if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
        long ageMs = now - playlistStore.lastModified;
        // A negative age (modified time in the future) is also stale. With maxAgeMs 86,400,000 (24
        // h), a file modified 25 h ago has age 90,000,000 and is rejected; maxAgeMs 0 skips the
        // check.
        if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
          updateStatus(STALE);
          return playlist;
        }
              
        playlist = playlistStore.readPlaylist(this);

        updateStatus(FRESH);
  
        // Runs before onHandleIntent() stores the playlist in currentPlaylist and broadcasts.
        AudioService.onPlaylistLoaded(playlist);
      }        
    } catch (FileNotFoundException e) {
      // Must precede the IOException catch: FileNotFoundException is a subclass and would
      // otherwise be reported as ERROR_LOADING.
      updateStatus(NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Creates a local playlist loading intent.
   * 
   * @param context The context creating the intent.
   * @param localPlaylistPath The path to load from.
   * @return The local playlist loading intent.
   */
  static Intent createLoadIntent(Context context, String localPlaylistPath) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio476635_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, localPlaylistPath);
    // An explicit 0 disables the age check; without this extra, onHandleIntent() applies a 24-hour
    // limit.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /** Reads the persisted playlist manager status. */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // UNKNOWN when nothing has been stored yet.
    PlaylistStatus st = UNKNOWN;
    // Must be the same preferences name that updateStatus() writes to.
    SharedPreferences settings =
        context.getSharedPreferences("com.example.a_zaman.Audio476635.PlaylistManager",
            Context.MODE_PRIVATE);
    if (settings != null && settings.contains(STATUS_NAME)) {
      String name = settings.getString(STATUS_NAME, UNKNOWN.name());
      // The stored name must match a PlaylistStatus constant, or valueOf() throws
      // IllegalArgumentException.
      st = PlaylistStatus.valueOf(name);
    }
    return st;
  }

  /** Returns the playlist actions prefix. */
  public static String getActionPrefix() {
    // The action and broadcast constants are built from this; the extra names are not.
    return "com.example.a_zaman.Audio476635.PlaylistManager.";
  }

  /** Sets the current playlist. */
  static void setCurrentPlaylist(Playlist playlist) {
    Audio476635_PlaylistManager.currentPlaylist = playlist;
  }

  /** Saves a playlist to a filename and broadcasts about it. */
  private void savePlaylist(Playlist playlist, String filename) {
    // An empty filename is rejected like null; the error broadcast carries the filename only if it
    // is non-null.
    if (playlist == null || filename == null || "".equals(filename)) {
      updateStatus(ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // While the status is SAVING, onDestroy() leaves the loader alone so the write can finish.
    updateStatus(SAVING);

    // Replaces any loader left from a load, so later cancels target this one.
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore == null) return;

    try {
      playlistStore.savePlaylistToFile(this, filename);
      updateStatus(SAVED);

      Intent broadcastSaved = new Intent();
      broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastSaved.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastSaved);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /** Persists a status for this service between launches.
   * 
   * @param newStatus The new status.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    // Set in memory first so broadcastError() reports the new value. commit() writes
    // synchronously, so readStatus() sees the value once this returns.
    status = newStatus;
    SharedPreferences settings =
        getSharedPreferences("com.example.a_zaman.Audio476635.PlaylistManager",
            Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();
      if (settingsEditor != null) {
        settingsEditor.putString(STATUS_NAME, newStatus.name());
        settingsEditor.commit();
      }
    }
  }

  /** Broadcasts the current status as an error, with the optional filename and playlist id. */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastError = new Intent();
    broadcastError.setAction(BROADCAST_ERROR);
    broadcastError.addCategory(Intent.CATEGORY_DEFAULT);

    // Sends the in-memory status, so callers call updateStatus() before this.
    broadcastError.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastError.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastError);
  }

  // Errors
  /** PlaylistManager has entered an error state. */
  public static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";  
  /** Intent extra for the name of the status sent with broadcasts. */
  public static final String EXTRA_STATUS =
      "com.example.a_zaman.PlaylistManager.extra.STATUS";
  /** Intent extra for the identifier of the playlist. */
  public static final String EXTRA_PLAYLIST_ID =
      "com.example.a_zaman.PlaylistManager.extra.PLAYLIST_ID";
  // Loading a playlist asynchronously:
  /** Called on asynchronous playlist load action. */
  public static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";
  /** Intent extra for the path of the playlist file to load. */
  public static final String EXTRA_FILENAME =
      "com.example.a_zaman.PlaylistManager.extra.FILENAME";

  /** Intent extra for the maximal age in milliseconds of the playlist file; 0 disables the check. */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.example.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** Called when the playlist has been loaded successfully. */
  public static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  /** Called when the playlist has been tried and failed to load. */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  // Expanding a playlist asynchronously
  /** Called on asynchronous playlist expansion action. */
  public static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";
  /** Intent extra for the resource identifier of the string array of files. */
  public static final String EXTRA_FILES_RES_ID =
      "com.example.a_zaman.PlaylistManager.extra.FILES_RES_ID";
  /** Intent extra for the resource identifier of the string array of titles. */
  public static final String EXTRA_TITLES_RES_ID =
      "com.example.a_zaman.PlaylistManager.extra.TITLES_RES_ID";
  /** Intent extra for the resource identifier of the string array of descriptions. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.example.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Intent extra for the resource identifier of the string array of track types. */
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.example.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /** Called when the playlist has been expanded successfully. */
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  // Saving a playlist asynchronously
  /** Called on asynchronous playlist save action. */
  public static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";
  /** Called when the playlist has been saved successfully. */
  public static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  /** Optional parameter for the expand intent: saves the expanded playlist. */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.example.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Canceling
  /** Called to cancel all ongoing actions and stop the service. */
  public static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  // Status set preference name
  private static final String STATUS_NAME = "STATUS";

  /**
   * In-memory copy of the persisted status; UNKNOWN until the first updateStatus().
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Creates an Audio476635_PlaylistManager.
   */
  public Audio476635_PlaylistManager() {
    // Names the worker thread that runs onHandleIntent().
    super("Audio476635_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Needed before any intent is handled, since every broadcast uses it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader running a save (status SAVING) is not cancelled.
    if (status != SAVING && playlistStore != null &&
        (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent workIntent) {
    if (workIntent == null) return;
    String action = workIntent.getAction();

    if (ACTION_LOAD.equals(action)) {
      updateStatus(LOADING);
      String localPlaylistPath = workIntent.getStringExtra(EXTRA_FILENAME);
      // 24 × 3600 × 1000 = 86,400,000 ms, used only when the extra is absent.
      final long MAX_AGE_MS = 24L*3600L*1000L;
      long maxAgeMs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MS);

      // A missing or empty path is an error, not a not-loaded result.
      if (localPlaylistPath != null && !"".equals(localPlaylistPath)) {
        Playlist playlist = loadPlaylist(localPlaylistPath, maxAgeMs);
        // Checked after loading: any recorded cancellation discards even a fully loaded playlist
        // and reports CANCELLED_LOADING.
        if (cancelled == true ||
            (playlistStore != null && playlistStore.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {
          updateStatus(CANCELLED_LOADING);
          broadcastError(localPlaylistPath, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastLoaded = new Intent();
            broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Replaced only on a successful, uncancelled load.
            currentPlaylist = playlist;

            broadcastLoaded.putExtra(EXTRA_FILENAME, localPlaylistPath);
            broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(broadcastLoaded);
          }
        } else {
          Intent broadcastNotLoaded = new Intent();
          broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

          // Carries the reason the load produced: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
          // when the loader itself failed or stopped.
          broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
          broadcastNotLoaded.putExtra(EXTRA_FILENAME, localPlaylistPath);
          broadcastManager.sendBroadcast(broadcastNotLoaded);
        }
      } else {
        updateStatus(ERROR_LOADING);
        broadcastError(localPlaylistPath, null);
      }
        
    } else if (ACTION_EXPAND.equals(action)) {
      updateStatus(EXPANDING);
      
      Playlist playlist = null;
      // No playlist to expand:
      Playlist currentPlaylistCopy = currentPlaylist;
      if (currentPlaylistCopy == null) {
        updateStatus(ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = currentPlaylistCopy.playlistId;
      // Each extra must be a string-array resource id. The default 0 is not one, and
      // getStringArray() throws Resources.NotFoundException.
      int filesResource = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResource = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResource = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResource = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      
      String filename = workIntent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
      boolean saveExpandedPlaylist =
          !"".equals(filename) && workIntent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false);
      
      if (cancelled == true) {
        updateStatus(CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistCopy.playlistId);
        return;
      } else if (currentPlaylistCopy != null) {
        Resources res = getResources();
        if (res != null) {
          playlistExpander =
              new Playlist.PlaylistExpander(currentPlaylistCopy.playlistId,
                  currentPlaylistCopy.name);
          
          if (playlistExpander != null) {
            playlistExpander.ownerClassName = currentPlaylistCopy.ownerClassName;
            String[] files = res.getStringArray(filesResource);
            String[] titles = res.getStringArray(titlesResource);
            String[] descriptions = res.getStringArray(descriptionsResource);
            String[] trackTypes = res.getStringArray(trackTypesResource);

            // Id and name come through the constructor; the rest of the metadata is copied here.
            playlistExpander.description = currentPlaylistCopy.description;
            playlistExpander.imageUrl = currentPlaylistCopy.imageUrl;
            playlistExpander.author = currentPlaylistCopy.author;
            playlistExpander.link = currentPlaylistCopy.link;
            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after expansion so a cancel during expand() discards its result.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        updateStatus(CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null) {
        updateStatus(EXPANDED);

        // Receives the expanded playlist, before currentPlaylist is replaced.
        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null) {
          Intent broadcastExpanded = new Intent();
          broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
          
          // From here on, ACTION_SAVE and the save below use the expanded playlist.
          currentPlaylist = playlist;
          broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
          broadcastManager.sendBroadcast(broadcastExpanded);
        }
        if (saveExpandedPlaylist) {
          // Runs after EXPANDED is broadcast; the status then moves on to SAVING and SAVED or
          // ERROR_SAVING.
          savePlaylist(playlist, filename);
        }
      } else {
        updateStatus(ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      updateStatus(SAVING);
      // Uses whatever playlist is current when this intent is handled; null leads to ERROR_SAVING.
      String filename = workIntent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
      
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here on the main thread because onHandleIntent() processes intents one at a time. A
    // cancel queued there would run only after the work it should stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Ends the service; onDestroy() then cancels any loader or expander still pending or
      // running.
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent() ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /** Returns the currently loaded and/or expanded playlist. */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /** Indicates whether the playlist is currently being expanded. */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status, so it reflects the last status written rather than a live
    // thread.
    return readStatus(context) == EXPANDING;
  }

  /** Indicates whether the playlist is currently being loaded or expanded. */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus st = readStatus(context);
    return (st == LOADING || st == EXPANDING);
  }

  /** Indicates whether the playlist is currently being saved or expanded. */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus st = readStatus(context);
    return (st == SAVING || st == EXPANDING);
  }
}
