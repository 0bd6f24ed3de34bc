/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist from a file, expanding the current playlist with tracks taken from string-array
 * resources, or saving it to a file. Each step records a PlaylistStatus both in the volatile field
 * and in private SharedPreferences, so other components can poll it through the static readStatus
 * helpers. Outcomes go out as local broadcasts carrying the filename, the playlist id or the
 * status name. A loaded or expanded playlist is kept in the static currentPlaylist, which expand
 * and save then read. Cancel requests are caught in onStartCommand on the main thread.
 */
package com.prideno.a_zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio474313_PlaylistManager extends IntentService {
	/**
	 * Action strings name the requested work, broadcast strings name the outcomes, and EXTRA keys
	 * carry arguments and results. The EXTRA keys use a prefix without the Audio474313 segment, so
	 * they do not start with getPrefix(). PREFERENCES names the preferences file and KEY_STATUS
	 * the entry holding the status name.
	 */
	public static final String ACTION_LOAD = 
		"com.prideno.a_zaman.Audio474313.PlaylistManager.action.LOAD",
		ACTION_EXPAND = 
			"com.prideno.a_zaman.Audio474313.PlaylistManager.action.EXPAND",
		ACTION_SAVE = 
			"com.prideno.a_zaman.Audio474313.PlaylistManager.action.SAVE",
		ACTION_CANCEL = 
			"com.prideno.a_zaman.Audio474313.PlaylistManager.action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = 
			"com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = 
			"com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED =
			"com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = 
			"com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.ERROR",
		
	    EXTRA_FILENAME = 
			"com.prideno.a_zaman.PlaylistManager.extra.FILENAME",
	    EXTRA_FILES_RES_ID = 
	    	"com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID",
	    EXTRA_TITLES_RES_ID = 
	    	"com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID",
	    EXTRA_DESCRIPTIONS_RES_ID =
	    	"com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    EXTRA_TRACK_TYPES_RES_ID =
	    	"com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    EXTRA_STATUS = 
	    	"com.prideno.a_zaman.PlaylistManager.extra.STATUS",
	    EXTRA_PLAYLIST_ID =
	    	"com.prideno.a_zaman.PlaylistManager.extra.PLAYLIST_ID",
	    EXTRA_MAX_AGE_MILLISECS = 
	    	"com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    EXTRA_SAVE_AFTER_EXPANDING =
	    	"com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	    PREFERENCES =
	    	"com.prideno.a_zaman.Audio474313.PlaylistManager",
	    KEY_STATUS = "STATUS";
	     
	/**
	 * Any maxAge of zero or less turns off the staleness check in loadPlaylist, so a load given
	 * this value is never reported STALE.
	 */
	public static final long NO_MAX_AGE = 0;
	
	/**
	 * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE both start from it, so a LOAD
	 * or EXPAND must have set it first.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the loader from the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set by a CANCEL intent and never cleared on this instance, so any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio474313_PlaylistManager() {
		super("Audio474313_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.prideno.a_zaman.Audio474313.PlaylistManager.";
	}
	
	/**
	 * Passes NO_MAX_AGE, so a file is accepted however old it is. Without that extra,
	 * onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		final Intent intent = new Intent(
				Audio474313_PlaylistManager.ACTION_LOAD, 
				null, 
				context, 
				Audio474313_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				NO_MAX_AGE);
		return intent;
	}
	
	/**
	 * Falls back to UNKNOWN when the preferences or the key are absent. It works from any context,
	 * not only this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(
						KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A FileNotFoundException from the load becomes NOT_FOUND and any other IOException becomes
	 * ERROR_LOADING; in both cases null is returned.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the file is read, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();// Milliseconds
				loader.loadPlaylistFromFile(this, filename);
				// A cancelled or failed loader leaves status at LOADING and returns null, and
				// onHandleIntent then reports the cancellation or sends PLAYLIST_NOT_LOADED.
				if (!loader.isCancelled()
						&& !loader.isFailed()) {
					// Example: now = 1,000,000 and lastModified = 900,000 give an age of 100,000,
					// which is fresh under a limit of 86,400,000. A negative age, meaning a save
					// time after now, counts as stale whenever a limit applies.
					final long age = now - loader.lastModified;
					// A stale file is not read, so null is returned and the caller broadcasts
					// PLAYLIST_NOT_LOADED with STALE.
					if ((maxAgeMillis > 0)
							&& ((age < 0) || (age > maxAgeMillis))) {
						// Saved playlist is stale
						status = PlaylistStatus.STALE;
						setStatus(status);
					} else {
						playlist = loader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) 
			== PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end as
	 * ERROR_SAVING with an error broadcast carrying the filename. Only a completed write sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	if ((playlist != null)
    			&& (filename != null) 
    			&& (!"".equals(filename))) {
    		status = PlaylistStatus.SAVING;
    		setStatus(status);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.savePlaylistToFile(this, filename);
        			status = PlaylistStatus.SAVED;
        			setStatus(status);
        			saved = true;
    	    		final Intent broadcastIntent = new Intent();
    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		broadcastIntent.putExtra(
    	    				EXTRA_FILENAME, 
    	    				filename);
    	    		broadcastManager.sendBroadcast(
    	    				broadcastIntent);
    			} catch (IOException ioe) {
    				ioe.printStackTrace();
    			}
    		}
    	}
    	if (!saved) {
    		status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
    		broadcastError(filename, null);
    	}
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name comes from the field, so callers set the failure status first and then call
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(
					EXTRA_FILENAME, 
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					EXTRA_PLAYLIST_ID, 
					playlistId);
		}
		broadcastManager.sendBroadcast(
				intent);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, and every broadcast goes through it, so results
		// stay within the app.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is saving is left to finish. A pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel saving
		if (status != PlaylistStatus.SAVING) {
			// Only a loader still pending or running is marked cancelled. During SAVING the loader
			// is left alone so the file write can finish.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled even while saving, since only the loader is spared.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, whereas
		// onHandleIntent would see CANCEL only after the current work ends. The CANCEL intent is
		// still passed to super and queued, and onHandleIntent ignores it.
		if ((intent != null) 
				&& ACTION_CANCEL.equals(
						intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which again cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, 
				flags,
				startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				status = PlaylistStatus.LOADING;
				setStatus(status);
				final String 
					filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				Playlist playlist = null;
    			if ((filename == null) || ("".equals(filename))) {
    				status = PlaylistStatus.ERROR_LOADING;
	        		setStatus(status);
	        		broadcastError(filename, null);
    			} else {
    				playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation is checked first, so a playlist read before the cancel is
	            	// dropped and currentPlaylist keeps its old value.
	            	if (cancelled
	            			|| ((loader != null) && loader.isCancelled())
	            			|| ((expander != null) && expander.isCancelled())) {
	            		status = PlaylistStatus.CANCELLED_LOADING;
	            		setStatus(status);
	            		broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		if (playlist != null) {
		            		final Intent broadcastIntent = new Intent();
		            		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Stored before the broadcast, so receivers calling getCurrentPlaylist
		            		// already see the new playlist.
		            		currentPlaylist = playlist;
		            		broadcastIntent.putExtra(
		            				EXTRA_FILENAME, 
		            				filename);
		            		broadcastIntent.putExtra(
		            				EXTRA_PLAYLIST_ID, 
		            				playlist.playlistId);
		            		broadcastManager.sendBroadcast(
		            				broadcastIntent);
	            		}
	            	} else {
		        		// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
		        		// ERROR_LOADING, or LOADING after a failed loader.
		        		final Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcastIntent.putExtra(
		        				EXTRA_STATUS, 
		        				status.name());
		        		broadcastIntent.putExtra(
		        				EXTRA_FILENAME, 
		        				filename);
		        		broadcastManager.sendBroadcast(
		        				broadcastIntent);
	            	}
    			}
        	} else if (ACTION_EXPAND.equals(action)) {
        		status = PlaylistStatus.EXPANDING;
        		setStatus(status);
            	boolean save = false;
        		// A snapshot of the static playlist. The expander copies its id, name, owner and
        		// descriptive fields, then adds the resource tracks.
        		final Playlist oldPlaylist = currentPlaylist;
        		Playlist expandedPlaylist = null;
	            if (oldPlaylist != null) {
	            	final String oldPlaylistId = oldPlaylist.playlistId;
	            	// Each missing resource id defaults to 0.
	            	final int 
	        		filesRes = intent.getIntExtra(
	        				EXTRA_FILES_RES_ID, 
	        				0),
	           		titlesRes = intent.getIntExtra(
	           				EXTRA_TITLES_RES_ID, 
	           				0),
	                descriptionsRes = intent.getIntExtra(
	                		EXTRA_DESCRIPTIONS_RES_ID, 
	                		0),
	                trackTypesRes = intent.getIntExtra(
	                		EXTRA_TRACK_TYPES_RES_ID, 
	                		0);
	                final String filename = intent.getStringExtra(
	                		EXTRA_FILENAME);
	            	// A null filename also passes this test, leaving save to the extra alone;
	            	// savePlaylist then reports ERROR_SAVING for a null filename.
	            	if (!"".equals(filename)) {
	            		save = intent.getBooleanExtra(
	            				EXTRA_SAVE_AFTER_EXPANDING, 
	            				false);
	            	}
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, oldPlaylist.playlistId);
						// Returning here skips expansion and saving, so currentPlaylist is
						// unchanged.
						return;
	    			} else if (oldPlaylist != null) {
	    				final Resources resources = getResources();
		            	if (resources != null) {
		    				expander = new Playlist.PlaylistExpander(
				            		oldPlaylist.playlistId,
				            		oldPlaylist.name);
		    				if (expander != null) {
		    					expander.ownerClassName = oldPlaylist.ownerClassName;
		    					final String[] 
		        				files = resources.getStringArray(
		        						filesRes),
		                       titles = resources.getStringArray(
		                       		titlesRes),
		                       descriptions = resources.getStringArray(
		                    		   descriptionsRes),
		                       trackTypes = resources.getStringArray(
		                    		   trackTypesRes);
		        		expander.description = oldPlaylist.description;
		        		expander.imageUrl = oldPlaylist.imageUrl;
		        		expander.author = oldPlaylist.author;
		        		expander.link = oldPlaylist.link;
		    					// The four arrays are passed in the order files, titles,
		    					// descriptions, track types, and build produces the new Playlist.
		    					expandedPlaylist = expander.expand(
		        				files,
			                    titles,
			                    descriptions,
			                    trackTypes).build();
		    				}
		            	}
	    			}
	    			// A cancel that arrived during expansion is detected here, and any built
	    			// playlist is dropped without replacing currentPlaylist.
	    			if ((expander != null) && expander.isCancelled()) {
	            		status = PlaylistStatus.CANCELLED_EXPANDING;
	            		setStatus(status);
	            		broadcastError(null, oldPlaylistId);
	    			} else {
	    				if (expandedPlaylist != null) {
	    					status = PlaylistStatus.EXPANDED;
	    				    setStatus(status);
	    					// Notified with the expanded playlist, before currentPlaylist is replaced.
	    					AudioService.onPlaylistExpanded(expandedPlaylist);
	    					if (expandedPlaylist != null) {
	    						final Intent broadcastIntent = new Intent();
	    	            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            		// Replaced before the broadcast, so receivers read the expanded
	    	            		// playlist through getCurrentPlaylist.
	    	            		currentPlaylist = expandedPlaylist;
	    	            		broadcastIntent.putExtra(
	    	            				EXTRA_PLAYLIST_ID, 
	    	            				expandedPlaylist.playlistId);
	    	            		broadcastManager.sendBroadcast(
	    	            				broadcastIntent);
	    					}
	    					// The save runs only after EXPANDED is broadcast, and it moves the
	    					// status on to SAVING and then SAVED or ERROR_SAVING.
	    					if (save) {
	    						savePlaylist(
	    								expandedPlaylist,
	        							filename);
	    					}
	    				} else {
	    					status = PlaylistStatus.ERROR_EXPANDING;
	        				setStatus(status);
	        				broadcastError(null, oldPlaylistId);
	    				}
	    			}
	    		} else {
    				// With no current playlist there is nothing to expand, so the error carries
    				// neither a filename nor an id.
    				status = PlaylistStatus.ERROR_EXPANDING;
    				setStatus(status);
        			broadcastError(null, null);
	    	    }
        	} else if (ACTION_SAVE.equals(action)) {
        		// Saves whatever currentPlaylist holds. If nothing has been loaded or expanded it
        		// is null, and savePlaylist reports ERROR_SAVING.
        		status = PlaylistStatus.SAVING;
        		setStatus(status);
        		savePlaylist(
        				currentPlaylist,
    					intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// Cancellation is handled in onStartCommand.
        	}
        }
	}

}
