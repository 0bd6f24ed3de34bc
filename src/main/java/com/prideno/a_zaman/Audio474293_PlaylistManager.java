/*
 * Runs playlist work on the IntentService's single worker thread. Each LOAD, EXPAND or SAVE intent
 * is queued, handled in onHandleIntent, and announced to listeners through LocalBroadcastManager.
 * Progress is kept in the volatile status field and also committed to SharedPreferences, so the
 * static isXxx and getStatus helpers can read it from other components. The static currentPlaylist
 * is filled by a successful load or expand, or by setCurrentPlaylist, and EXPAND and SAVE both
 * work on it. CANCEL is handled in onStartCommand on the main thread: it flips flags that the
 * worker checks after loading, before expanding and after expanding.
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

public class Audio474293_PlaylistManager extends IntentService {
/**
 * The expander and loader are volatile because onStartCommand and onDestroy touch them from the
 * main thread while onHandleIntent runs on the worker thread.
 */
private volatile Playlist.PlaylistExpander expander;
private volatile Playlist.PlaylistLoader loader;
private android.support.v4.content.LocalBroadcastManager broadcastManager;

/**
 * Holds the single key "STATUS", written only by setStatus as an enum name, so getStatus can
 * rebuild it with valueOf.
 */
private static final String PREFS_NAME = "com.prideno.a_zaman.Audio474293.PlaylistManager";

/**
 * Static so the playlist stays available to callers and to the next service instance after this
 * IntentService stops itself once its queue is empty.
 */
private static Playlist currentPlaylist;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Once set, this stays true for the rest of this service instance, so any later LOAD or EXPAND
 * handled by the same instance is reported as cancelled.
 */
private volatile boolean cancelled;

	static final String ACTION_LOAD = "com.example.a_zaman.Audio474293.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.example.a_zaman.Audio474293.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.example.a_zaman.Audio474293.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.example.a_zaman.Audio474293.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILES_RES_ID = "com.example.a_zaman.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.a_zaman.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.example.a_zaman.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.example.a_zaman.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.example.a_zaman.PlaylistManager.extra.PLAYLIST_ID";
	static final String BROADCAST_PLAYLIST_LOADED = "com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.example.a_zaman.Audio474293.PlaylistManager.broadcast.ERROR";

	public Audio474293_PlaylistManager() {
		super("Audio474293_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any copy on disk is accepted.
	 * Without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio474293_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or has an error, when the copy is too old, or on
	 * an IOException. The status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, and stays
	 * LOADING on the cancel and isFailed paths.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before loading starts so a CANCEL arriving in onStartCommand can
		// mark this loader cancelled while it is reading.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the file is read, so the time spent loading is not counted toward
				// the age.
				long now = System.currentTimeMillis();
				this.loader.loadPlaylistFromFile(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// For example, lastModified 1000 ms before now with a max of 86400000 gives
					// age 1000, which is accepted. A negative age is reported STALE unless the max
					// is 0 or less.
					long age = now - this.loader.lastModified;
					if (maxAgeMilliSecs <= 0L || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// share the loaded playlist with the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Returns the common prefix of the action and broadcast names. */
	public static String getActionPrefix() {
		return "com.example.a_zaman.Audio474293.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Because it reads the committed preference,
	 * it reflects the last status even after the service instance is gone.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE intent will use, without a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Save the passed playlist to the passed filename. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename reaches here when SAVE or save-after-expand has no filename extra. The
		// error broadcast then carries only the status.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist so cancellation targets the save. onDestroy leaves
			// it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.savePlaylistToFile(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the static status helpers see the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call setStatus before broadcastError
		// to report the right reason.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These three helpers read the persisted status rather than the instance field, so they work
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate always runs before any
		// onHandleIntent call.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is deliberately not cancelled, so the write to the file is not
		// interrupted.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() || this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default, 86400000 ms, applies only when the extra is missing.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading, so a cancel overrides any result. A cancelled
					// expander left over from an earlier EXPAND in this instance also counts.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader was cancelled or failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// EXPAND needs an existing current playlist. Without one the error broadcast
				// carries neither a filename nor a playlist id.
				Playlist playlist = Audio474293_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.playlistId;
					// All four resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean save = ("".equals(filename))? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel that has already arrived
					// skips the expansion entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
							if (this.expander != null) {
								this.expander.ownerClassName = playlist.ownerClassName;
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's lists. expand
								// then receives the four resource arrays, and build produces the
								// new playlist.
								this.expander.files = playlist.files;
								this.expander.titles = playlist.titles;
								this.expander.descriptions = playlist.descriptions;
								this.expander.trackTypes = playlist.trackTypes;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand takes precedence over any playlist it
					// produced.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// The order is: status EXPANDED, then the audio service is notified, then
						// currentPlaylist is replaced and broadcast, then the optional save moves
						// the status on to SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// broadcast successful expansion
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist may overwrite this with ERROR_SAVING when there is no current
				// playlist or no filename.
				this.setStatus(PlaylistStatus.SAVING);
				// read parameters and try to save the playlist
				this.savePlaylist(Audio474293_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/* Request to cancel the process in "this.loader" or in "this.expander". */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before the intent is queued. This lets the
		// cancel flags take effect while a queued job is still running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// The CANCEL intent is still passed to super and queued afterwards, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
