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
 * This class manages playlists as a service on another thread. Playlists
 * are loaded and saved via the loader helper class. Partial playlists may
 * also be "expanded" into full playlists via the expander helper class.
 */
public class Audio474544_PlaylistManager extends IntentService {
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader object. The class needs a reference because it may need to 
	 * interrupt the load operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander object. The class needs a reference because it may need to 
	 * interrupt the expand operation.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile. Once true it stays true for this instance, so every LOAD or
	 * EXPAND still queued reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by the worker thread and read in onDestroy on the main thread. It mirrors the value
	 * setStatus persists to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio474544_PlaylistManager() {
        super("Audio474544_PlaylistManager");
    }
	
	/**
	 * Creates an intent for loading a playlist from a file.
	 * @param context The context
	 * @param filename Filename to load from
	 * @return An LOAD intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action and extra keys must match exactly the strings onHandleIntent compares and
		// reads.
		Intent intent = new Intent("com.prideno.a_zaman.Audio474544.PlaylistManager.action.LOAD", null, context,
				Audio474544_PlaylistManager.class);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the freshness check
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a filename.
	 * @param filename Filename to load from
	 * @param maxAge The maximum age of the loaded playlist. If 0, the playlist 
	 * will not be checked for "freshness"
	 * @return The loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Load playlist
	        long currentTime = System.currentTimeMillis();
	        // The time is sampled before loading, so the age is measured from the start of the
	        // load.
	        loader.loadPlaylistFromFile(this, filename);
	        // Returns without changing status; onHandleIntent then decides between cancellation
	        // and not-loaded.
	        if (loader.isCancelled() || loader.isFailed()) {
	        	return null;
	        }
	        
	        // Check the age of the playlist
	        long age = currentTime - loader.lastModified;
	        // With maxAge of one day (86,400,000 ms), a playlist stamped 25 hours earlier
	        // (90,000,000 ms) is STALE. A timestamp in the future gives a negative age, which is
	        // also STALE.
	        if ((maxAge > 0) && (age < 0 || age > maxAge)) {
	        	setStatus(PlaylistStatus.STALE);
	        	return null;
	        }
	        
	        // Create the playlist
	        playlist = loader.readPlaylist(this);
	        setStatus(PlaylistStatus.FRESH);
	        // Notify the audio service of the loaded playlist
	        AudioService.onPlaylistLoaded(playlist);
	        return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Reads the playlist status from preferences.
	 * @param caller The context to read the preferences from
	 * @return The stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		// Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus
		// name makes valueOf throw.
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
    	// The file and key must match setStatus. Being static, these checks work from any context
    	// without a service instance.
    	SharedPreferences settings = 
    			caller.getSharedPreferences("com.prideno.a_zaman.Audio474544.PlaylistManager", 
						Context.MODE_PRIVATE);
    	if (settings != null) {
	        if (settings.contains("STATUS")) {
	        	loadStatus = PlaylistStatus.valueOf(settings.getString(
	        			"STATUS", 
	        			PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
		return loadStatus;
	}
	
	/**
	 * Returns the action prefix string of this class.
	 * @return The action prefix
	 */
	public static String getActionPrefix() {
		return "com.prideno.a_zaman.Audio474544.PlaylistManager.";
	}
	
	/**
	 * EXPAND and SAVE operate on whatever playlist is stored here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to file.
	 * @param playlist The playlist to save
	 * @param filename Filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename leaves the disk untouched and reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is persisted first, so isSavingOrExpanding is true during the write and onDestroy
		// leaves the loader running.
		setStatus(PlaylistStatus.SAVING);

    	// Save the playlist to the requested file
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
        	return;
        }
        try {
        	loader.savePlaylistToFile(this, filename);
        	setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(savedIntent);
			return;
        } catch (IOException e) {
        	e.printStackTrace();
        }
		// Reached only when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the playlist status and persists it.
	 * @param playlistStatus The new status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// Memory is updated first. Then commit() writes synchronously, so the persisted value is
		// current before any broadcast that follows.
		status = playlistStatus;

		// Save the planned status
    	SharedPreferences settings = getSharedPreferences(
						"com.prideno.a_zaman.Audio474544.PlaylistManager", 
						Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
	    		editor.putString("STATUS", 
	    				playlistStatus.name());
	    		editor.commit();
    		}
    	}
	}
	
	/**
	 * Broadcasts an error notification.
	 * @param filename The filename, or null
	 * @param playlistKey The playlist id, or null
	 */
	private void broadcastError(String filename, String playlistKey) {
		// Broadcast error
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before this method.
		errorIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			errorIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistKey != null) {
			errorIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.PLAYLIST_ID", 
					playlistKey);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Gets the current playlist.
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Queries the planned status.
	 * @param caller The context to read the status from
	 * @return Whether the status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper caller) {
		PlaylistStatus loadStatus = readStatus(caller);
		return (loadStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Queries the planned status.
	 * @param caller The context to read the status from
	 * @return Whether the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus loadStatus = readStatus(caller);
		return (loadStatus == PlaylistStatus.LOADING ||
				loadStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Queries the planned status.
	 * @param caller The context to read the status from
	 * @return Whether the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus loadStatus = readStatus(caller);
		return (loadStatus == PlaylistStatus.SAVING ||
				loadStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled. Every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not stopped, so destroying the service does not interrupt
		// the write.
		if (status != PlaylistStatus.SAVING) {
			// Try to gracefully stop loading
		    if (loader != null && (loader.isPending() || 
		    		loader.isRunning())) {
		       loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		    }
		}
	    if (expander != null && (expander.isPending() || 
	    		expander.isRunning())) {
	    	expander.cancel();
	    }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.prideno.a_zaman.Audio474544.PlaylistManager.action.LOAD".equals(action)) {
				// Playlist loading
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME");
				// The one-day default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(
						"com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						1000 * 60 * 60 * 24); // Default expiry one day
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
			        // Cancellation wins over any result, so an interrupted load reports
			        // CANCELLED_LOADING. The expander checked here may be left over from an
			        // earlier EXPAND.
			        if (cancelled || 
			        		(loader != null && loader.isCancelled()) ||
			        		(expander != null && expander.isCancelled())) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			        	return;
			        } else if (playlist != null) {
						if (playlist != null) {
							// Broadcast load success
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", 
									filename);
							loadedIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.playlistId);
							broadcaster.sendBroadcast(loadedIntent);
						}
				        return;
			        } else {
						// Broadcast load error
						Intent errorIntent = new Intent();
						// The status carried here was set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader failed without an exception.
						errorIntent.setAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.STATUS", 
								status.name());
						errorIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", 
								filename);
						broadcaster.sendBroadcast(errorIntent);
						return;
			        }
				} else {
					// No filename passed
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.prideno.a_zaman.Audio474544.PlaylistManager.action.EXPAND".equals(action)) {
				// Playlist expanding
				setStatus(PlaylistStatus.EXPANDING);
				String playlistKey = null;
				// Copied to a local, so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistKey = expandingPlaylist.playlistId;
				// All four IDs are needed. A missing one defaults to 0, and getStringArray throws
				// Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(
						"com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID", 
						0);
				int titlesResId = intent.getIntExtra(
						"com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID", 
						0);
				int descriptionsResId = intent.getIntExtra(
						"com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
						0);
				int trackTypesResId = intent.getIntExtra(
						"com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
						0);
				String filename = 
						intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(
						"com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
						false);
				
				// Expand the playlist
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.playlistId);
					return;
				} else if (expandingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								expandingPlaylist.playlistId,
								expandingPlaylist.name);
						if (expander != null) {
							expander.ownerClassName = expandingPlaylist.ownerClassName;
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The partial playlist's metadata is copied so the expanded playlist
							// keeps it.
							expander.description = expandingPlaylist.description;
							expander.category = expandingPlaylist.category;
							expander.imageUrl = expandingPlaylist.imageUrl;
							expander.link = expandingPlaylist.link;
							playlist = expander.expand(files, titles, descriptions, 
									trackTypes).build();
						}
					}
				}
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistKey);
					return;
	        	} else if (playlist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service of the expanded playlist
			        AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast expand success
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.playlistId);
						broadcaster.sendBroadcast(expandedIntent);
					}
					// The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
					// broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistKey);
					return;
				}
			} else if ("com.prideno.a_zaman.Audio474544.PlaylistManager.action.SAVE".equals(action)) {
				// Playlist saving to file
				setStatus(PlaylistStatus.SAVING);
				final String filename = 
						intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.prideno.a_zaman.Audio474544.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so CANCEL reaches a job
    	// already running through the loader and expander. stopSelf ends the service, and intents
    	// still queued are not handled.
    	if (intent != null && 
    			"com.prideno.a_zaman.Audio474544.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
		    if (loader != null) {
		       loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		    }
		    if (expander != null) {
		    	expander.cancel();
		    }
    		stopSelf();
    	}
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }	
	
}
