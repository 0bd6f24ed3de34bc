/*
 * Runs playlist jobs on the IntentService worker thread. A LOAD intent reads a playlist file
 * through a PlaylistLoader, an EXPAND intent adds string-array resources to the current playlist
 * through a PlaylistExpander and may then save it, and a SAVE intent writes the current playlist
 * out. Every step records its status through setStatus, which also writes it to private shared
 * preferences so the static helpers can read it from any context. Results go out as local
 * broadcasts, and the last loaded or expanded playlist is kept in a static field. A CANCEL intent
 * is acted on in onStartCommand, so it can flag a helper that is already running.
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
 * An {@link IntentService} subclass that loads, expands and saves a Playlist in a background thread.
 * <p>
 * Results and errors are reported through local broadcasts, and the current status is kept
 * in the shared preferences.
 */
public class Audio474274_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service; EXPAND builds on it and SAVE
	 * writes it.
	 */
	private static Playlist currentPlaylist = null;  // Set when a playlist is loaded or expanded
	// Instance variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * it is checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * These hold the helper of the running job so that onStartCommand and onDestroy, which run on
	 * the main thread, can cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistFile;
	private LocalBroadcastManager broadcaster;
	
	public Audio474274_PlaylistManager() {
		super("Audio474274_PlaylistManager");
	}
	
	// Customized Intent creation-methods
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.example.a_zaman.Audio474274.PlaylistManager.action.LOAD", null, context, Audio474274_PlaylistManager.class);
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is, unlike the 24-hour
		// default onHandleIntent falls back to when this extra is absent.
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on every path but a fresh build: loader cancelled or failed, stale, not
	 * found or an I/O error.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so a file's age is measured from the moment
				// loading began.
				final long now = System.currentTimeMillis();
				playlistFile.loadPlaylistFromFile(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return playlist;
				} else {
					long ageMs = now - playlistFile.lastModified;
					// Example: with maxAgeMs 86400000 and a file last modified 90000000 ms before
					// now, ageMs exceeds the limit and the status becomes STALE. A negative age
					// also gives STALE, unless maxAgeMs is 0 or less.
					if ((maxAgeMs <= 0) || ((ageMs >= 0) && (ageMs <= maxAgeMs))) {
						// Build playlist
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the stored value, not the instance field, so it works without a reference to the
	 * service; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.example.a_zaman.Audio474274.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Every action and broadcast name used here starts with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.example.a_zaman.Audio474274.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the write. A successful save
		// broadcasts PLAYLIST_SAVED and returns early, and every other path, an IOException
		// included, ends as ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader in playlistFile, so onDestroy sees the saving job.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.savePlaylistToFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * The field is set first, then commit() writes the preferences synchronously, so getStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.example.a_zaman.Audio474274.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The STATUS extra reports the current field, so callers call setStatus first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.a_zaman.Audio474274.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.a_zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as both loading and saving, since an expansion can end in a save of the
	 * expanded playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every job and broadcastError can send through
		// it; its broadcasts stay within the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark a write
		// cancelled; a pending or running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel playlistExpander
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	/** Called from a service worker thread */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unrecognised action does nothing.
		final String action = (intent != null) ? intent.getAction() : null;
		if (intent != null) {
			if ("com.example.a_zaman.Audio474274.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMs = intent.getLongExtra("com.example.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename never reaches the loader and ends as ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// A cancelled loader or expander discards the work.
					if (cancelled || 
						((playlistFile != null) && playlistFile.isCancelled()) || 
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so a failed load
							// keeps the previous one for EXPAND and SAVE.
							currentPlaylist = playlist;
							outIntent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME", filename);
							outIntent.putExtra("com.example.a_zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(outIntent);
						}
					} else {
						Intent outIntent = new Intent();
						outIntent.setAction("com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader failed.
						outIntent.putExtra("com.example.a_zaman.PlaylistManager.extra.STATUS", status.name());
						outIntent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(outIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.example.a_zaman.Audio474274.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist the job ends as ERROR_EXPANDING, and the error
				// broadcast carries no playlist id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					Playlist playlist = null;
					final String oldPlaylistId = oldPlaylist.playlistId;
					final int filesResId = intent.getIntExtra("com.example.a_zaman.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.a_zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME");
					// The flag is read unless the filename is empty; a null filename still reads
					// it, and savePlaylist then turns the save into ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.example.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.name);
							if (playlistExpander != null) {
								playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								// The expander is given the old playlist's track data before
								// expand receives the four resource arrays, in the same files,
								// titles, descriptions, types order.
								playlistExpander.files = oldPlaylist.files;
								playlistExpander.titles = oldPlaylist.titles;
								playlistExpander.descriptions = oldPlaylist.descriptions;
								playlistExpander.trackTypes = oldPlaylist.trackTypes;
								playlist = playlistExpander
									.expand(files, titles, descriptions, types)
									.build();
							}
						}
					}
					// Checked after the build, so a CANCEL that arrives during the expansion
					// discards the result even if build returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent outIntent = new Intent();
							outIntent.setAction("com.example.a_zaman.Audio474274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							outIntent.putExtra("com.example.a_zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(outIntent);
						}
						// Runs on the same worker thread after the EXPANDED broadcast, so the
						// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.a_zaman.Audio474274.PlaylistManager.action.SAVE".equals(action)){
				// When no playlist is current, savePlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.a_zaman.Audio474274.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}		
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so cancellation takes effect at
		// once. The intent still goes to super, which queues it, and onHandleIntent does nothing
		// for CANCEL.
		if ((intent != null) && "com.example.a_zaman.Audio474274.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
