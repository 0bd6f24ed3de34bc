/*
 * Runs playlist jobs on an IntentService worker thread. A load reads a saved playlist file and can
 * reject it by age, an expand builds a larger playlist from the current one and four string-array
 * resources, and a save writes the current playlist to a file. Each outcome is stored as a
 * PlaylistStatus name in a private preference and announced by a local broadcast, so other
 * components can poll the static status helpers or listen for results. The static currentPlaylist
 * passes playlists between jobs. Cancel requests skip the worker queue through onStartCommand and
 * set volatile fields that the worker checks.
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
 * Loads, auto-expands and saves playlists on the IntentService worker thread.
 * 
 * Results are reported with local broadcasts, and the status of the last run
 * is kept in a preference so the Audio activity can find out if this service
 * is busy or an error occurred.
 * 
 * Broadcasts this service makes:
 * 	 action: "Audio476652.PlaylistManager.broadcast.PLAYLIST_LOADED"
 *   action: "Audio476652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
 *   action: "Audio476652.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
 * 	 action: "Audio476652.PlaylistManager.broadcast.PLAYLIST_SAVED"
 *   action: "Audio476652.PlaylistManager.broadcast.ERROR"
 */
public class Audio476652_PlaylistManager extends IntentService {
	// static
	public static final String ACTION_LOAD = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.action.CANCEL";	
	
	/**
	 * Besides naming the preference file, this string begins every ACTION_ and BROADCAST_
	 * constant, which getActionPrefix relies on.
	 */
	public static final String PREFS_NAME = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager";
		
	/**
	 * setStatus stores PlaylistStatus.name() under this key and getStatus reads it back with
	 * valueOf, so only enum names may be written here.
	 */
	public static final String KEY_LAST_RUN_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.alex_morgan.a_zaman.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.alex_morgan.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.alex_morgan.a_zaman.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.alex_morgan.a_zaman.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.alex_morgan.a_zaman.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.alex_morgan.a_zaman.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alex_morgan.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alex_morgan.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alex_morgan.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_LOADED = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.alex_morgan.a_zaman.Audio476652.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by all instances and callers in the process. Successful loads and expands replace it,
	 * and expands and saves read it, so an expand or save with nothing loaded or set ends in an
	 * error status.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. It is only ever
	 * set to true, so after one cancel every later load or expand in this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled; 					// Stop loading or auto-expanding a playlist
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These hold the running job so that onStartCommand and onDestroy, on the main thread, can
	 * cancel it partway through.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Send broadcasts to Audio (or other broadcast receivers)
	private LocalBroadcastManager broadcastManager;	

	// Service constructor
	public Audio476652_PlaylistManager() {
		super("Audio476652_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted. An
	 * intent without this extra gets the default read in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio476652_PlaylistManager.ACTION_LOAD, null,
				context, Audio476652_PlaylistManager.class);
		intent.putExtra(Audio476652_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio476652_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, finds a stale or missing file, or throws.
	 * Only the stale, missing and I/O-error paths set their own status; the others leave the
	 * status the caller set. On success AudioService is told of the playlist before it is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader == null) { return null; }

		try {
			long startTime = System.currentTimeMillis();

			this.playlistLoader.loadPlaylistFromFile(this, filename);

			if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) { return null; }

			// Reject the saved playlist if it is older than maxAge
			if (maxAge > 0) {
				// startTime is taken before the read. For example, with maxAge 1000, startTime
				// 5000 and lastModified 3500 the age is 1500, which is above 1000, so the file is
				// STALE. A lastModified later than startTime gives a negative age and is rejected
				// as well.
				long age = startTime - this.playlistLoader.lastModified;
				if (age < 0 || age > maxAge) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			newPlaylist = this.playlistLoader.readPlaylist(this);

			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(newPlaylist);

			return newPlaylist;
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);			
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the persisted status, not the instance field, so any component with a context can
	 * check progress. With no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio476652_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio476652_PlaylistManager.KEY_LAST_RUN_STATUS)) {
			status =PlaylistStatus.valueOf(prefs.getString(Audio476652_PlaylistManager.KEY_LAST_RUN_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the leading part shared by the ACTION_ and BROADCAST_ strings, which can be used to
	 * tell whether an action belongs to this service.
	 */
	public static String getActionPrefix() {
		return Audio476652_PlaylistManager.PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio476652_PlaylistManager.currentPlaylist = newPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
	 * throws IOException, the status becomes ERROR_SAVING and an error broadcast carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so cancel requests can reach it; onDestroy leaves it alone
			// while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) { return; }
			try {
				this.playlistLoader.savePlaylistToFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(Audio476652_PlaylistManager.BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio476652_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}

	/*
	 * If prefs aren't available, still want to proceed (for the user's sake),
	 * even if it might not be possible to know the status of this last run of
	 * the service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(Audio476652_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio476652_PlaylistManager.KEY_LAST_RUN_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call elsewhere sees the new value as
				// soon as this method returns.
				editor.commit();
			}
		}
	}

	
	/*
	 * Broadcast Intent for errors, with the current status and, where known,
	 * the filename and playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio476652_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio476652_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio476652_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio476652_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Is the playlist auto-expanding?
	static boolean isExpanding(ContextWrapper context) {
		return Audio476652_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Is the playlist either loading or auto-expanding?
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio476652_PlaylistManager.getStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	//	 Is the PlaylistManager busy saving or auto-expanding a playlist?
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio476652_PlaylistManager.getStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override 
	public void onCreate () {
		super.onCreate();
		// onCreate runs before any intent arrives, so the manager exists before the first
		// broadcast is sent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, so shutting
		// down does not cut a save short. An active expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {// Nothing to do with NULL, no need to raise an error
			final String action = intent.getAction();

			if (Audio476652_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio476652_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(Audio476652_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist loaded = null;

				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
					return;
				}

				// Cancelled while loading?
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);					
					return;
				}

				// Reached after a stale, missing, failed or unreadable file; the status extra lets
				// receivers tell these cases apart.
				if (loaded == null) {
					Intent br = new Intent();
					br.setAction(Audio476652_PlaylistManager.BROADCAST_NOT_LOADED);
					br.addCategory(Intent.CATEGORY_DEFAULT);
					br.putExtra(Audio476652_PlaylistManager.EXTRA_STATUS, this.status.name());
					br.putExtra(Audio476652_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(br);
				} else {
					if (loaded != null) {
						Intent br = new Intent();
						br.setAction(Audio476652_PlaylistManager.BROADCAST_LOADED);
						br.addCategory(Intent.CATEGORY_DEFAULT);						
						// Replaced before sending, so receivers calling getCurrentPlaylist see the
						// new playlist.
						Audio476652_PlaylistManager.currentPlaylist = loaded;						
						br.putExtra(Audio476652_PlaylistManager.EXTRA_FILENAME, filename);
						br.putExtra(Audio476652_PlaylistManager.EXTRA_PLAYLIST_ID, loaded.playlistId);
						this.broadcastManager.sendBroadcast(br);
					}
				}
				return;
			}

			if (Audio476652_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the current playlist
				Playlist expanded = null;
				Playlist toExpand = Audio476652_PlaylistManager.currentPlaylist;
				String playlistId  = null;

				if (toExpand != null) {
					playlistId = toExpand.playlistId;

					int filesArrayId = intent.getIntExtra(Audio476652_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(Audio476652_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(Audio476652_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(Audio476652_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);					

					String filename = intent.getStringExtra(Audio476652_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename keeps the extra's
					// value, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Audio476652_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);					

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.playlistId);						
						return;
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the current playlist's id, name, owner, folder,
							// prefix, suffix and extension, then expands with the four resource
							// arrays and builds a new playlist.
							playlistExpander = new Playlist.PlaylistExpander(toExpand.playlistId, toExpand.name);
							if (playlistExpander != null) {
								playlistExpander.ownerClassName = toExpand.ownerClassName;
								String files[] = res.getStringArray(filesArrayId);
								String titles[] = res.getStringArray(titlesArrayId);
								String descriptions[] = res.getStringArray(descriptionsArrayId);
								String trackTypes[] = res.getStringArray(trackTypesArrayId);

								// Copy details needed for auto-expansion
								playlistExpander.folder = toExpand.folder;
								playlistExpander.prefix = toExpand.prefix;
								playlistExpander.suffix = toExpand.suffix;
								playlistExpander.extension = toExpand.extension;

								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expansion only marks the expander, so the check
					// comes afterwards and throws away any result that was built.
					if (playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
						return;
					}

					if (expanded != null) {
						// AudioService is told first, then currentPlaylist is replaced and
						// EXPANDED is broadcast, and only then does the optional save run, which
						// moves the status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent br = new Intent();
							br.setAction(Audio476652_PlaylistManager.BROADCAST_EXPANDED);
							br.addCategory(Intent.CATEGORY_DEFAULT);
							Audio476652_PlaylistManager.currentPlaylist = expanded;
							br.putExtra(Audio476652_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.playlistId);

							this.broadcastManager.sendBroadcast(br);
						}
						// Save an auto-expanded playlist
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}

			if (Audio476652_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now, whether loaded, expanded or set by a
				// caller; savePlaylist deals with a null playlist or filename.
				savePlaylist(Audio476652_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio476652_PlaylistManager.EXTRA_FILENAME));
				return;
			}

			// Cancelling is handled in onStartCommand.
			if (Audio476652_PlaylistManager.ACTION_CANCEL.equals(action)) {
			}			
		}
	}
	
	/**
	 * Handles cancel requests as they arrive, so they take effect while
	 * onHandleIntent is still busy with a playlist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job the worker is running instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();			
			if (Audio476652_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// The flag stops jobs that have not yet built a loader or expander, and the direct
				// cancels stop jobs already under way. stopSelf then asks the system to end the
				// service, which leads to onDestroy.
				this.cancelled = true;
				if (this.playlistLoader != null) { this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (this.playlistExpander != null) { this.playlistExpander.cancel(); } 
				stopSelf();				
			}
		}
		// The cancel intent is still queued here, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
