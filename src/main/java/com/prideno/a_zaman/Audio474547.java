/*
 * Shows an audio playlist, plays it through a bound AudioService and keeps per-track download
 * state in step through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers. onStop saves an expandable playlist, cancels the cache sync task,
 * unbinds the services and unregisters the receivers, so the service references may be null at any
 * point outside that window. The playlist is built straight from resource arrays, or, when
 * expandable, is loaded, expanded and saved as JSON by Audio474547_PlaylistManager, which answers
 * through PlaylistManagerReceiver. Player events come back to AudioServiceReceiver, which drives
 * the seekbar, time labels, title and play/pause buttons. Track context menus lead to two info
 * dialogs (ids 2 and 3), to ringtone, notification or alarm saves behind two permission steps, to
 * sharing, and to cache actions.
 */
package com.prideno.a_zaman;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio474547 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Static, so every instance shares one checker. isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared against
	 * the no_track string to decide whether a real title is already on screen.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy. Every use checks for null
	 * because binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created anew each time the cache service connects, and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of dialog 2. onSaveInstanceState reads the scroll position of its scrollview from
	 * it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is saved on rotation, restored in onCreate, reset to
	 * 0 for each new lookup, and applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These texts feed dialog 2. They survive recreation through the instance state, and
	 * onPrepareDialog shows a section only when its text is non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info the wait dialog (id 3) is fetching. It must be set before showDialog(3),
	 * because onPrepareDialog reads it. It is saved as "GettingTrackInfo" so that a recreated
	 * activity can redo the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info lookup. It is cancelled when the wait dialog is cancelled or the activity is
	 * destroyed, and cleared when results arrive.
	 */
	DetailsTask trackInfoTask;
	/**
	 * Value that TrackDialogListener records on error codes -3 and -1. isNewHtml refuses a
	 * live-stream lookup whose uri equals it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand. It
	 * controls loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are present. It is consumed
	 * by onServiceConnected or refreshTrackList.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh spinner was wanted before the menu item existed. See startRefreshSpin.
	 */
	private boolean refreshSpinPending;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * saved as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
	 * onCreate uses it to load the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheContract cacheConnectionRef;
	private SeekBar seekbar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from the theme, and it is passed to
	 * ContextUtils.getAppName for share texts.
	 */
	int accentColor = -1;
	/**
	 * Save target kept across the rationale dialog, the system settings screen and the permission
	 * request. Type 1, 2 or 3 maps to ringtone, notification or alarm, and -1 in either field
	 * means no save is pending.
	 */
	private int pendingSaveType = -1;
	private int pendingSaveIndex = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new mode message replaces the text of the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting values only. applyThemeColors replaces both from the theme or the toolbar swatch.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBound is set on connect. serviceBindPending marks a bindService call still waiting
	 * for its callback. onStop unbinds if either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags gate the matching context menu entries and the handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Blink phase. Each tick shows or hides timeCurrent and then flips this flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it touch dialogs and views on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
	 * reset to -1 once it is played or dropped.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
	 * service already holds, then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service, and get() returns the service object
			// itself.
			Audio474547.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio474547.this.serviceBound = true;
			// The UI is refreshed first, so the blink check below sees an up-to-date seekbar and
			// labels.
			Audio474547.this.refreshPlaybackUi();
			if (Audio474547.this.audioService != null && Audio474547.this.isPlaylistPlaying() && Audio474547.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				Audio474547.this.startBlinking();
			}

			if (Audio474547.this.playlist != null && Audio474547.this.audioService != null) {
				Playlist existingPlaylist = Audio474547.this.audioService.getPlaylist();
				// If the service has a non-empty list that isSamePlaylist accepts, the screen
				// adopts the service's instance. If the service list is null or empty, the service
				// receives this screen's list. If the service plays some other non-empty list,
				// neither list changes.
				if (existingPlaylist != null && existingPlaylist.size() != 0) {
					if (Audio474547.this.playlist.isSamePlaylist(existingPlaylist)) {
						Audio474547.this.playlist = existingPlaylist;
						Audio474547.this.audioService.startPosition = 0;
						Audio474547.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio474547.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(existingPlaylist);
						}
					}
				} else {
					Audio474547.this.audioService.setPlaylist(Audio474547.this.playlist);
					Audio474547.this.audioService.startPosition = 0;
					Audio474547.this.audioService.setAutoPlay(false);
				}

				// An explicit track index from the launching intent wins over the generic pending
				// auto-play of track 0. Both flags are cleared so the play happens once.
				if (Audio474547.this.autoPlayTrack >= 0) {
					Audio474547.this.playTrack(Audio474547.this.autoPlayTrack);
					Audio474547.this.autoPlayTrack = -1;
					Audio474547.this.pendingAutoPlay = false;
				} else if (Audio474547.this.pendingAutoPlay) {
					Audio474547.this.playTrack(0);
					Audio474547.this.pendingAutoPlay = false;
				}
			}

			// The shuffle and repeat icons are redrawn from the stored preferences.
			Audio474547.this.updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			Audio474547.this.serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. On connect it selects the shared cache file and starts
	 * CacheSyncTask once the cache data is loaded.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio474547.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio474547.this.cacheBound = true;
			// Switches to audio_cache.dat first, then hands the activity-named file to
			// mergeAndDelete, so both steps work on the newly selected file.
			Audio474547.this.cacheService.switchFile("audio_cache.dat");
			Audio474547.this.cacheService.mergeAndDelete("Audio474547_cache.dat");
			Audio474547.this.cacheSyncTask = new CacheSyncTask();
			Audio474547.this.cacheSyncTask.activity = Audio474547.this;
			// whenLoaded receives a reference to execute, so the sync runs only after the cache
			// service reports its data loaded.
			Audio474547.this.cacheService.whenLoaded(Audio474547.this.cacheSyncTask::execute);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio474547.this.cacheBound = false;
			Audio474547.this.cacheConnectionRef = null;
		}
	};
	// Toggles the current time label to make it blink while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (Audio474547.this.timeCurrent != null) {
				if (Audio474547.this.blinkVisible) {
					Audio474547.this.timeCurrent.setVisibility(View.VISIBLE);
				} else {
					Audio474547.this.timeCurrent.setVisibility(View.INVISIBLE);
				}

				Audio474547.this.blinkVisible = !Audio474547.this.blinkVisible;
			}
		}
	});
	/**
	 * Moves the seekbar and time label to the service position, then posts itself again after 1000
	 * ms while the service is playing. It stops once playback stops or onStop nulls the seekbar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio474547.this.audioService != null) {
				if (Audio474547.this.seekbar != null) {
					int pos = Audio474547.this.audioService.getCurrentPosition();
					// A position of -1 means none is known, and the label then shows 0:00.
					if (pos != -1) {
						Audio474547.this.seekbar.setProgress(pos);
						Audio474547.this.setCurrentTime(TimeFormat.format(pos));
					} else {
						Audio474547.this.seekbar.setProgress(pos);
						Audio474547.this.setCurrentTime("0:00");
					}

					if (Audio474547.this.audioService.isPlaying()) {
						Audio474547.this.seekbar.postDelayed(Audio474547.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Overrides supplied to AndromoActivity. This screen is a list with a toolbar, its title and
	 * type go to analytics, and its parent is checked through the shared parentHelper.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio474547_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int titleColor) {
		// A windowColor of -1 means no swatch color. The music controls bar is tinted only for a
		// real color, and titleColor is passed on, where -1 makes applyThemeColors resolve the
		// tint from the toolbar theme.
		if (windowColor != -1) {
			this.toolbarColor = windowColor;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Keeps the save target, then asks the user to open the system "modify system settings" screen
	 * for this package. BUTTON_POSITIVE opens that screen with request code 50. BUTTON_NEGATIVE,
	 * any other button and cancelling all clear the pending save.
	 */
	private void startWriteSettingsPermission(int saveType, int saveIndex) {
		// Stored before the dialog opens, so onActivityResult with request code 50 can resume this
		// exact save after the settings screen returns.
		this.pendingSaveType = saveType;
		this.pendingSaveIndex = saveIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio474547.this.pendingSaveType = -1;
						Audio474547.this.pendingSaveIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						writeIntent.setData(Uri.parse("package:com.prideno.a_zaman"));
						Audio474547.this.startActivityForResult(writeIntent, 50);
						break;
					default:
						Audio474547.this.pendingSaveType = -1;
						Audio474547.this.pendingSaveIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio474547.this.pendingSaveType = -1;
				Audio474547.this.pendingSaveIndex = -1;
			}
		});
	}

	/**
	 * Storage permission step of a save. Without the permission it shows the rationale dialog or
	 * asks directly. With it, the ringtone service is started at once. The save type doubles as
	 * the permission request code, so onRequestPermissionsResult knows which sound type was asked
	 * for.
	 */
	private void startSaveWithPermission(int saveType, int saveIndex) {
		this.pendingSaveType = saveType;
		this.pendingSaveIndex = saveIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio474547.this.pendingSaveType = -1;
								Audio474547.this.pendingSaveIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingSaveType is used as the request code here, and still
								// holds saveType, because cancel paths are the only ones that
								// reset it.
								ActivityCompat.requestPermissions(Audio474547.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio474547.this.pendingSaveType);
								break;
							default:
								Audio474547.this.pendingSaveType = -1;
								Audio474547.this.pendingSaveIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio474547.this.pendingSaveType = -1;
						Audio474547.this.pendingSaveIndex = -1;
					}
				});
				return;
			}

			// No rationale is needed, so the system prompt appears directly, with saveType as the
			// request code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, saveType);
		} else {
			switch(saveType) {
				// Save types map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
				// TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other save type does nothing and only
				// clears the pending state.
				case 1:
					this.setAsRingtone(saveIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(saveIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(saveIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The save ran or was ignored, so the pending target is reset to -1.
			this.pendingSaveType = -1;
			this.pendingSaveIndex = -1;
		}

	}

	/**
	 * Starts the playlist manager's LOAD action for the JSON file. maxAgeMillis is 86400000 (24
	 * hours) for normal starts and 0 when a track info dialog is being restored. The result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.prideno.a_zaman.Audio474547.PlaylistManager.action.LOAD", null, this, Audio474547_PlaylistManager.class);
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", "Audio474547_playlist.json");
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item found, not a
	 * live stream, and telephony present or a type other than ringtone. Each failed check shows
	 * its own toast. Example: saveIndex 5 on a three-track list leaves item null and shows
	 * error_could_not_get_selected_item.
	 */
	private void setAsRingtone(int saveIndex, int ringtoneType) {
		AudioItem item = null;
		String sdCardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(saveIndex)) {
					item = this.playlist.getItem(saveIndex);
				}

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type, and reports back through the broadcasts
						// SetRingtoneReceiver listens for.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						serviceIntent.putExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Fills the dialog 2 fields from the item and, for live streams, the fetched metadata. The
	 * check against TrackMetadata.empty() compares identity, so only that exact instance counts as
	 * no data. Artist, album and year are always blanked. A non-empty song title makes the title
	 * "item title, blank line, song title".
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata result) {
		String sc;
		if (result != null && result != TrackMetadata.empty()) {
			String lineBreak = System.getProperty("line.separator");
			this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
			// Builds the stream block line by line: online or offline from status (0 means
			// offline), current and unique listeners, peak, maximum and bitrate.
			sc = this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak + this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak + this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak + this.getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			sc = "";
		}

		this.trackInfoShoutcast = sc;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Entry point for lookup results. The task and pending track are cleared at once, and the
	 * dialog work is posted to mainHandler so it runs on the UI thread whatever thread calls this.
	 * Dialog 3 is removed before dialog 2 opens at scroll 0.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio474547.this.removeDialog(3);
					Audio474547.this.fillTrackInfo(item, result);
					Audio474547.this.trackInfoScrollY = 0;
					Audio474547.this.showingTrackInfo = true;
					Audio474547.this.showDialog(2);
					Audio474547.this.isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * The helpers' share of showTrackInfo: the lookup task is over once the wait dialog is gone,
	 * the filled fields replace the pending track (a state saved from now on keeps the fields, not
	 * a lookup to redo), and the info dialog opens at the top of its text.
	 */
	void hideTrackInfoLoading() {
		this.trackInfoTask = null;
	}

	void updateTrackInfoFields() {
		this.pendingTrack = null;
	}

	void prepareTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise it tests
	 * whether the file exists at the path the cache service gives for that name.
	 */
	private boolean hasCachedFile(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
	}

	// Hands the freshly loaded playlist to the service, keeping the track that is currently playing selected.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Called before isEqualTo. If the service already holds this screen's current
				// list, only the player state is copied over.
				Playlist.prepareComparison();
				if (!currentPlaylist.isEqualTo(this.playlist)) {
					// The service plays some other list, so the new list is not handed over at
					// all.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keeps the service's index unless it is -1 or points at a different item than
					// the one playing. In that case the playing item is looked up in the new list
					// by item, then by uri. Example: the playing track sat at index 4 and is at
					// index 2 in the new list, so indexOf returns 2.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem playingItem = this.audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index not found (-1) leaves the new list's own current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list inherits the service's player state, so a playing or paused state
				// carries over the swap.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id is the action (1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 info). onContextItemSelected decodes the action from
		// both. The ringtone entry also requires telephony.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position. -1 marks an item not created by
		// onCreateTrackContextMenu, which goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem infoItem = this.playlist.getItem(position);
				if (infoItem != null) {
					infoItem.trackType.isLiveStream();
					// pendingTrack is set before showDialog(3), because onPrepareDialog picks the
					// track to look up from this field.
					this.pendingTrack = infoItem;
					this.showDialog(3);
				}
			}

			return true;
		}

		AudioItem audioItem;
		Intent intent = null;
		Intent downloadIntent;
		switch(groupId) {
			case 1:
				if (this.ringtoneAllowed) {
					// The write-settings check comes first. Without it the settings screen is
					// requested, and the storage permission step follows from onActivityResult.
					if (this.canWriteSettings()) {
						this.startSaveWithPermission(1, position);
					} else {
						this.startWriteSettingsPermission(1, position);
					}

					return true;
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						this.startSaveWithPermission(2, position);
					} else {
						this.startWriteSettingsPermission(2, position);
					}

					return true;
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						this.startSaveWithPermission(3, position);
					} else {
						this.startWriteSettingsPermission(3, position);
					}

					return true;
				}
				break;
			case 4:
				if (this.shareAllowed) {
					if (this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(position);
						if (shareItem != null) {
							// The share text comes from describeTrack, and an empty text falls
							// back to "listening to" plus the app name.
							String itemDescription = this.describeTrack(shareItem);
							if (itemDescription.length() == 0) {
								itemDescription = this.getString(R.string.listening_to, ContextUtils.getAppName(this, this.accentColor));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", itemDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
						return true;
					}
				}
				break;
			// Download then play. A PLAY intent for this track is wrapped in a PendingIntent and
			// given to the cache service to fire when the download finishes. Each PendingIntent
			// gets a fresh request code from IdGenerator, because Android matches PendingIntents
			// without comparing extras and would otherwise reuse an earlier one for another track.
			case 11:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist listToPlay = this.playlist;
						String title = audioItem.title;
						intent = new Intent("com.prideno.a_zaman.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", position);
						intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
						if (listToPlay != null) {
							intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_ID", listToPlay.playlistId);
						}

						intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_MANAGER_PREFIX", Audio474547_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.prideno.a_zaman.extra.TITLE", title);
						}

						Intent loadIntent = Audio474547_PlaylistManager.createLoadIntent(this, "Audio474547_playlist.json");
						// A pending LOAD intent for the same JSON file travels with the play
						// intent, so the service can get the playlist loaded.
						intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlayIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								downloadIntent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT", autoPlayIntent);
								this.startService(downloadIntent);
							}

							getEventName();
							this.getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Queues a download without auto-play. Live streams and items not marked downloadable
			// are skipped.
			case 12:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.enqueueDownload(audioItem.uri);
							return true;
						}

						downloadIntent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service, and there is no intent fallback here.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(position);
				getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop apply only when this screen's list is the service's list and the
				// position is its current track.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
					return true;
				}
				break;
			// Rewind: for the current track of the playing list it seeks to 0 and, with a bound
			// cache, also resets download progress. For other rows it only resets progress, and
			// only with a bound cache. The list is redrawn when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean updated = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setDownloadProgress(this.playlist.getTrackUri(position), 0);
						}

						updated = true;
					} else if (this.cacheService != null) {
						this.cacheService.setDownloadProgress(this.playlist.getTrackUri(position), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached file, directly through the bound service or by a DELETE intent.
			case 19:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCache(audioItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.prideno.a_zaman.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Known groups whose conditions failed still report the selection as handled. For example,
		// group 1 with ringtoneAllowed false ends here.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio474547_activity_title);
		// The stub is replaced by the music_controls layout. With NO_ID as inflated id, the
		// inflated root keeps whatever id its own layout gives it.
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// later.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler. It is used without a null check here and
		// throughout the class.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = ContextUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo = false;
		// Restores the dialog state, title and refresh flags. A saved pendingTrack means a track
		// info lookup was in progress, which also forces a fresh playlist load below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshSpinPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent parentIntent = this.getIntent();
		if (parentIntent != null) {
			// A missing extra gives -1, so no auto-play happens.
			this.autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
			parentIntent.getBooleanExtra("fromNotification", false);
		}

		// Three start paths. While the manager is loading or expanding, only the flags are set, and
		// on a fresh start only, and a running expansion resumes its spinner; the list arrives with
		// its broadcast. Otherwise an expandable list is loaded from the JSON file, and anything
		// else is built straight from the resource arrays.
		this.pendingAutoPlay = false;
		if (Audio474547_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Chained assignment: both flags receive the expandability result.
				this.playlistExpandable = this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio474547_track_types, R.array.Audio474547_track_files);
			}

			if (Audio474547_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpin();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio474547_track_types, R.array.Audio474547_track_files);
			long maxAgeMillis;
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// 86400000 ms is 24 hours. A restored info lookup or open info dialog passes 0
				// instead.
				maxAgeMillis = 86400000L;
				if (restoringTrackInfo || this.showingTrackInfo) {
					maxAgeMillis = 0L;
				}

				this.loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays,
				// taking the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio474547/playlist_904551_794654_474547";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio474547_track_files, R.array.Audio474547_track_titles, R.array.Audio474547_track_descriptions, R.array.Audio474547_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = this.getShuffleMode();
				playlistExpander.repeatMode = this.getRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.refreshTrackList();
			}
		}

		// The volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The display rotation is read once at creation.
		WindowManager windowManager = (WindowManager) this.getSystemService("window");
		Display disp = windowManager.getDefaultDisplay();
		if (disp != null) {
			this.displayRotation = disp.getRotation();
		}

		// -1 makes applyThemeColors take the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		this.applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		Intent bindIntent;
		// serviceBindPending stops a second bindService while the first connection has not called
		// back.
		if (!this.serviceBound && !this.serviceBindPending) {
			this.serviceBindPending = true;
			// The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			bindIntent = new Intent("com.prideno.a_zaman.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
			this.bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// them, so every start registers each one exactly once.
		if (this.audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.prideno.a_zaman.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.prideno.a_zaman.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.prideno.a_zaman.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.prideno.a_zaman.broadcast.ERROR");
			audioIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioIntentFilter);
			}
		}

		if (this.audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.prideno.a_zaman.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
			}
		}

		// Before the service connects, this shows the idle state. onServiceConnected refreshes
		// again once the service is available.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The track is saved only while a lookup is pending. onCreate treats its presence as a
		// request to redo the lookup.
		if (this.pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The live scroll offset is captured from the dialog view. Without an open dialog, no
		// scroll value is written and onCreate reads the default 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll position and player state are written every time the screen loses focus,
		// not only when it stops.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio474547_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// An unanswered bind is unbound too, so no connection callback arrives after the activity
		// stops.
		if (this.serviceBound || this.serviceBindPending) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.audioCacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The title and seekbar references are dropped so the next refresh looks the views up
		// again. With seekbar null, a queued progressUpdater run stops rescheduling.
		this.titleView = null;
		this.seekbar = null;
		this.stopRefreshSpin();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expandable list is refreshed from the manager status:
		// EXPANDED triggers a new expansion, and SAVED reloads the file with the 24-hour age
		// limit.
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus exStatus = Audio474547_PlaylistManager.readStatus(this);
			if (exStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (exStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing visible, the share item is forced onto the toolbar with the share icon.
		// Otherwise it is removed.
		if (this.shareMenuVisible) {
			MenuItem sharePlaceholder = menu.findItem(R.id.share);
			if (sharePlaceholder != null) {
				sharePlaceholder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (sharePlaceholder != null) {
					sharePlaceholder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sharePlaceholder.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A spin requested before the menu
		// existed starts now that the item can be found.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinPending) {
				this.startRefreshSpin();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expansion replaces the playlist.
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text, in order of preference: the service's now-playing text (unless it is the
			// no_track text), plus the item uri for a remote item. Next comes describeTrack of
			// this list's current item. Last comes "listening to" with the app name.
			case R.id.share:
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem liveInfo = this.audioService.getCurrentItem();
					if (liveInfo != null && liveInfo.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + liveInfo.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.describeTrack(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, ContextUtils.getAppName(this, this.accentColor));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			// The shuffle entries change the mode but leave handled false, so the superclass still
			// receives the item and decides the return value.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}

				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			RecyclerView.Adapter adapter;
			switch(view.getId()) {
				// Hands this screen's list to the service and plays its current index. Without a
				// playlist, index 0 is sent.
				case R.id.play:
					if (this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startPosition = 0;
						intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
						intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
						this.startService(intent);
						getEventName();
						this.getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (this.audioService != null) {
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;
				case R.id.stop:
					if (this.audioService != null) {
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;
				// While this list is playing, previous and next go to the service. Otherwise only
				// the local cursor moves and the rows are redrawn.
				case R.id.prev:
					if (this.isPlaylistPlaying()) {
						intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (this.isPlaylistPlaying()) {
						intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
				case R.id.indicator_shuffle:
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch(repeatMode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			// Dialog 2 shows track info. The view is inflated once per created dialog and filled
			// in onPrepareDialog. OK and cancel both end showingTrackInfo.
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio474547.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio474547.this.showingTrackInfo = false;
					}
				}).create();
			// Dialog 3 is the indeterminate wait shown during a lookup. Cancelling stops the
			// running task, forgets the pending track and removes the dialog so it is created
			// fresh next time.
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio474547.this.trackInfoTask != null) {
							Audio474547.this.trackInfoTask.cancel(true);
							Audio474547.this.trackInfoTask = null;
							Audio474547.this.pendingTrack = null;
							Audio474547.this.removeDialog(3);
						}

					}
				});
				return pd;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Runs each time dialog 2 is shown. Title, artist, album, year, stream block and
			// description are set from the fields, and empty sections hide their heading, line and
			// text.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View dHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View dLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView dView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (dHeading != null) {
						dHeading.setVisibility(View.VISIBLE);
					}

					if (dLine != null) {
						dLine.setVisibility(View.VISIBLE);
					}

					if (dView != null) {
						dView.setText(this.trackInfoDescription);
						dView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description has
						// its height. It is applied only when a description is present.
						final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, Audio474547.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (dHeading != null) {
						dHeading.setVisibility(View.GONE);
					}

					if (dLine != null) {
						dLine.setVisibility(View.GONE);
					}

					if (dView != null) {
						dView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A live stream's info is fetched unless this uri was the last one to fail. A failure
			// (no connection, or a page without statistics) is recorded by TrackDialogListener so
			// the next request shows the item at once without fetching.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.trackType.isLiveStream()) {
					if (this.isNewHtml(track.uri)) {
						this.pendingTrack = track;
						TrackDialogListener listener = new TrackDialogListener(this, track);
						StreamInfoTask stask = new StreamInfoTask(listener);
						this.trackInfoTask = stask;
						// StreamInfoTask fetches from the stream uri, and TrackDialogListener
						// routes the result or error back.
						stask.execute(new String[]{track.uri});
					} else {
						// The uri already failed, so the dialog opens at once with only the item's
						// own data.
						this.showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					this.pendingTrack = track;
					// Asset and local tracks report back through TrackInfoLoadedCallback.
					TrackInfoLoadedCallback infoCallback = new TrackInfoLoadedCallback(this, track);
					if (track.isAsset()) {
						// A dialog restored before the playlist has arrived waits for it, and
						// PlaylistManagerReceiver prepares it again then.
						if (this.playlist == null) {
							return;
						}

						AssetInfoTask task = new AssetInfoTask(infoCallback);
						this.trackInfoTask = task;

						try {
							String audioFilePath = track.uri;
							String subFolder = this.playlist.folder;
							// Assets live under the playlist folder when one is set. Example:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if (subFolder != null && !"".equals(subFolder)) {
								audioFilePath = subFolder + "/" + audioFilePath;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(audioFilePath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if (this.mainHandler != null) {
								this.mainHandler.post(new ShowTrackInfoRunnable(this, track));
							}
						}
					} else {
						// Tracks that are neither live streams nor assets are read from their uri
						// by LocalInfoTask.
						LocalInfoTask ltask = new LocalInfoTask(infoCallback);
						this.trackInfoTask = ltask;
						ltask.execute(new String[]{track.uri});
					}
				}
			} else if (this.mainHandler != null) {
				// With no pending track, the wait dialog is removed and an error toast is shown on
				// the main thread.
				this.mainHandler.post(new TrackInfoErrorRunnable(this));
			}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is prepared.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int shuffleSubmenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(shuffleSubmenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatSubmenuItemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ALL_TRACKS:
						repeatSubmenuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
						repeatSubmenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatSubmenuItemId = R.id.repeat_mode_single;
				}

				MenuItem checkedItem = submenu.findItem(repeatSubmenuItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen. If the permission is now granted and a
		// target is still pending, the save moves on to the storage permission step. Otherwise the
		// target is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingSaveType != -1 && this.pendingSaveIndex != -1) {
					this.startSaveWithPermission(this.pendingSaveType, this.pendingSaveIndex);
				}
			} else {
				this.pendingSaveType = -1;
				this.pendingSaveIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * requestCode is the save type passed to requestPermissions, so 1, 2 and 3 map to the
	 * RingtoneManager types. An empty grantResults array means the
	 * request was interrupted, and nothing is set then. The pending target is cleared for every
	 * request code, whether the request was granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingSaveIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingSaveIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingSaveIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingSaveType = -1;
		this.pendingSaveIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad container is passed to AdHelper again when a delayed ad load fires.
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Pause is shown only when the service reports playing and this screen's list is the one
	 * playing. Otherwise play is shown, so exactly one of the two buttons is visible when both are
	 * found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying && this.isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (show) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (show) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * A tintColor of -1 resolves the active color from the toolbar theme's text color. The
	 * inactive color is derived from the active one, and is used for the shuffle and repeat
	 * indicators. The other controls and labels get the active color.
	 */
	private void applyThemeColors(int tintColor) {
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		} else {
			this.activeIconColor = tintColor;
		}

		this.inactiveIconColor = this.activeIconColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.activeIconColor);
		}

		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.activeIconColor);
		}

		TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.activeIconColor);
		}

		ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) this.findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeIconColor);
		}

	}

	/**
	 * Gives the localized sound-type name for the setAsRingtone error toasts.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringResId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				// Only these three ringtone types are valid here. Anything else throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(stringResId);
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (M), writing system settings needs no runtime grant, so this is true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
		// A missing TelephonyManager counts as having telephony.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh menu item does not exist yet, the spin is only recorded in refreshSpinPending.
	 * onCreateOptionsMenu starts it once the item is created. When the item is present the spin
	 * starts at once and the flag goes back to false, so the flag means "spin wanted but not yet
	 * shown".
	 */
	private void startRefreshSpin() {
		boolean pending = false;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		} else {
			pending = true;
		}

		this.refreshSpinPending = pending;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the pending flag, so a later menu
	 * creation will not restart it.
	 */
	private void stopRefreshSpin() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshSpinPending = false;
	}

	/**
	 * Creates the adapter on first call and swaps in the current playlist afterwards. It then
	 * scrolls to the row saved by savePlaybackState and runs any pending auto-play.
	 */
	private void refreshTrackList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio474547);
			this.recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstItem);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			boolean sameList;
			if (this.autoPlayTrack >= 0) {
				sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list.
				// Example: paused on this same list, so autoPlayTrack is dropped and the paused
				// track stays.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				if (!this.pendingAutoPlay) {
					return;
				}

				sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					this.playTrack(0);
				}
			}

			this.pendingAutoPlay = false;
		}

	}

	/**
	 * Shuffle and repeat modes live in this file under a fixed name, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getAppPrefs() {
		return this.getSharedPreferences("com.prideno.a_zaman.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			// The stored enum name defaults to SEQUENTIAL. An unknown stored name makes valueOf
			// throw IllegalArgumentException.
			String shuffleString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleString);
		}

		if (shuffle == null) {
			if (this.playlist != null) {
				shuffle = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffle = this.audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			// Same scheme as the shuffle mode, with OFF as the default name.
			String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Two states. When this list is the one the service plays, the seekbar is enabled and set to
	 * the duration and position, the title shows the now-playing text, and progress updates run
	 * while playing. Otherwise every control is reset to the idle no_track state and the rows are
	 * redrawn.
	 */
	private void refreshPlaybackUi() {
		this.seekbar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekbar != null) {
			if (this.audioService != null && this.isPlaylistPlaying()) {
				this.seekbar.setEnabled(true);
				boolean titleShown = false;
				if (this.audioService.hasTrack()) {
					this.seekbar.setMax(this.audioService.getDuration());
					// An existing real title is kept. The service text is used only if the title
					// view is not cached, statusText is null, or it still shows no_track.
					if (this.titleView != null && this.statusText != null && !this.statusText.equals(this.getString(R.string.no_track))) {
						titleShown = true;
					}

					if (!titleShown) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int pos = this.audioService.getCurrentPosition();
					String timeString;
					if (pos != -1) {
						this.seekbar.setProgress(pos);
						timeString = TimeFormat.format(pos);
					} else {
						this.seekbar.setProgress(0);
						timeString = "0:00";
					}

					this.setCurrentTime(timeString);
					// A duration of -1 shows 0:00 as the total.
					int len = this.audioService.getDuration();
					timeString = len != -1 ? TimeFormat.format(len) : "0:00";
					this.setTotalTime(timeString);
					if (this.audioService.isPlaying()) {
						this.seekbar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekbar.setProgress(0);
				}

				// User drags seek the service only while this list plays. The time label follows
				// the thumb either way.
				this.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio474547.this.audioService != null) {
							if (Audio474547.this.isPlaylistPlaying()) {
								Audio474547.this.audioService.seekTo(progress);
							}

							Audio474547.this.setCurrentTime(TimeFormat.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekbar.setEnabled(false);
				this.seekbar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	private void resetSeekbar() {
		if (this.seekbar == null) {
			this.seekbar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekbar != null) {
			this.seekbar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), and for a present
	 * playlist its player state name and current index. commit writes synchronously before onPause
	 * returns.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstItem);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					edit.commit();
				}

			}
		}
	}

	/**
	 * Moves the list cursor, then plays through the service only if the adapter yields a track at
	 * that index. When the service is not bound yet, the play intent itself is used to bind, and
	 * serviceBindPending keeps onStart from binding a second time.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}

		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", trackIndex);
			this.startService(playIntent);
			// The title view is dropped, so the next setTrackTitle looks it up again.
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBindPending = true;
				this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}

	}

	private void setCurrentTime(String timeString) {
		if (this.timeCurrent == null) {
			this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeCurrent != null) {
			this.timeCurrent.setText(timeString);
		}

	}

	private void setTotalTime(String timeString) {
		if (this.timeTotal == null) {
			this.timeTotal = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.timeTotal != null) {
			this.timeTotal.setText(timeString);
		}

	}

	private void setTrackTitle(String status) {
		// statusText is recorded even when the view is not found, so the text can still be saved
		// and restored.
		this.statusText = status;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(status);
		}

	}

	/**
	 * Builds "title (artist, album, year)" with only the present parts, then adds the uri for
	 * remote items. Example: title "Song", artist "Band", album "Live", no year gives "Song (Band,
	 * Live)". With no title, the uri alone is used. The result always goes through the
	 * listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				trackDesc = title;
				if (hasArtist || hasAlbum || hasYear) {
					trackDesc = title + " (";
					if (hasArtist) {
						trackDesc = trackDesc + artist;
						if (hasAlbum) {
							trackDesc = trackDesc + ", " + album;
						}

						if (hasYear) {
							trackDesc = trackDesc + ", " + year;
						}
					} else if (hasAlbum) {
						trackDesc = trackDesc + album;
						if (hasYear) {
							trackDesc = trackDesc + ", " + year;
						}
					} else if (hasYear) {
						trackDesc = trackDesc + year;
					}

					trackDesc = trackDesc + ")";
				}

				if (item.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc = trackDesc + " ";
					}

					trackDesc = trackDesc + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackDesc = item.uri;
			}
		}

		return this.getString(R.string.listening_to, trackDesc);
	}

	/**
	 * Starts the blink ticks that toggle timeCurrent. startBlinking is used while a track is
	 * paused.
	 */
	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void stopBlinking() {
		// After stopping, the label is made visible so a stop during the hidden phase does not
		// leave the time blank. Nothing happens before timeCurrent has been found.
		if (this.blinker != null && this.timeCurrent != null) {
			this.blinker.stop();
			this.timeCurrent.setVisibility(View.VISIBLE);
		}

	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	private boolean isPlaylistPlaying() {
		// True only when both the service and a playlist exist and isSamePlaylist matches them.
		// Every "is this screen in control of playback" check goes through this.
		return this.audioService != null && this.playlist != null ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
	}

	private boolean isNewHtml(String newHtml) {
		// A null uri never counts as new, and a uri equal to lastBadHtml is refused.
		return newHtml != null && !newHtml.equals(this.lastBadHtml);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		// One listener serves both buttons, and it tells them apart by the which value.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}

	private void showToast(String message) {
		// Null or empty messages are ignored. The single Toast is created lazily and gets its text
		// replaced.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}

		}
	}

	/**
	 * Expansion request to the playlist manager. A playlist carrying the path, source, modes and
	 * owner class is placed through setLoadedPlaylist before the service starts. The four resource
	 * array ids and the JSON file name go as extras, and SAVE_AFTER_EXPANDING asks for the result
	 * to be written. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
	 * it.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.prideno.a_zaman.Audio474547.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio474547_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio474547/playlist_904551_794654_474547";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio474547_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474547_track_files);
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474547_track_titles);
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474547_track_descriptions);
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474547_track_types);
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", "Audio474547_playlist.json");
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(loadIntent);
		this.startRefreshSpin();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.prideno.a_zaman.Audio474547.PlaylistManager.action.SAVE", null, this, Audio474547_PlaylistManager.class);
		saveIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", "Audio474547_playlist.json");
		// The current list is passed through the static setter before the SAVE intent starts the
		// service.
		Audio474547_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * Applies the mode to the service, the local list, the icon and the stored preference, in that
	 * order. A null or empty toastMessage shows nothing, which is how menu choices change the mode
	 * silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			// The local list is reshuffled when shuffle is switched on. Switching it off only
			// changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Only reshuffle the service's list when it does not already share our order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int iconColor;
			// SEQUENTIAL resets the plain shuffle drawable with the inactive color. SHUFFLE keeps
			// the current drawable and applies the active color.
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = this.inactiveIconColor;
					break;
				case SHUFFLE:
					iconColor = this.activeIconColor;
					break;
				default:
					shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int iconColor;
			// OFF shows the plain repeat icon as inactive, ONE_TRACK shows the repeat-one icon as
			// active, and ALL_TRACKS shows the plain icon as active.
			switch(repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = this.inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = this.activeIconColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColor = this.activeIconColor;
					break;
				default:
					repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.prideno.a_zaman.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded list replaces this screen's
	 * list and is reconciled with the service, a missing file triggers an expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playing;
			Playlist loadedPlaylist;
			if ("com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced. "playing" means the service has no list,
				// or has the same list as the one about to be replaced.
				playing = Audio474547.this.audioService != null && (Audio474547.this.audioService.getPlaylist() == null || Audio474547.this.audioService.getPlaylist().isSamePlaylist(Audio474547.this.playlist));
				// The stored modes override whatever modes the loaded list carries.
				Playlist.RepeatMode repeatMode = Audio474547.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio474547.this.getShuffleMode();
				loadedPlaylist = Audio474547_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					Audio474547.this.playlist = loadedPlaylist;
					Audio474547.this.playlist.repeatMode = repeatMode;
					Audio474547.this.playlist.shuffleMode = shuffleMode;
					Audio474547.this.mergeServicePlaylist(Audio474547.this.playlist);
					Audio474547.this.refreshTrackList();
					Audio474547.this.updateModeIcons();
					// A loaded list is written back at once through the SAVE action.
					Audio474547.this.savePlaylist();
					if (playing) {
						Audio474547.this.audioService.setPlaylist(Audio474547.this.playlist);
						// The service takes the new instance when it was on the old list or had
						// none.
						Audio474547.this.audioService.startPosition = 0;
					}

					Audio474547.this.refreshPlaybackUi();
					if (Audio474547.this.audioService != null && Audio474547.this.isPlaylistPlaying() && Audio474547.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						Audio474547.this.startBlinking();
					}

					// A track info wait dialog restored before the playlist arrived looks its
					// track up now.
					if (Audio474547.this.pendingTrack != null && Audio474547.this.trackInfoTask == null) {
						Audio474547.this.showDialog(3);
					}
				}
				return;
			}

			if ("com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The JSON file could not be loaded, so the list is built by expansion, which also
				// saves it.
				Audio474547.this.expandPlaylist();
				return;
			}

			// Same reconciliation as for a loaded list. No save is started here, because the
			// expansion request already asked for one, and the spinner is stopped.
			if ("com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playing = Audio474547.this.audioService != null && (Audio474547.this.audioService.getPlaylist() == null || Audio474547.this.audioService.getPlaylist().isSamePlaylist(Audio474547.this.playlist));
				Playlist.RepeatMode repeatMode = Audio474547.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio474547.this.getShuffleMode();
				loadedPlaylist = Audio474547_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					Audio474547.this.playlist = loadedPlaylist;
					Audio474547.this.playlist.repeatMode = repeatMode;
					Audio474547.this.playlist.shuffleMode = shuffleMode;
					Audio474547.this.mergeServicePlaylist(Audio474547.this.playlist);
					Audio474547.this.refreshTrackList();
					Audio474547.this.updateModeIcons();
					if (playing) {
						Audio474547.this.audioService.setPlaylist(Audio474547.this.playlist);
						Audio474547.this.audioService.startPosition = 0;
					}

					// A track info wait dialog restored before the playlist arrived looks its
					// track up now.
					if (Audio474547.this.pendingTrack != null && Audio474547.this.trackInfoTask == null) {
						Audio474547.this.showDialog(3);
					}
				}

				Audio474547.this.stopRefreshSpin();
				return;
			}

			// Only the ERROR action reaches the status switch. Of the statuses, only
			// ERROR_EXPANDING has an effect here, stopping the spinner.
			if (!"com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.prideno.a_zaman.Audio474547.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio474547.this.stopRefreshSpin();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Any cache status change or load rebuilds the list through refreshTrackList, which also
	 * re-applies the saved scroll row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshTrackList();
		}
	}

	/**
	 * Player broadcasts are ignored unless this screen's list is the one the service plays.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio474547.this.isPlaylistPlaying()) {
				return;
			}

			if ("com.prideno.a_zaman.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.prideno.a_zaman.extra.STATE");
				intent.getIntExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlayerState. Preparing resets the time
				// and shows pause, Stopped resets the seekbar and blanks a real title, Playing
				// refreshes the whole UI, and Paused shows play and starts the blink.
				switch(AudioService.PlayerState.valueOf(stateString)) {
					case Preparing:
						if (Audio474547.this.audioService != null) {
							Audio474547.this.setTrackTitle(Audio474547.this.audioService.getNowPlayingText());
						}

						Audio474547.this.updatePlayPauseButtons(true);
						Audio474547.this.stopBlinking();
						if (Audio474547.this.seekbar != null) {
							Audio474547.this.seekbar.setProgress(0);
						}

						Audio474547.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio474547.this.resetSeekbar();
						Audio474547.this.updatePlayPauseButtons(false);
						Audio474547.this.stopBlinking();
						if (Audio474547.this.statusText != null && !Audio474547.this.statusText.equals(Audio474547.this.getString(R.string.no_track))) {
							Audio474547.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio474547.this.refreshPlaybackUi();
						Audio474547.this.updatePlayPauseButtons(true);
						Audio474547.this.stopBlinking();
						break;
					case Paused:
						Audio474547.this.updatePlayPauseButtons(false);
						Audio474547.this.startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = Audio474547.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.prideno.a_zaman.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio474547.this.seekbar != null) {
					// A missing SEEK_POSITION extra moves the seekbar to 0.
					int position = intent.getIntExtra("com.prideno.a_zaman.extra.SEEK_POSITION", 0);
					Audio474547.this.seekbar.setProgress(position);
					Audio474547.this.setCurrentTime(TimeFormat.format(position));
				}
				return;
			}

			if ("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.prideno.a_zaman.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped with a real title on screen, the
				// title is blanked instead of replaced.
				if (newText == null || newText.length() == 0) {
					newText = Audio474547.this.getString(R.string.no_track);
				} else if (Audio474547.this.audioService != null && Audio474547.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio474547.this.statusText != null && !Audio474547.this.statusText.equals(Audio474547.this.getString(R.string.no_track))) {
					newText = "";
				}

				Audio474547.this.setTrackTitle(newText);
				return;
			}

			if (!"com.prideno.a_zaman.broadcast.TRACK_CHANGED".equals(action) && "com.prideno.a_zaman.broadcast.ERROR".equals(action)) {
				// On the ERROR action, the service's error message replaces the title when one is
				// supplied.
				String errorMessage = intent.getStringExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio474547.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with the player's state,
	 * on a background thread. It reads the activity's fields directly and checks isCancelled on
	 * every loop pass, so onStop can cancel it midway. It returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio474547 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist list = this.activity.playlist;
			boolean syncNeeded = false;
			if (list != null && this.activity.cacheService != null) {
				boolean storageReady = NetworkState.isStorageReady();
				boolean downloadAllowed = NetworkState.isAvailable();
				int size;
				int i;
				AudioItem track;
				// With the service present, the loop also tracks which track is playing. Without
				// it, only the file checks run.
				if (this.activity.audioService != null) {
					boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem playingItem = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					size = this.activity.playlist.size();

					for(i = 0; i < size && !this.isCancelled(); ++i) {
						track = this.activity.playlist.getItem(i);
						if (track != null) {
							String idUri = track.uri;
							boolean isPlayingTrack = track.isSameTrack(playingItem);
							if (this.activity.cacheService.isTracked(idUri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(idUri);
								// A complete entry whose file is gone is marked incomplete. A
								// DOWNLOADED entry becomes complete if its file exists, or NONE if
								// it does not.
								if (cacheItem.complete) {
									if (!this.isFileCached(cacheItem, storageReady)) {
										this.activity.cacheService.setComplete(idUri, false);
										syncNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (this.isFileCached(cacheItem, storageReady)) {
										this.activity.cacheService.setComplete(idUri, true);
									} else {
										this.activity.cacheService.setStatus(idUri, CacheItem.CacheState.NONE);
									}

									syncNeeded = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With a network connection, QUEUED entries for downloadable
								// non-stream tracks are queued again.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isLiveStream()) {
										this.activity.cacheService.enqueueDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isPlayingTrack)) {
									this.activity.cacheService.setStatus(idUri, CacheItem.CacheState.STOPPED);
									syncNeeded = true;
								}
							}

							// The playing track's entry is set to STREAMING or PLAYING while the
							// service plays, or PAUSED while paused. In any other player state the
							// entry is left as it is.
							if (playing && isPlayingTrack) {
								CacheItem.CacheState playState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}

									playState = CacheItem.CacheState.PAUSED;
								}

								this.activity.cacheService.setStatus(idUri, playState);
								syncNeeded = true;
							}
						}
					}
				} else {
					size = this.activity.playlist.size();

					// Without the service, only the file checks run. Entries that are already
					// correct are skipped, and every change sets syncNeeded.
					for(i = 0; i < size && !this.isCancelled(); ++i) {
						track = this.activity.playlist.getItem(i);
						if (track != null) {
							String idUri = track.uri;
							if (this.activity.cacheService.isTracked(idUri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(idUri);
								if (cacheItem.complete) {
									if (this.isFileCached(cacheItem, storageReady)) {
										continue;
									}

									this.activity.cacheService.setComplete(idUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (this.isFileCached(cacheItem, storageReady)) {
										this.activity.cacheService.setComplete(idUri, true);
									} else {
										this.activity.cacheService.setStatus(idUri, CacheItem.CacheState.NONE);
									}
								}

								syncNeeded = true;
							}
						}
					}
				}
			}

			return new Boolean(syncNeeded);
		}

		/**
		 * A file counts as cached only while storage is ready. Without it every check fails, and
		 * complete entries are marked incomplete.
		 */
		private boolean isFileCached(CacheItem cacheItem, boolean storageReady) {
			return storageReady && this.activity.hasCachedFile(cacheItem.fileName);
		}

		@Override
		protected final void onPostExecute(Boolean syncNeeded) {
			// The rows are redrawn only when the task was not cancelled and some entry changed.
			if (!this.isCancelled() && syncNeeded && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Bridges StreamInfoTask to the activity. Results go to showTrackInfo, and errors with codes
	 * -3 and -1 store their parseResult in lastBadHtml so isNewHtml refuses a repeat lookup. Other
	 * codes record nothing.
	 */
	static final class TrackDialogListener implements AudioDialogHost.DialogListener {
		final Audio474547 outer;
		final AudioItem item;

		TrackDialogListener(Audio474547 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onDialogResult(TrackMetadata result) {
			outer.showTrackInfo(item, result);
		}

		@Override
		public final void onDialogError(String parseResult, int resultCode) {
			switch (resultCode) {
				case -3:
				case -1:
					outer.lastBadHtml = parseResult;
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Posted when dialog 3 has no track to look up. It removes the wait dialog and shows a long
	 * toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio474547 outer;

		TrackInfoErrorRunnable(Audio474547 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
	        outer.removeDialog(3);
	        Toast.makeText(outer, R.string.unable_to_get_track_info, 
	        		Toast.LENGTH_LONG).show();
		}

	}
}
