/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar and times) and drives three services: AudioService plays the
 * tracks, AudioCacheService downloads and caches track files, and Audio476653_PlaylistManager
 * loads, saves and expands the playlist. onStart binds the two bound services and registers the
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so every
 * service call must tolerate a null or stale reference. The playlist is either built from resource
 * arrays in onCreate or arrives from the manager's broadcasts, after which it is handed to
 * AudioService and the list adapter. Player widgets follow AudioService broadcasts, but only while
 * the service holds the same playlist as this screen. Shuffle and repeat modes are kept in
 * SharedPreferences, and track-info dialogs use showDialog with state fields that
 * onSaveInstanceState carries across recreation.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is passed three times to PlaylistAdapter in refreshPlaylistView, once per listener
 * role, so row taps reach onTrackClick and row long-presses reach onCreateTrackContextMenu, while
 * onClick handles the control bar buttons.
 */
public class Audio476653 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

	/**
	 * Lowercases the activity type and adds a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Passed as the FILENAME extra on every load, save and expand request and to createLoadIntent,
	 * so all of them work on the same stored playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio476653_playlist.json";

	/**
	 * Set as the expander path both when the playlist is built from resources in onCreate and when
	 * expandPlaylist seeds the manager, so the two builds describe the same playlist.
	 */
	private static final String PLAYLIST_PATH = "Audio476653/playlist_904551_794654_476653";

	/**
	 * Both preference values hold an enum constant's name(); getRepeatMode and getShuffleMode turn
	 * them back with valueOf, so any other stored text would make valueOf throw.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Name of the SharedPreferences file that holds the shuffle and repeat modes; the saved list
	 * position and current track go to getPreferences instead.
	 */
	private static final String SETTINGS_NAME =
			"com.example_dev.a_zaman.AudioActivity";

	/**
	 * Error broadcast from the playlist manager; its STATUS extra names a PlaylistStatus that
	 * PlaylistManagerReceiver switches on.
	 */
	private static final String ACTION_ERROR =
			"com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.ERROR";

	/**
	 * The CONFIG_ keys below name instance-state bundle entries written in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private static final String CONFIG_SHOWING_TRACK_INFO =
			"ShowingTrackInfo";

	private static final String CONFIG_LAST_BAD_HTML =
			"LastBad7Html";

	private static final String CONFIG_START_PROGRESS_WHEN_ACTION_READY =
			"StartProgressWhenActionReady";

	private static final String CONFIG_NEED_REFRESH_ACTION =
			"NeedRefreshAction";

	private static final String CONFIG_PLAYLIST_IS_EXPANDABLE =
			"PlaylistIsExpandable";

	private static final String CONFIG_STATUS_TEXT =
			"StatusText";

	private static final String CONFIG_TRACK_INFO_TITLE =
			"TrackInfoTitle";

	private static final String CONFIG_TRACK_INFO_ALBUM =
			"TrackInfoAlbum";

	private static final String CONFIG_TRACK_INFO_ARTIST =
			"TrackInfoArtist";

	private static final String CONFIG_TRACK_INFO_YEAR =
			"TrackInfoYear";

	private static final String CONFIG_TRACK_INFO_SHOUTCAST =
			"TrackInfoShoutcast";

	private static final String CONFIG_TRACK_INFO_DESCRIPTION =
			"TrackInfoDescription";

	private static final String CONFIG_TRACK_INFO_SCROLL_Y =
			"TrackInfoScrollY";

	/**
	 * showDialog ids: the progress dialog starts the info lookup in onPrepareDialog, and the
	 * lookup ends in showTrackInfo, which swaps it for the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Intent extra naming a track index to play once the service and playlist are ready; onCreate
	 * reads it with -1 meaning none.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK =
			"AutoPlayTrack";

	private static final String EXTRA_FROM_NOTIFICATION =
			"fromNotification";

	/**
	 * Each code doubles as the request type handed to requestStoragePermission and as the runtime
	 * permission request code, and onRequestPermissionsResult maps 1, 2 and 3 to RingtoneManager's
	 * ringtone, notification and alarm types.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;

	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;

	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending sound request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * One static checker serves every instance of this activity; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();

	/**
	 * -1 marks the accent colour as not yet resolved; onCreate fills it from the theme, and the
	 * share fallbacks pass it to getAppName.
	 */
	int accentColor = -1;

	private int toolbarColor;

	/**
	 * 0xDF is the alpha byte, so both defaults are white at about 87% opacity until
	 * applyThemeColor replaces them; controlColor tints active controls and indicatorColor the
	 * inactive shuffle and repeat icons.
	 */
	private int controlColor = 0xDFFFFFFF;

	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The activity's own playlist; null until onCreate builds it or the playlist manager
	 * broadcasts one, and onServiceConnected may replace it with the service's queue object when
	 * both are the same playlist.
	 */
	private Playlist playlist;

	protected LinearLayoutManager layoutManager;

	private boolean needRefreshAction;    // was playlist expansion initiated at any point during the lifetime of this activity?

	private boolean playlistExpandable;   // was this activity's playlist expandable at last check?

	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation, and the flag survives recreation through the bundle.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * Last text given to setTrackTitle; other methods compare it with the "no track" string to
	 * decide whether the title may be replaced.
	 */
	private String statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View trackInfoView;

	/**
	 * Track whose details are being looked up; saved under "GettingTrackInfo" so a recreated
	 * activity resumes the lookup, and cleared when the lookup finishes or is cancelled.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	DetailsTask pendingTrackTask;

	/**
	 * Compared by isNewBadHtml against a live stream's uri; a stream whose uri equals it is shown
	 * with empty metadata instead of being fetched. Declared volatile, so a write from any thread
	 * is seen by later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Vertical scroll offset of the info dialog; captured in onSaveInstanceState, applied by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings feed the info dialog; onPrepareDialog hides a section with its heading
	 * and divider when its string is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * True while the info dialog is shown; its OK button and cancel clear it, and onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	protected RecyclerView recyclerView;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * The sound request in progress and its track index; -1 means none. They outlive the trip to
	 * the system settings screen so onActivityResult and onRequestPermissionsResult can finish the
	 * request.
	 */
	private int permissionRequestCode = -1;

	private int permissionRequestTrack = -1;

	/**
	 * serviceBinding is set as soon as bindService is called so onStart does not bind twice while
	 * the connection is pending; serviceBound is set on connection, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationSoundEnabled = true;

	private boolean alarmSoundEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * When set, track 0 is played once both the playlist and the service are available;
	 * onServiceConnected and refreshPlaylistView clear it after acting.
	 */
	private boolean autoPlayPending;

	/**
	 * Local broadcasts stay inside this app's process; every receiver here is registered on this
	 * manager in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Null until onServiceConnected and again after onDestroy, so every use is guarded.
	 */
	private AudioService audioService;

	private TextView titleView;

	/**
	 * Flipped by each blinker run so the current-time text alternates between shown and hidden.
	 */
	private boolean timeTextVisible = false;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Binding callbacks for AudioService; onStart and playTrack bind with this connection, and
	 * onStop unbinds it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the binder's serviceReference; the checks below
			// allow for this yielding null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Refreshes the controls first so they reflect the service even when no playlist is
			// set yet.
			updatePlayerUi();  // update player state visuals immediately

			// A paused service that holds this playlist makes the current time blink, as the
			// Paused broadcast would.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				// Set up playlist if possible
				Playlist serviceQueue = audioService.getPlaylist();

				// A non-empty service queue that is the same playlist is adopted, so the activity
				// and service share one object with one current index and order; a non-empty queue
				// for another playlist is left alone, and an empty or missing one is replaced by
				// ours.
				if (serviceQueue != null && serviceQueue.size() != 0) {
					if (playlist.isSamePlaylist(serviceQueue)) {
						// Switch to playing the service queue
						playlist = serviceQueue;
						// Position 0 and autoplay off leave playback to the explicit play requests
						// below.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

						if (adapter != null) {
							adapter.setPlaylist(serviceQueue);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track named in the launch intent wins over the generic auto-play of track 0;
				// both markers are cleared so the play happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn last, after the playlist and service have been matched up.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private AudioCacheContract cacheBinder;

	/**
	 * Binding callbacks for the cache service; on connection it switches to the shared cache file,
	 * merges this activity's old cache file into it, and runs a CacheUpdateTask once the cache has
	 * loaded.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			// Switching to the shared file comes before the merge so the merged entries land in
			// that file.
			audioCacheService.switchFile("audio_cache.dat");

			audioCacheService.mergeAndDelete("Audio476653_cache.dat");

			// The owner is set before the task can run, because doInBackground reads the playlist
			// and both services through it.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.owner = Audio476653.this;
			// whenLoaded receives the task's execute method, so the reconciliation starts only
			// after the cache contents are available.
			audioCacheService.whenLoaded(cacheUpdateTask::execute);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// onStop also clears cacheBound itself, since unbinding does not deliver this
			// callback.
			cacheBound = false;
			cacheBinder = null;
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Registered in onStart for the set-ringtone service's success and error actions, and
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

	// BroadcastReceiver for handling service callbacks
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Any cache status or loaded broadcast rebuilds the list view through this receiver.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// BroadcastReceiver for updating track list when expanded
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Each run shows the time text when the flag is set, hides it otherwise, then flips the flag,
	 * so successive runs from BlinkController alternate the two.
	 */
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeTextVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	private SeekBar seekBar;

	private final Handler handler = new Handler();

	// Monitor playback progress
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getCurrentPosition();
					String timeString;

					// The service reports -1 when it has no position; the text then falls back to
					// "0:00".
					if (time != -1) {
						seekBar.setProgress(time);
						timeString = TimeFormat.format(time);
					} else {
						seekBar.setProgress(time);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					// The runnable reposts itself one second later only while the service plays,
					// so the loop stops on pause or stop; updatePlayerUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Rotation of the default display recorded in onCreate; -1 means it could not be read.
	 */
	private int displayRotation = -1;

	/**
	 * Set only when onCreateOptionsMenu keeps the refresh action; the refresh animation expands
	 * and collapses this item's action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Held so onStop can cancel the reconciliation started by the cache connection.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Track index taken from the launch intent; -1 means none, and it is reset to -1 once acted
	 * on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved dialog and status
	 * state, reads the launch intent and then picks the playlist source: a stored or expanded list
	 * through the playlist manager, or a fixed list built here from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476653_activity_title);

		// The stub exists only before its first inflation; after inflation the controls are found
		// by their own ids.
		ViewStub stub =
				(ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubChild = stub.inflate();
			if (stubChild == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Fields already set are kept; otherwise the buttons are looked up, and any that the
		// layout lacks are skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}
		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}

		// Optional shuffle and repeat mode buttons should not impede.

		ImageButton imgShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgShuffle != null) {
			imgShuffle.setOnClickListener(this);
		}

		ImageButton imgRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imgRepeat != null) {
			imgRepeat.setOnClickListener(this);
		}

		// The layout must contain the recycler; unlike the buttons it is used without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ContextUtils.getAccentColor(this);
		}

		// True when the info dialog was open or a lookup was still pending when the previous
		// instance saved its state.
		boolean showingAtSavedState;
		if (savedInstanceState != null) {
			showingAtSavedState = savedInstanceState.getBoolean(CONFIG_SHOWING_TRACK_INFO);
			showingTrackInfo = showingAtSavedState;
			lastBadHtml = savedInstanceState.getString(CONFIG_LAST_BAD_HTML);
			// A restored pending item means the progress dialog is also restored, and its
			// preparation restarts the lookup.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingAtSavedState = true;
			}
			trackInfoTitle =
					savedInstanceState.getString(CONFIG_TRACK_INFO_TITLE);
			trackInfoAlbum =
					savedInstanceState.getString(CONFIG_TRACK_INFO_ALBUM);
			trackInfoArtist =
					savedInstanceState.getString(CONFIG_TRACK_INFO_ARTIST);
			trackInfoYear =
					savedInstanceState.getString(CONFIG_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState.getString(CONFIG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(CONFIG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
					savedInstanceState.getInt(CONFIG_TRACK_INFO_SCROLL_Y, 0);

			// Re-applies the saved title, which may be an error message, before the service can
			// report anything.
			statusText = savedInstanceState.getString(CONFIG_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady =
					savedInstanceState.getBoolean(CONFIG_START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction =
					savedInstanceState.getBoolean(CONFIG_NEED_REFRESH_ACTION);

			playlistExpandable =
					savedInstanceState.getBoolean(CONFIG_PLAYLIST_IS_EXPANDABLE);
		} else {
			showingAtSavedState = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 is the default when no track was requested.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// Only when the manager is neither loading nor expanding does this instance start work of
		// its own; otherwise it waits for the manager's broadcast. An expandable list is loaded
		// from the stored file, with a maximum age of 0 ms while an info dialog is being restored
		// and 86,400,000 ms (24 × 60 × 60 × 1000, one day) otherwise.
		if (!Audio476653_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio476653_track_types,
							R.array.Audio476653_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Try saved file first
				loadPlaylist(showingTrackInfo || showingAtSavedState ? 0L : 86400000L);
			} else {
				// A non-expandable playlist is built here from the four resource arrays, so it is
				// ready at once without any broadcast.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_PATH;
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio476653_track_files,
						R.array.Audio476653_track_titles,
						R.array.Audio476653_track_descriptions,
						R.array.Audio476653_track_types);
				// Modes come from the saved preferences so the list starts with the user's last
				// shuffle and repeat choice.
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				// refreshPlaylistView creates the adapter and may start a pending auto-play.
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// Avoids refresh-action reappearance on orientation changes
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy both flags follow whether the list
				// can be expanded; after recreation the saved values stay.
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio476653_track_types,
								R.array.Audio476653_track_files);
			}

			// The menu is not built yet at this point, so startRefreshAnimation usually only marks
			// the animation as pending.
			if (Audio476653_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make volume hardware buttons control playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display can be null, in which case the rotation stays at -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the control colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Sends the LOAD action with the playlist file name and maximum age to the manager; the answer
	 * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.prideno.a_zaman.Audio476653.PlaylistManager.action.LOAD",
				null,
				this,
				Audio476653_PlaylistManager.class);
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * A white swatch is not used as the control bar background, but its text colour is still
	 * applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	private void applyThemeColor(int desiredSelectedColor) {
		// -1 is the derive-from-theme sentinel. It equals opaque white (0xFFFFFFFF), so an opaque
		// white text colour takes this path too. With no toolbar theme, controlColor keeps
		// its previous value.
		if (desiredSelectedColor == -1) {
			// Derive the control color from the toolbar theme
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				desiredSelectedColor = ThemeUtils.getTextColor(
						ThemeUtils.createThemedContext(this, themeResId));
				this.controlColor = desiredSelectedColor;
			}
		} else {
			this.controlColor = desiredSelectedColor;
		}

		// Without a toolbar theme the indicators share the control colour; with one they get the
		// theme's inactive variant of it.
		indicatorColor = controlColor;
		int toolbarThemeResId =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(
					ThemeUtils.createThemedContext(this, toolbarThemeResId), controlColor);
		}

		// Play, pause, previous, next and the time and title texts get controlColor; the shuffle
		// and repeat icons get indicatorColor, which the mode indicators later replace per mode.
		// Views missing from the layout are skipped.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(controlColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(controlColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(controlColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null, so the fallbacks to the playlist, the service and SEQUENTIAL
	 * apply only when no preferences object is returned. With no stored value the default name is
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null) {
			String shuffleModeName =
					settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default and the
	 * last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null) {
			String repeatModeName =
					settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Redraws both mode icons from the stored modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is stored only while the info dialog is shown and its view exists;
	 * otherwise onCreate reads the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString(CONFIG_LAST_BAD_HTML, lastBadHtml);
		bundle.putBoolean(CONFIG_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				bundle.putInt(CONFIG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		bundle.putString(CONFIG_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(CONFIG_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(CONFIG_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(CONFIG_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(CONFIG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(CONFIG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		bundle.putBoolean(CONFIG_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
		bundle.putBoolean(CONFIG_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(CONFIG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(CONFIG_STATUS_TEXT, statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On return from the system write-settings screen the permission is checked again rather than
	 * trusting the result code; if it is granted the pending request moves on to the storage
	 * permission, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
					requestStoragePermission(permissionRequestCode, permissionRequestTrack);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The seek bar is looked up on every call because onStop clears the field. When the service is
	 * absent or holds another playlist the controls are reset to an idle "no track" state and the
	 * rows are redrawn; otherwise the bar is scaled to the track duration and filled from the
	 * service.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Set up seek bar display
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				int duration = audioService.getDuration();

				seekBar.setMax(duration);

				// Don't overwrite title if pending on a failed initialization
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				String timeString;
				int time = audioService.getCurrentPosition();

				if (time != -1) {
					seekBar.setProgress(time);

					timeString = TimeFormat.format(time);
				} else {
					seekBar.setProgress(0);

					timeString = "0:00";
				}
				setCurrentTimeText(timeString);

				// The duration is read again for the total-time text; -1 means the service could
				// not report one.
				duration = audioService.getDuration();
				if (duration != -1) {
					timeString = TimeFormat.format(duration);
				} else {
					timeString = "0:00";
				}
				setTotalTimeText(timeString);

				// The once-per-second updater is started only while playing; a paused track shows
				// its position without ticking.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A user drag seeks the service only while it holds this playlist, but the time text
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
													  boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormat.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	// The important onStop() method performs cleanup in step with onStart()
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio476653_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next onStart looks them up again.
		titleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels an unfinished info lookup so its result is not delivered to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Binds AudioService with its START action and player type 0, binds the cache service,
	 * registers each receiver once, and refreshes the controls; until the service connects the
	 * controls show the idle state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Bind from here, per documentation
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.prideno.a_zaman.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.broadcast.STATE_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.POSITION_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.TRACK_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prideno.a_zaman.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * statusText is recorded even when the title view is missing, so later checks see the latest
	 * text.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * The time views are looked up once and cached; a layout without them is skipped.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Moves the seek bar back to the start and shows "0:00" as the current time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Play hands this playlist to the service and asks it to play the current index, or 0 without
	 * a playlist. Previous and next move only the local cursor when the service holds another
	 * playlist, and send service actions otherwise. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Play button
				if (audioService != null) {
					// Ensure music service has latest track list
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					playIntent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause button
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// Stop button
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous button
				if (!isPlayingPlaylist()) {
					// The local cursor changes without playback, so only the rows are redrawn to
					// show the new current track.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					startService(new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.next) {
				// Next button
				if (!isPlayingPlaylist()) {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					startService(new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri is never new. For example,
	 * with lastBadHtml null any non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is unbound or the file name is null or empty; otherwise the
	 * file at the service's path for that name must exist.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Metadata is compared with TrackMetadata.empty() by reference, not by equals. With stream
	 * metadata the song title follows the track title after two line separators, and the stream
	 * text lists status, current and unique listeners, peak, maximum and bitrate, one per line.
	 * Artist, album and year are set empty, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
		String shoutcastInfo;
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					trackItem.title + newline + newline + metadata.getSongTitle() : trackItem.title;
			shoutcastInfo = getString(metadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) +
					newline +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
					newline +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
					newline +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) +
					newline +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Lookup callbacks may run off the UI thread, so the dialog work is posted to the handler,
	 * which belongs to the thread that created the activity. The pending markers are cleared at
	 * once so a late broadcast does not start another lookup.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
		pendingTrackTask = null;
		pendingTrackItem = null;

		// Show track info in the UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed so the next lookup
					// builds it anew and runs onPrepareDialog again.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(trackItem, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over, as showTrackInfo starts: no task or item is pending any more.
	 */
	void resetTrackInfoState() {
		pendingTrackTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Puts the next shown info dialog back at the top.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops an info dialog made for an earlier track, so showDialog makes its views anew and
	 * onPrepareDialog fills them from the trackInfo fields.
	 */
	void refreshTrackInfoViews() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Records the request, then explains the need for the write-settings permission; OK opens the
	 * system screen for this package and continues in onActivityResult, while Cancel or back
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		permissionRequestCode = requestType;
		permissionRequestTrack = trackIndex;

		// Display a dialog with rationale.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
					}
				});
	}

	/**
	 * With storage permission already granted the sound is set at once and the pending request is
	 * cleared. Otherwise the permission is requested with the request type as its code, after a
	 * rationale dialog when the system suggests one, and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void requestStoragePermission(final int requestType, final int trackIndex) {
		permissionRequestCode = requestType;
		permissionRequestTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {

			// Provide an additional rationale to the user if the permission was not granted
			// and the user would benefit from additional context for the use of the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {

				// Display a dialog with rationale.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio476653.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestTrack = -1;
							}
						});

			} else {
				// Permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestType);
			}
		} else {
			// Permission is already granted - act on the requested mode.
			switch (requestType) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionRequestTrack = -1;
		}
	}

	/**
	 * One click listener serves both buttons, telling them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener confirmListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; closing it
	 * in either way clears showingTrackInfo. The progress dialog's cancel stops the running lookup
	 * and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface cancelDialog) {
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs on every showDialog call, so it refills the info dialog from the fields, and for the
	 * progress dialog it starts the lookup that fits the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section follows one rule: a non-empty string shows its heading, divider and
			// text, while null or empty hides all three, so with an empty artist string the artist
			// heading, line and text are all gone.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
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

				View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
						trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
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

				View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) &&
						(trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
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

				View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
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

				View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height; it happens only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams whose uri equals lastBadHtml are shown at once with empty metadata;
				// other streams are queried by StreamInfoTask.
				if (trackItem.trackType.isLiveStream()) {
					if (!isNewBadHtml(trackItem.uri)) {
						showTrackInfo(trackItem, TrackMetadata.empty());
					} else {
						pendingTrackItem = trackItem;

						StreamInfoTask task = new StreamInfoTask(new Audio476653TrackMetadataListener(this, trackItem));
						pendingTrackTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				} else {
					pendingTrackItem = trackItem;

					Audio476653TrackInfoLoadListener callback = new Audio476653TrackInfoLoadListener(this, trackItem);

					// Files outside the app's assets are read by LocalInfoTask from their uri;
					// assets are opened below through the asset manager.
					if (!trackItem.isAsset()) {
						LocalInfoTask task =
								new LocalInfoTask(callback);
						pendingTrackTask = task;
						task.execute(new String[]{trackItem.uri});
					} else {
						// A dialog restored before the playlist has arrived waits for it, and
						// PlaylistManagerReceiver prepares it again then.
						if (playlist == null) {
							return;
						}
						AssetInfoTask task =
								new AssetInfoTask(callback);
						pendingTrackTask = task;
						try {
							// The playlist folder prefixes the asset name, so a folder "music" and
							// a uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
							// name as is.
							String fileName = trackItem.uri;
							String folder = playlist.folder;
							if ((folder != null) &&
									(!"".equals(folder))) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTrackTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio476653TrackInfoFallback(this, trackItem));
							}
						}
					}
				}
			} else {
				// With no pending item there is nothing to fetch: the dialog goes and says so.
				// Removal is posted so it runs after the current show call finishes.
				if (handler != null) {
					handler.post(new Audio476653TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Loads the content ad again once the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null)
				&& (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown; repeat defaults to the "off" entry for modes other than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int modeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The permission result carries only the request code, so the track comes from
	 * permissionRequestTrack; a denial does nothing. The pending request is cleared in every case,
	 * including unknown codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Share is removed or shown as an icon on the bar. The refresh entry stays only when the
	 * playlist was ever expandable here, and an animation requested before the menu existed starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items handled here return true; the rest go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.refresh) {
			// Saves position and playback state before expanding, so refreshPlaylistView can
			// scroll back to the same row afterwards.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.share) {
			// Share text comes from the service's now-playing title, with the uri appended for
			// remote tracks; without a service track it describes the local current item; if still
			// empty it names the app.
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + currentItem.uri;
				}
			} else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, ContextUtils.getAppName(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			// The shuffle entries leave handled false, so these items also reach the base class.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, adds the uri for remote tracks,
	 * and uses the uri alone when the title is empty. For title "Song", album "Live", artist
	 * "Band" and no year this gives "Song (Live, Band)". The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					track = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					track = title;
				}
			} else {
				String trackFile = item.uri;
				if ((trackFile != null) && (trackFile.length() > 0)) {
					track = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * The item id carries the track index and the group id the action; groups 1 to 4 and 6 match
	 * onCreateTrackContextMenu, and groups 11 to 19 cover playback and cache actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.trackType.isLiveStream();
						// The pending item is what onPrepareDialog reads to pick the lookup for
						// this track.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				return true;

			case 1:
				if (ringtoneEnabled) {
					// Setting a sound needs the write-settings permission first; once granted,
					// requestStoragePermission checks the storage permission and then sets the
					// sound.
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
					}
				}
				return true;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
					}
				}
				return true;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
					}
				}
				return true;

			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							String nowPlayingText = buildNowPlayingText(currentItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, ContextUtils.getAppName(this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				return true;

			// Builds a PLAY intent for this track, its playlist id, the manager prefix, its title
			// and a PendingIntent that reloads the stored playlist, wraps it in a PendingIntent
			// and gives it to the cache service to fire after downloading. Fresh request codes
			// from IdGenerator keep these PendingIntents apart from earlier ones.
			case 11:  // download track, then play it
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
						int resumeRequestCode = IdGenerator.next();
						Playlist playlistRef = playlist;
						String title = trackItem.title;
						Intent playServiceIntent = new Intent(
								"com.prideno.a_zaman.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playServiceIntent.putExtra(
								"com.prideno.a_zaman.extra.TRACK_INDEX",
								trackIndex);
						playServiceIntent.putExtra(
								"com.prideno.a_zaman.extra.PLAYER_TYPE",
								0);
						if (playlistRef != null) {
							playServiceIntent.putExtra(
									"com.prideno.a_zaman.extra.PLAYLIST_ID",
									playlistRef.playlistId);
						}
						playServiceIntent.putExtra(
								"com.prideno.a_zaman.extra.PLAYLIST_MANAGER_PREFIX",
								Audio476653_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playServiceIntent.putExtra(
									"com.prideno.a_zaman.extra.TITLE",
									title);
						}
						Intent loadIntent =
								Audio476653_PlaylistManager.createLoadIntent(
										this,
										PLAYLIST_FILENAME);
						playServiceIntent.putExtra(
								"com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent resumePendingIntent = PendingIntent.getService(this,
								resumeRequestCode,
								playServiceIntent,
								0);

						if (resumePendingIntent != null) {
							if (audioCacheService != null) {
								// Enqueue the download for this track,
								// passing the resume intent to start playback.
								audioCacheService.download(
										trackItem.uri,
										false,
										true,
										resumePendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.prideno.a_zaman.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra(
										"com.prideno.a_zaman.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.prideno.a_zaman.extra.AUTOPLAY_INTENT",
										resumePendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			// Queues the download without auto-play, through the bound cache service when possible
			// and a DOWNLOAD intent otherwise.
			case 12:  // add track to end of download queue
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(trackItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent(
								"com.prideno.a_zaman.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra(
								"com.prideno.a_zaman.extra.AUTOPLAY",
								false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			// Cancelling needs the bound cache service; otherwise nothing happens.
			case 13:  // cancel queued download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				return true;

			case 14: // play track
			case 15:
				playTrack(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				return true;

			// Pause and stop act only when the service holds this playlist and the track is its
			// current one.
			case 16: // pause playback
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				return true;

			case 17: // stop playback
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
					return true;
				}
				return true;

			// Seeks to 0 when the track is playing in the service, and resets the cached download
			// progress to 0 whenever the cache service is bound; the rows are redrawn if anything
			// changed.
			case 18: // rewind track to the start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setDownloadProgress(playlist.getTrackUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setDownloadProgress(playlist.getTrackUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// Deletes the track's cached file through the bound service, or with a DELETE intent
			// when unbound.
			case 19: // delete the track's cache
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(trackItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent(
								"com.prideno.a_zaman.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets and shuffles the local playlist, then the service's playlist; the service list is
	 * shuffled only if its order differs from the local one, so a list object shared by both is
	 * not shuffled twice. The mode is saved with commit, which writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it controlColor as active; other modes set the
	 * shuffle icon and tint it indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imgButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imgButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imgButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service and the local playlist, the icon is redrawn, and the choice is
	 * saved so getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with controlColor,
	 * while OFF and others use indicatorColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			switch (repeatMode) {
				case OFF:
					imgView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imgView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imgView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imgView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only when playing and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whether or not it is
	 * currently playing.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Before API 23 no separate permission is needed, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Stopping also forces the time text visible, in case the blinker had hidden it.
	 */
	private void stopTimeBlink() {
		if ((timeBlinker != null) &&
				(currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks mounted external storage, a valid index, a non-live track and, for ringtones, phone
	 * service, each failure ending in a toast; then it hands the item, playlist folder and sound
	 * type to SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem trackItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (trackItem != null) {
				if (trackItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					// The device has no phone service
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(
						this,
						SetRingtoneService.class);
				intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM", trackItem);
				intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other code throws.
	 */
	private String getSoundTypeName(int typeCode) {
		final int id;
		switch (typeCode) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + typeCode);
		}
		return getString(id);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's path, modes and owner,
	 * then asks it to expand from the resource arrays and save the result; the answer arrives as
	 * PLAYLIST_EXPANDED or an error broadcast.
	 */
	private void expandPlaylist() {
		Intent refreshIntent = new Intent(
				"com.prideno.a_zaman.Audio476653.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio476653_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio476653_PlaylistManager.setCurrentPlaylist(expander.build());

		refreshIntent.putExtra(
				"com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio476653_track_files);
		refreshIntent.putExtra(
				"com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio476653_track_titles);
		refreshIntent.putExtra(
				"com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio476653_track_descriptions);
		refreshIntent.putExtra(
				"com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio476653_track_types);
		refreshIntent.putExtra(
				"com.prideno.a_zaman.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		refreshIntent.putExtra(
				"com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or gives it the new playlist, then scrolls to the row saved
	 * by savePlaybackState. A pending auto-play starts only when the service is stopped, or paused
	 * on another playlist; the requested index is cleared even when playback does not start.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio476653));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
		if (mainPrefs != null) {
			int listIndex = mainPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Play a pending track if the service is idle
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * With no refresh item yet the animation is only marked pending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenActionReady = pending;
	}

	/**
	 * Also clears the pending mark, so a later menu does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * For an expandable playlist, coming back re-runs the step the manager last finished: an
	 * expanded list is expanded again, and a saved one is reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio476653_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476653_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The track is taken from the adapter at the same index that was set as current on the
	 * playlist. After the play request, an unbound service is bound with the same intent and the
	 * controls update once it connects; a bound one updates them at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (trackItem != null && audioService != null) {
			// Ensure music service has latest track list
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX",
					trackIndex);
			startService(playIntent);

			// Dropping the cached title view makes the next title update look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * The playlist is handed to the manager before the SAVE request, so the service finds it when
	 * it handles the intent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.prideno.a_zaman.Audio476653.PlaylistManager.action.SAVE",
				null,
				this,
				Audio476653_PlaylistManager.class);
		saveIntent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio476653_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row (0 when none is), and with a playlist also its player
	 * state and current index, with a synchronous commit.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences mainPrefs = getPreferences(MODE_PRIVATE);
			if (mainPrefs != null) {
				SharedPreferences.Editor mainPrefsEditor = mainPrefs.edit();
				if (mainPrefsEditor != null) {
					mainPrefsEditor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						mainPrefsEditor.putString("playerState", playlist.playerState.name());
						mainPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					mainPrefsEditor.commit();
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist inList) {
		if (audioService != null && inList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Comparison is prepared before isEqualTo is called. When the service list differs
				// from the activity's but is the same playlist as inList, the service's current
				// track is looked up in inList by item, then by uri. For example, if the service's
				// index 3 no longer holds its current item and that item sits at 5 in inList,
				// inList's index becomes 5.
				Playlist.prepareComparison();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(inList)) {
						return;
					}
					int serviceListIndex = serviceList.getCurrentIndex();
					if (serviceListIndex == -1 ||
							!AudioItem.areSame(serviceList.getItem(serviceListIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceListIndex = inList.indexOf(serviceTrack);
							if (serviceListIndex == -1) {
								serviceListIndex = inList.indexOfUri(serviceTrack.uri);
							}
						} else {
							serviceListIndex = -1;
						}
					}
					if (inList.isValidIndex(serviceListIndex)) {
						inList.setCurrentIndex(serviceListIndex);
					}
				}
				// The service's player state is copied whenever the service has a playlist, even
				// when no index moved.
				inList.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(inList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Adds entries with group ids that onContextItemSelected switches on and the track index as
	 * item id; the info entry needs a non-null item, and the ringtone entry also needs phone
	 * service.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneEnabled) && (hasPhoneService())) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshPlaylistView();
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;  // do not process messages from underlying service if not playing
			}

			if ("com.prideno.a_zaman.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.prideno.a_zaman.extra.STATE");
				intent.getIntExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant for valueOf.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already shows the pause button and a zeroed position while the
						// track loads.
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// Don't overwrite title if pending on a failed initialization
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.prideno.a_zaman.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int value = intent.getIntExtra("com.prideno.a_zaman.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTimeText(TimeFormat.format(value));
				}
			} else if ("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.prideno.a_zaman.extra.NOW_PLAYING_TEXT");

				// An empty text shows "no track"; a new text while stopped clears a title that is
				// not the "no track" text.
				if ((nowPlaying == null) ||
						(nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			} else if (!"com.prideno.a_zaman.broadcast.TRACK_CHANGED".equals(action)
					&& "com.prideno.a_zaman.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Takes the manager's current playlist after a load or expansion, keeps the stored modes,
	 * matches it with the service and redraws the list; a failed load starts an expansion, and a
	 * failed expansion stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service is bound and
				// has no playlist or holds the same playlist as the old one, so only then is it
				// switched to the new one.
				boolean syncService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio476653_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Preserve these modes across playlist loads
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					// Writes the loaded playlist back through the manager; the expansion branch
					// does not, since its request already asked the manager to save.
					savePlaylist();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio476653_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Preserve these modes across playlist loads
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.prideno.a_zaman.Audio476653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& ACTION_ERROR.equals(action)) {
				String status = intent.getStringExtra(
						"com.prideno.a_zaman.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}

			// A track info wait dialog restored before the playlist arrived looks its track up now.
			if (playlist != null && pendingTrackItem != null && pendingTrackTask == null) {
				showDialog(DIALOG_TRACK_INFO_PROGRESS);
			}
		}
	}

	// Brings cache states in line with the files present and the current playback
	final class CacheUpdateTask extends AsyncTask {
		Audio476653 owner;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or a cleared list skips the redraw.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			// Reads the playlist and both services through the owner on the background thread;
			// without a playlist or cache service it reports no change.
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			if ((ownerPlaylist != null) &&
					(owner.audioCacheService != null)) {
				boolean storageReady = NetworkState.isStorageReady();
				boolean downloadsEnabled = NetworkState.isAvailable();

				if (owner.audioService != null) {
					boolean isPlaylist = owner.playlist.isSamePlaylist(
							owner.audioService.getPlaylist());
					// When the service holds another playlist, an empty item stands in for the
					// current track, so no track here counts as current.
					AudioItem current = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String uriKey = track.uri;
							boolean isCurrentTrack = track.isSameTrack(current);
							if (owner.audioCacheService.isTracked(uriKey)) {
								CacheItem cacheInfo = owner.audioCacheService.getItem(uriKey);

								// A complete entry stays complete only while storage is ready and its
								// file exists.
								if (cacheInfo.complete) {
									if (!(storageReady && owner.isCacheFilePresent(cacheInfo.fileName))) {
										owner.audioCacheService.setComplete(uriKey, false);
										changed = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									// DOWNLOADED but not complete becomes complete if storage is
									// on and the file is present; otherwise it resets to NONE.
									if (storageReady && owner.isCacheFilePresent(cacheInfo.fileName)) {
										owner.audioCacheService.setComplete(uriKey, true);
									} else {
										owner.audioCacheService.setStatus(uriKey, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheInfo.state;
								if (downloadsEnabled &&
										(status == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable() &&
											!track.trackType.isLiveStream()) {
										owner.audioCacheService.enqueueDownload(track.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) ||
										(status == CacheItem.CacheState.STREAMING)) &&
										(!isPlaylist || !isCurrentTrack)) {
									owner.audioCacheService.setStatus(uriKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; in any other state it is left as
							// it is.
							if (isPlaylist && isCurrentTrack) {
								CacheItem.CacheState status;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setStatus(uriKey, status);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the file checks apply; entries that are neither
					// complete nor DOWNLOADED, and complete ones whose file exists, are skipped
					// without counting as a change.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String uriKey = track.uri;
							if (owner.audioCacheService.isTracked(uriKey)) {
								CacheItem cacheInfo = owner.audioCacheService.getItem(uriKey);
								if (cacheInfo.complete) {
									if (storageReady && owner.isCacheFilePresent(cacheInfo.fileName)) {
										continue;
									}
									owner.audioCacheService.setComplete(uriKey, false);
								} else {
									if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && owner.isCacheFilePresent(cacheInfo.fileName)) {
										owner.audioCacheService.setComplete(uriKey, true);
									} else {
										owner.audioCacheService.setStatus(uriKey, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// The flag is boxed for onPostExecute, which unboxes it to decide on a redraw.
			return new Boolean(changed);
		}
	}
}
