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
 * Each intent runs in turn on the IntentService worker thread. Every status change is also written
 * to shared preferences, so readStatus works from other components even after the service has
 * stopped.
 */
public class Audio476639_PlaylistManager extends IntentService {
	/** The intent action used to load the playlist descriptor */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** The intent action used to expand the loaded playlist */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** The intent action used to save the loaded playlist */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** The intent action used to cancel the current playlist operation */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/** The intent extra that provides the filename of the playlist descriptor */
	static final String EXTRA_FILENAME = "com.example_dev.a_zaman.PlaylistManager.extra.FILENAME";
	/** The intent extra that provides the playlist status, as a string representation
	 * of a {@code PlaylistStatus} enumeration value */
	static final String EXTRA_STATUS = "com.example_dev.a_zaman.PlaylistManager.extra.STATUS";
	/** The intent extra that provides the ID of the playlist */
	static final String EXTRA_PLAYLIST_ID = "com.example_dev.a_zaman.PlaylistManager.extra.PLAYLIST_ID";
	/** The intent extra that provides the resource ID of the audio files array used to expand the playlist */
	static final String EXTRA_FILES_RES_ID = "com.example_dev.a_zaman.PlaylistManager.extra.FILES_RES_ID";
	/** The intent extra that provides the resource ID of the audio track titles array used to expand the playlist */
	static final String EXTRA_TITLES_RES_ID = "com.example_dev.a_zaman.PlaylistManager.extra.TITLES_RES_ID";
	/** The intent extra that provides the resource ID of the audio track descriptions array used to expand the playlist */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example_dev.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The intent extra that provides the resource ID of the audio track types array used to expand the playlist */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example_dev.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** The intent extra that specifies the maximum age of the playlist file, in milliseconds; if not present, defaults to 1 day;
	 * use value 0 or less for unlimited age */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example_dev.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Boolean extra. It is ignored when EXTRA_FILENAME is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example_dev.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The intent action used to broadcast when the playlist was loaded */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** The intent action used to broadcast when the playlist was saved */
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** The intent action used to broadcast when the playlist was expanded */
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** The intent action used to broadcast when the playlist was not loaded */
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** The intent action used to broadcast an error condition */
	static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Holds the single key "STATUS", whose value is the name() of the last status written by
	 * updateStatus.
	 */
	static final String PREFERENCE_FILE = "com.example_dev.a_zaman.Audio476639.PlaylistManager";
	
	/**
	 * Static, so the loaded playlist outlives each service instance and can be read or replaced
	 * through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread writes this field while onStartCommand and onDestroy read
	 * it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader storage;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by onStartCommand. It is never reset on this instance; only a new
	 * service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an intent suitable to be sent to the playlist manager to
	 * launch a playlist loading request
	 * @param c The context used to address the playlist manager
	 * @param filename The playlist file name
	 * @return The load request intent
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio476639_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means the file never counts as stale, overriding the one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public Audio476639_PlaylistManager() {
		super("Audio476639_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.example_dev.a_zaman.Audio476639.PlaylistManager" + ".";
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last status written, not whether this
	 * service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the current playlist manager status
	 * @param cw The current context
	 * @return Returns the status of the playlist manager, or PlaylistStatus.UNKNOWN if it cannot be determined
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN when no status has ever been written. valueOf throws IllegalArgumentException
		// for text that is not a constant name; updateStatus only stores name() values.
		PlaylistStatus plmStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				plmStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return plmStatus;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtain a reference to the broadcast manager to transmit broadcast messages
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file write can finish, while a load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning())
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set before the extras are read, so isLoadingOrExpanding reports true for the
				// whole request.
				updateStatus(PlaylistStatus.LOADING);
				
				// Extract the playlist filename from the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Extract the max allowable age of the playlist file, in milliseconds; if absent, defaults to 24 hours
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist descriptor
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					
					// Cancelled, or cancellation in progress?
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Any cancellation wins over a successful load: the loaded playlist is
						// discarded and loadedPlaylist is not replaced.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							// Reply
							Intent msg = new Intent();
			           		msg.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			           		msg.addCategory(Intent.CATEGORY_DEFAULT);
			           		// loadedPlaylist is replaced only on a load that was not cancelled.
			           		loadedPlaylist = pl;
			           		// The file name associated with the new playlist
			           		msg.putExtra(EXTRA_FILENAME, filename);
			           		// The new playlist ID
			           		msg.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId); 
			           		broadcastManager.sendBroadcast(msg);
						}
					} else {
						// Reply
						Intent msg = new Intent();
		           		msg.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		           		msg.addCategory(Intent.CATEGORY_DEFAULT);
		           		// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
		           		// receivers why nothing was loaded.
		           		msg.putExtra(EXTRA_STATUS, status.name());
		           		// The file name associated with the playlist
		           		msg.putExtra(EXTRA_FILENAME, filename);
		           		broadcastManager.sendBroadcast(msg);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// The static is read once, so a concurrent setLoadedPlaylist cannot change the
				// base part-way through the expansion.
				Playlist base = loadedPlaylist;
				Playlist expanded = null;
				if (base != null) {
					final String baseId = base.playlistId;
					
					// Read in parameters
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes through, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Cancelled, or cancellation in progress?
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.playlistId);
						return;
					} else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							// Create an expander to perform the expansion
							expander = new Playlist.PlaylistExpander(base.playlistId, base.name);
							if (expander != null) {
								expander.ownerClassName = base.ownerClassName;
								// Obtain the expanded table
								String[] expFiles = res.getStringArray(filesResId);
								String[] expTitles = res.getStringArray(titlesResId);
								String[] expDescrs = res.getStringArray(descrsResId);
								String[] expTypes = res.getStringArray(typesResId);

								// Copy all base tracks into the expander
								expander.files = base.files;
								expander.descriptions = base.descriptions;
								expander.titles = base.titles;
								expander.trackTypes = base.trackTypes;
								
								// Expand track info data from the expanded track info table data and build the expanded playlist object
								expanded = expander.expand(expFiles, expTitles, expDescrs, expTypes).build();
							}
						}
					}
					
					// Check for cancellation
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
						return;
					}
					
					if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// Send the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expanded);
						
						// Broadcast the playlist expanded event
						if (expanded != null) {
							// Reply
							Intent msg = new Intent();
			           		msg.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			           		msg.addCategory(Intent.CATEGORY_DEFAULT);
			           		// Save the loaded playlist object ready to be saved
			           		loadedPlaylist = expanded;
			           		// The new playlist ID
			           		msg.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId); 
			           		broadcastManager.sendBroadcast(msg);
						}
						
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the final status becomes SAVED
							// or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				// Extract the file name
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Save the last loaded playlist
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Because this operation is run in a separate thread, the cancellation will occur in onStartCommand();
				// not here
			}
		}
	}

	/** Handles cancellation of the current operation. This method typically runs in the UI thread, where onHandleIntent is running in
	 * a separate thread
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancellation reaches a
		// worker that is busy with an earlier intent. super.onStartCommand still queues the cancel
		// intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set the cancellation flag
			cancelled = true;
    		if (storage != null) {
    			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}

    		if (expander != null) {
    			expander.cancel();
    		}
    		
    		// Stop processing the intent queue as soon as we are done
            stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist file if the file exists and if it's not older than the given maximum age. If the file does not exist, its age
	 * exceeds the maximum age, or loading was cancelled, the function returns NULL
	 * @param filename The playlist file name
	 * @param maxAgeMs The maximum age of the media, in milliseconds; if unlimited (playlist file never expires), 0 or less
	 * @return Returns a new instance of the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		// Create a new loader
		storage = new Playlist.PlaylistLoader();
		if (storage == null) return null;
		
		try {
			// Read the playlist file from storage
			long timeNow = System.currentTimeMillis();
			storage.loadPlaylistFromFile(this, filename);
			
			// Cancelled, or failed?
			if (storage.isCancelled() || storage.isFailed()) {
				return null;
			}
			
			// Determine the age and check for maximum age limit
			long deltaMs = timeNow - storage.lastModified;
			// Example: maxAgeMs 86400000 with a file modified 2 h earlier gives deltaMs 7200000,
			// so the file is loaded. A negative deltaMs (modification time in the future) counts
			// as stale unless maxAgeMs <= 0.
			if (maxAgeMs <= 0 || (deltaMs >= 0 && deltaMs <= maxAgeMs)) {
				Playlist pl = storage.readPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
				return pl;
			} else {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
		}
		catch (FileNotFoundException fnf) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	/**
	 * Saves a playlist to a file
	 * @param pl The playlist to save
	 * @param filename The filename of the file to create
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
		// below.
		if (pl != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			
			storage = new Playlist.PlaylistLoader(pl);
			if (storage == null) return;

			try {
				// Save the playlist to a new data file
				storage.savePlaylistToFile(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
				// Reply
				Intent msg = new Intent();
           		msg.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
           		msg.addCategory(Intent.CATEGORY_DEFAULT);
           		// The file name associated with the saved playlist
           		msg.putExtra(EXTRA_FILENAME, filename);
           		broadcastManager.sendBroadcast(msg);
				// The return skips the error reporting that follows the if block.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field supplies the EXTRA_STATUS values in broadcasts, and the preference serves
	 * readStatus callers.
	 */
	private void updateStatus(PlaylistStatus updatedStatus) {
		status = updatedStatus;
		SharedPreferences sf = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (sf != null) {
			SharedPreferences.Editor ed = sf.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit() writes the change synchronously to disk
				ed.commit();
			}
		}
	}

	/**
	 * Always carries the current status name. The filename and playlist ID are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
   		msg.setAction(ACTION_BROADCAST_ERROR);
   		msg.addCategory(Intent.CATEGORY_DEFAULT);
   		msg.putExtra(EXTRA_STATUS, status.name());
   		if (filename != null)
   			msg.putExtra(EXTRA_FILENAME, filename);
   		if (playlistId != null)
   			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   		broadcastManager.sendBroadcast(msg);
	}
}
