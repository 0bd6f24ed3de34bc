/*
 * Runs a screen that lists one fixed set of audio tracks and drives their playback through a bound
 * AudioService, with play, pause, previous and next buttons, a seek bar, time labels and shuffle
 * and repeat toggles. The playlist is either built at once from resource arrays or, when those are
 * expandable, loaded or expanded by the Audio474313_PlaylistManager service, whose result comes
 * back as a local broadcast and is then shared with the player service through
 * attachPlaylistToService. onStart binds AudioService and AudioCacheService and registers four
 * local broadcast receivers, and onStop undoes all of it, so live service updates reach the screen
 * only between those two calls. Per-track context menu actions set system sounds after permission
 * prompts, share text, manage cached downloads and open a track info dialog filled by background
 * lookups. Shuffle and repeat modes persist in a named preferences file, while list position and
 * player state go to the activity's own preferences.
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

public class Audio474313 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Compared against a live stream's uri by isNewBadSource; when the uri equals it,
	 * onPrepareDialog skips the stream lookup and shows empty metadata. It is saved and restored
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadSource;
	/**
	 * These track info strings are what onPrepareDialog copies into the info dialog (id 2). They
	 * are filled by showTrackInfo or by lookup helpers and saved in onSaveInstanceState, so an
	 * open dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it only while
	 * the dialog is showing, onPrepareDialog reapplies it after layout, and showTrackInfo resets
	 * it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being looked up. Non-null with a null infoTask means a lookup still
	 * has to start, which is the state a restored bundle leaves behind; PlaylistManagerReceiver
	 * then reopens dialog 3 once a playlist exists.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it; showTrackInfo and updateTrackInfoViews clear it when a result arrives.
	 */
	DetailsTask infoTask;
	/**
	 * Receives the player service's local broadcasts; onStart registers it for five actions and
	 * onStop unregisters it. Every broadcast is ignored unless the service currently holds this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The service is shared, so state, position and title broadcasts about another
			// screen's playlist must not change this screen's controls.
			boolean currentPlaylist = Audio474313.this.isPlayingThisPlaylist();
			if (!currentPlaylist) return;

			if ("com.prideno.a_zaman.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.prideno.a_zaman.extra.STATE");
				intent.getIntExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra is missing or is not a PlayerState name, so the
				// service must always send a valid name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// A new track is loading: its title comes from the service, the pause button
					// shows and the seek bar and current time restart at 0:00.
					case Preparing:
						if (Audio474313.this.audioService != null) {
							Audio474313.this.setTrackTitle(Audio474313.this.audioService.getNowPlayingText());
						}
						Audio474313.this.updatePlayPauseButtons(true);
						Audio474313.this.stopBlinking();
						if (Audio474313.this.seekBar != null) {
							Audio474313.this.seekBar.setProgress(0);
						}
						Audio474313.this.setCurrentTimeText("0:00");
						break;
					case Playing:
						// refreshPlaybackUi sets the seek bar's maximum to the duration, shows the
						// current position and starts the one-second progressUpdater loop.
						Audio474313.this.refreshPlaybackUi();
						Audio474313.this.updatePlayPauseButtons(true);
						Audio474313.this.stopBlinking();
						break;
					case Paused:
						Audio474313.this.updatePlayPauseButtons(false);
						// While paused, the blinker toggles the current time label on and off
						// until stopBlinking runs.
						if (Audio474313.this.blinker != null) Audio474313.this.blinker.start();
						break;
					case Stopped:
						// onStop sets seekBar to null, so the view is found again here before it
						// is reset.
						if (Audio474313.this.seekBar == null) Audio474313.this.seekBar = (SeekBar)Audio474313.this.findViewById(R.id.seekbar);
						if (Audio474313.this.seekBar != null) Audio474313.this.seekBar.setProgress(0);
						Audio474313.this.setCurrentTimeText("0:00");
						Audio474313.this.updatePlayPauseButtons(false);
						Audio474313.this.stopBlinking();
						// A leftover track title is blanked, while the no-track message, if that
						// is what statusText holds, stays on screen.
						if (Audio474313.this.statusText != null && !Audio474313.this.statusText.equals(Audio474313.this.getString(R.string.no_track))) {
							Audio474313.this.setTrackTitle("");
						}
						break;
				}
				// The rows are redrawn so the adapter can show the new player state; recyclerView
				// is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = Audio474313.this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.prideno.a_zaman.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio474313.this.seekBar != null) {
					// The position goes both to the seek bar and to the time label, so it shares
					// the units of getDuration, which refreshPlaybackUi uses as the bar's maximum.
					int position = intent.getIntExtra("com.prideno.a_zaman.extra.SEEK_POSITION", 0);
					Audio474313.this.seekBar.setProgress(position);
					String time = TimeFormat.format(position);
					Audio474313.this.setCurrentTimeText(time);
				}
			} else if ("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.prideno.a_zaman.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track message; a non-empty text that
				// arrives while the service is stopped blanks the title instead, unless the screen
				// already shows the no-track message.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Audio474313.this.getString(R.string.no_track);
				} else {
					if (Audio474313.this.audioService != null && Audio474313.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio474313.this.statusText != null && !Audio474313.this.statusText.equals(Audio474313.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				Audio474313.this.setTrackTitle(nowPlaying);
			} else if ("com.prideno.a_zaman.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.prideno.a_zaman.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title in place.
				if (errorMessage != null) {
					Audio474313.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Any cache status change or cache load rebuilds the list through refreshList, which also
	 * re-scrolls to the saved row and may run a pending autoplay.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	}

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
	 * True while the info dialog should show its contents; OK or cancel clears it. onPrepareDialog
	 * leaves dialog 2 untouched when it is false, and in onCreate a saved true value forces a
	 * playlist load with an age limit of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Background colour for the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved. onCreate replaces it with the theme's accent colour.
	 */
	int accentColor = -1;
	/**
	 * A sound request (1 ringtone, 2 notification, 3 alarm) and its track index, held across the
	 * permission dialog, the system permission prompt and the write-settings screen. -1 in either
	 * means no request pending; each exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast is created once and reused, so a new message replaces the text of the one
	 * already shown rather than creating another.
	 */
	private Toast toast = null;
	/**
	 * Both colours start as the same translucent white and are replaced by applyToolbarColors.
	 * dimIconColor tints shuffle and repeat when they are off, iconColor everything else.
	 */
	private int iconColor = 0xdfffffff;
	private int dimIconColor = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
	 * bindService is called, so onStart and playTrackAt do not bind twice. onStop unbinds when
	 * either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * None of these flags is reassigned in this class, so each context menu entry and the toolbar
	 * share item are offered, the ringtone entry still only when hasPhone is true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick, so the time label shows on every other tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * The inflated body of the info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its views.
	 */
	private View trackInfoView;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; autoPlayPending
	 * instead asks for track 0. Whichever applies is consumed once, by onServiceConnected or
	 * refreshList, and then cleared.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Found in onCreate and used without null checks by the receivers and playTrackAt, so onCreate
	 * must finish before any of them runs.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The refresh menu item whose action view is expanded while a load or expand runs; null when
	 * the menu has not been built or the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
	 * starts the animation later, and the flag survives recreation through the saved bundle.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set on connection and cleared only in onDestroy, so after onStop it can still hold the last
	 * service while no broadcasts arrive.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Connects the screen to the player service and reconciles their playlists once the binder
	 * arrives.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// Later steps check audioService for null before using it.
			Audio474313.this.audioService = (AudioService)binder.serviceReference.get();

			Audio474313.this.serviceBound = true;

			// Refreshing first makes the controls match the service as it stands, before any
			// playlist is handed over below.
			Audio474313.this.refreshPlaybackUi();

			if (Audio474313.this.audioService != null && Audio474313.this.isPlayingThisPlaylist()) {
				AudioService.PlayerState playerState = Audio474313.this.audioService.getPlayerState();
				if (playerState == AudioService.PlayerState.Paused && Audio474313.this.blinker != null) {
					Audio474313.this.blinker.start();
				}
			}

			// Three outcomes: the service has a non-empty matching playlist, so the screen adopts
			// the service's instance and both share one object and current index; the service has
			// none or an empty one, so it receives this screen's playlist; or it holds a different
			// non-empty playlist, which is left alone.
			if (Audio474313.this.playlist != null && Audio474313.this.audioService != null) {
				Playlist servicePlaylist = Audio474313.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio474313.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio474313.this.playlist = servicePlaylist;
						// A start position of 0 and autoplay off keep the handover from starting
						// or resuming playback by itself.
						Audio474313.this.audioService.startPosition = 0;
						Audio474313.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio474313.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio474313.this.audioService.setPlaylist(Audio474313.this.playlist);
					Audio474313.this.audioService.startPosition = 0;
					Audio474313.this.audioService.setAutoPlay(false);
				}

				// An explicit track index takes precedence over the generic pending request, and
				// both are cleared so the autoplay happens only once.
				if (Audio474313.this.autoPlayTrack >= 0) {
					Audio474313.this.playTrackAt(Audio474313.this.autoPlayTrack);
					Audio474313.this.autoPlayTrack = -1;
					Audio474313.this.autoPlayPending = false;
				} else if (Audio474313.this.autoPlayPending) {
					Audio474313.this.playTrackAt(0);
					Audio474313.this.autoPlayPending = false;
				}
			}

			// The indicators always follow the saved preferences, whatever the playlist
			// reconciliation above did.
			Audio474313.this.updateShuffleIndicator(Audio474313.this.getShuffleMode());
			Audio474313.this.updateRepeatIndicator(Audio474313.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio474313.this.serviceBound = false;
		}
	};
	/**
	 * Connects the cache service; the switchFile call runs before mergeAndDelete, and the sync
	 * task starts only from the service's whenLoaded callback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Audio474313.this.cacheService = (AudioCacheService)binder.serviceReference.get();
			Audio474313.this.cacheBound = true;
			Audio474313.this.cacheService.switchFile("audio_cache.dat");
			Audio474313.this.cacheService.mergeAndDelete("Audio474313_cache.dat");
			Audio474313.this.cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field in doInBackground,
			// so it must be set before execute runs.
			Audio474313.this.cacheSyncTask.activity = Audio474313.this;
			Audio474313.this.cacheService.whenLoaded(Audio474313.this.cacheSyncTask::execute);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio474313.this.cacheBound = false;
			Audio474313.this.cacheContract = null;
		}
	};
	// Makes the current time text blink while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// With no current time view the tick does nothing and blinkVisible keeps its value.
			if (Audio474313.this.currentTimeView != null) {
				if (Audio474313.this.blinkVisible) {
					Audio474313.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio474313.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio474313.this.blinkVisible = !Audio474313.this.blinkVisible;
			}
		}
	});
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Polls the service once per second while it plays. It reschedules itself only while isPlaying
	 * is true, so a pause or stop ends the loop, and a position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio474313.this.audioService != null) {
				if (Audio474313.this.seekBar != null) {
					int progress = Audio474313.this.audioService.getCurrentPosition();
					if (progress != -1) {
						Audio474313.this.seekBar.setProgress(progress);
						String time = TimeFormat.format(progress);
						Audio474313.this.setCurrentTimeText(time);
					} else {
						Audio474313.this.seekBar.setProgress(progress);
						Audio474313.this.setCurrentTimeText("0:00");
					}
					if (Audio474313.this.audioService.isPlaying()) {
						Audio474313.this.seekBar.postDelayed(Audio474313.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private Audio474313.CacheSyncTask cacheSyncTask;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private String statusText;
	private AudioCacheContract cacheContract;

	/**
	 * Builds the share text for a track. Example: title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)"; a remote track also gets " " and its uri appended. Without
	 * a title the uri alone is used, and every result, even an empty one for a null track, is
	 * passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";
		if (track != null) {
			CharSequence title = track.title;
			if (title != null && title.length() > 0) {
				text = track.title;
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean bAlbum = album != null && album.length() > 0;
				boolean bArtist = artist != null && artist.length() > 0;
				boolean bYear = year != null && year.length() > 0;
				if (bAlbum || bArtist || bYear) {
					text = text + " (";
					if (bAlbum) {
						text = text + album;
						if (bArtist) {
							text = text + ", " + artist;
						}
						if (bYear) {
							text = text + ", " + year;
						}
					} else if (bArtist) {
						text = text + artist;
						if (bYear) {
							text = text + ", " + year;
						}
					} else if (bYear) {
						text = text + year;
					}
					text = text + ")";
				}

				if (track.isRemote()) {
					if (text.length() > 0) text = text + " ";
					text = text + track.uri;
				}
			} else {
				title = track.uri;
				if (title != null && title.length() > 0) {
					text = track.uri;
				}
			}
		}

		text = this.getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Stores the request, then checks storage write permission. When it is missing, either an
	 * explanation dialog leads to the system prompt or the prompt opens at once; the answer comes
	 * back in onRequestPermissionsResult under the same code. When it is granted, the code is
	 * mapped to a sound type here and the pending request is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permCheck = ContextCompat.checkSelfPermission(this, permission);
		// Anything but PERMISSION_GRANTED means WRITE_EXTERNAL_STORAGE is not granted.
		if (permCheck != PackageManager.PERMISSION_GRANTED) {
			// True when the user has declined before, so the reason is shown first and the system
			// prompt follows only on OK.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			if (showRationale) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
								// The request code is read from the field when OK is pressed, the
								// value stored at the top of this method.
								ActivityCompat.requestPermissions(Audio474313.this, permissions, Audio474313.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio474313.this.pendingRequestCode = -1;
								Audio474313.this.pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio474313.this.pendingRequestCode = -1;
						Audio474313.this.pendingItemIndex = -1;
					}
				});
			} else {
				String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			// Request code 3 stands for the alarm sound, whose sound type is TYPE_ALARM.
			switch (requestCode) {
				case 1:
					this.setSoundForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setSoundForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setSoundForItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with the given age limit
	 * in the extra. The result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts an expand instead.
	 */
	private void loadPlaylist(long ageLimitMillisecs) {
		Intent intent = new Intent("com.prideno.a_zaman.Audio474313.PlaylistManager.action.LOAD", null, this, Audio474313_PlaylistManager.class);

		String filename = "Audio474313_playlist.json";
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs);
		this.startService(intent);
	}

	/**
	 * Called when a stream metadata lookup finishes. Posting through handler runs the dialog work
	 * on the thread that created the activity, even if the callback arrives on another thread.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata meta) {
		this.infoTask = null;
		this.pendingInfoItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the "getting info" progress dialog (id 3) before the result dialog
					// opens.
					Audio474313.this.removeDialog(3);

					// The shared empty metadata instance is compared by reference and counts as no
					// result. With a song title, the dialog title becomes the track title, a blank
					// line and the song, such as "Station" + two separators + "Now Song".
					if (meta != null && meta != TrackMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						Audio474313.this.trackInfoTitle = meta.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + meta.getSongTitle() : item.title;

						// A non-zero status selects the online text, and zero selects
						// offline.
						int resId = meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						Audio474313.this.trackInfoShoutcast = Audio474313.this.getString(resId) + lineSep
								+ Audio474313.this.getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineSep
								+ Audio474313.this.getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSep
								+ Audio474313.this.getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSep
								+ Audio474313.this.getString(R.string.metadata_bitrate, meta.bitrate);
					} else {
						Audio474313.this.trackInfoTitle = item.title;
						Audio474313.this.trackInfoShoutcast = "";
					}

					// Stream metadata carries no artist, album or year, so those sections are
					// blanked and onPrepareDialog hides them.
					Audio474313.this.trackInfoArtist = "";
					Audio474313.this.trackInfoAlbum = "";
					Audio474313.this.trackInfoYear = "";
					Audio474313.this.trackInfoDescription = item.description;
					Audio474313.this.trackInfoScrollY = 0;

					Audio474313.this.showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which copies the fields set above into
					// the dialog's views.
					Audio474313.this.showDialog(2);

					Audio474313.this.isNewBadSource(item.uri);
				}
			});
		}
	}

	/**
	 * Readies the track info dialog for the fields a helper has just filled, as showTrackInfo
	 * does: the lookup is over, and the dialog opens scrolled to the top.
	 */
	void updateTrackInfoViews() {
		this.infoTask = null;
		this.pendingInfoItem = null;
		this.trackInfoScrollY = 0;
	}

	/**
	 * Shuffle on keeps the current drawable in full colour; off, and any other mode, resets the
	 * drawable and dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.dimIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.dimIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's copy, shuffles each
	 * when turning shuffle on, updates the indicator, saves the mode under PLAYLIST_MODE and shows
	 * the message when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is shuffled separately unless hasSameOrder matches it with
				// this.playlist, which was already shuffled above.
				boolean isSamePlaylist = this.playlist != null && servicePlaylist.hasSameOrder(this.playlist);
				if (!isSamePlaylist) servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new mode at once.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF shows a dimmed repeat icon, ONE_TRACK the repeat-one icon in full colour, ALL_TRACKS the
	 * repeat icon in full colour; unknown modes fall back to the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.dimIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.dimIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the screen playlist, updates the indicator, saves
	 * it under REPEAT_MODE and shows the message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside, so the pending request is cleared on every
	 * way out.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing and the service
	 * holds this playlist; while the service plays another screen's playlist, this screen still
	 * offers play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean visible = isPlaying && this.isPlayingThisPlaylist();
		if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null) {
			if (visible) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (visible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null source and for the source recorded in lastBadSource, true otherwise.
	 */
	private boolean isNewBadSource(String source) {
		return source != null && !source.equals(this.lastBadSource);
	}

	/**
	 * Explains the need for the write-settings permission, then opens the system screen for it
	 * with request code 50. onActivityResult checks the permission again on return and resumes the
	 * stored sound request through setSoundWithPermission.
	 */
	private void requestWriteSettingsThen(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.prideno.a_zaman"));
						Audio474313.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio474313.this.pendingRequestCode = -1;
						Audio474313.this.pendingItemIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio474313.this.pendingRequestCode = -1;
				Audio474313.this.pendingItemIndex = -1;
			}
		};

		this.showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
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
	 * Opaque white (0xffffffff) from the caller means the toolbar theme's text colour is used; any
	 * other value is used as it is. The dimmed colour is derived from that colour through the
	 * toolbar theme when there is one, and otherwise equals it. Example: onToolbarSwatchReady with
	 * textColor 0xff000000 tints the buttons and labels black.
	 */
	private void applyToolbarColors(int defaultIconColor) {
		if (defaultIconColor == 0xffffffff) {
			int tTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tTheme != 0) {
				this.iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tTheme));
			}
		} else {
			this.iconColor = defaultIconColor;
		}
		// Defaults dim to the full colour so that without a toolbar theme both match.
		this.dimIconColor = this.iconColor;

		int tTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tTheme != 0) {
			this.dimIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, tTheme), this.iconColor);
		}

		ImageView v = (ImageView)this.findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)this.findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)this.findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.iconColor);
		}

		tv = (TextView)this.findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.iconColor);
		}

		v = (ImageView)this.findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)this.findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start dimmed here; updateShuffleIndicator and updateRepeatIndicator
		// set their on colours afterwards.
		v = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(this.dimIconColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(this.dimIconColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)this.findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.iconColor);
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone for ringtones. Each failure shows a long toast; on success SetRingtoneService is
	 * started with the item, the playlist folder and the sound type. getSoundTypeName throws for
	 * any type outside the three sound types.
	 */
	private void setSoundForItem(int itemIndex, int soundType) {
		String storageState = Environment.getExternalStorageState();
		// Sounds can only be set while external storage is available.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if (item != null) {
					// Live streams cannot become sounds. The ringtone also needs telephony, while
					// notification and alarm sounds do not.
					if (item.trackType.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!this.hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (this.totalTimeView == null) this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the screen playlist's current index and takes the item at the same index from the
	 * adapter. Only when that item and the service both exist is the playlist handed over and a
	 * play intent with TRACK_INDEX started, so a click before the service connects does nothing.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", index);
			this.startService(intent);

			// Clearing titleView makes refreshPlaybackUi treat the title as missing and take it
			// from the service.
			this.titleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				// When the bind completes, onServiceConnected refreshes the UI, so there is no
				// refresh on this path.
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	/**
	 * The view is looked up on first use and again after onStop has cleared it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only these three types are valid. Any other type throws, including from the toast
				// paths in setSoundForItem.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return this.getString(resId);
	}

	/**
	 * statusText is updated even when the title view is missing, so the title checks and the saved
	 * bundle see the latest text.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) this.titleView = (TextView)this.findViewById(R.id.track_title);
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * Describes the playlist for the manager (fixed path, automatic source, saved modes, owner
	 * class), registers it as the manager's current playlist, then starts an EXPAND with the four
	 * resource array ids and asks for a save afterwards. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.prideno.a_zaman.Audio474313.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio474313_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio474313/playlist_904551_794654_474313";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		Audio474313_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474313_track_files);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474313_track_titles);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474313_track_descriptions);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474313_track_types);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", "Audio474313_playlist.json");
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
	 * the row saved by savePlaylistState (0 when none was saved).
	 */
	void refreshList() {
		if (this.recyclerView == null) return;

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio474313));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		// An autoplay request starts playback only when the service is stopped, or is paused on a
		// different playlist; && binds tighter than ||. Example: paused on this same playlist
		// gives false, so nothing starts, yet the request is still cleared.
		if (this.playlist != null && this.audioService != null) {
			boolean isPlaying;
			if (this.autoPlayTrack >= 0) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				isPlaying = this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist;
				if (isPlaying) this.playTrackAt(this.autoPlayTrack);
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				isPlaying = this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist;
				if (isPlaying) this.playTrackAt(0);
				this.autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file. List position and player state go to
		// the activity's own getPreferences file.
		SharedPreferences prefs = this.getSharedPreferences("com.prideno.a_zaman.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf throws if the stored text is not a RepeatMode
	 * name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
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
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws if the stored text is not a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, where -1 (no row fully visible) becomes 0, plus the
	 * playlist's player state and current index; refreshList scrolls back to that row.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching this one, whatever its player state;
	 * false when either is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean flag = false;
		if (this.audioService != null && this.playlist != null) {
			flag = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		}
		return flag;
	}

	/**
	 * Before Android 6.0 (API 23) the permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view; when the menu is not built yet, the request is
	 * remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		boolean pending = false;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		} else {
			pending = true;
		}

		this.progressStartPending = pending;
	}

	/**
	 * Also clears a pending start, so a menu built later does not start an animation for a
	 * finished task.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressStartPending = false;
	}

	/**
	 * Syncs seek bar, times, title and buttons with the service. The seek bar is looked up anew
	 * each call. When the service holds another playlist, or is not connected, everything resets
	 * to 0:00 and the no-track title and the seek bar is disabled.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					int duration = this.audioService.getDuration();
					this.seekBar.setMax(duration);
					// The title is fetched from the service only when the view is not cached yet,
					// or when the screen shows nothing or the no-track text, so a title set by a
					// broadcast is kept.
					boolean needsTitle = this.titleView == null;
					if (!needsTitle) {
						needsTitle = this.statusText == null || this.statusText.equals(this.getString(R.string.no_track));
					}

					String title = "";
					if (needsTitle) {
						title = this.audioService.getNowPlayingText();
						this.setTrackTitle(title);
					}

					// -1 from the service means no position is known, shown as 0:00.
					int playbackPosition = this.audioService.getCurrentPosition();
					String timeText = "";
					if (playbackPosition != -1) {
						this.seekBar.setProgress(playbackPosition);
						timeText = TimeFormat.format(playbackPosition);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTimeText(timeText);

					int totalTime = this.audioService.getDuration();
					if (totalTime != -1) {
						timeText = TimeFormat.format(totalTime);
					} else {
						timeText = "0:00";
					}

					this.setTotalTimeText(timeText);
					boolean playing = this.audioService.isPlaying();
					// Starts the one-second progressUpdater loop, which stops itself when playback
					// stops.
					if (playing) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on every refresh. Only user drags seek, and only when
				// this playlist is the one playing; the time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio474313.this.audioService != null) {
							if (Audio474313.this.isPlayingThisPlaylist()) Audio474313.this.audioService.seekTo(progress);
							String time = TimeFormat.format(progress);
							Audio474313.this.setCurrentTimeText(time);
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
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is registered with the manager before the SAVE intent starts, so the service
	 * saves this screen's instance to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.prideno.a_zaman.Audio474313.PlaylistManager.action.SAVE", null, this, Audio474313_PlaylistManager.class);
		String filename = "Audio474313_playlist.json";
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", filename);
		Audio474313_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Forces the label visible, so a blink stopped while hidden never leaves the time invisible.
	 */
	void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the given playlist to the service, keeping the service's current track if both lists match.
	private void attachPlaylistToService(Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// If the service's playlist does not match this screen's, the service keeps its
				// own unless it isSamePlaylist the given list. In that case its current track is carried
				// over.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's own current index is trusted only if it points at the item the
					// service is playing; otherwise the playing item is searched in the given
					// list, by item first, then by uri. Example: the service plays uri X and the
					// given list holds X at 2, so the list's current index becomes 2.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem track = this.audioService.getCurrentItem();
						if (track != null) {
							currentIndex = playlist.indexOf(track);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(track.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The given playlist takes on the service's state even when both lists already
				// matched.
				playlist.playerState = this.audioService.getPlayerState();
			}
			// Reached also when the service had no playlist at all.
			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, which would not be valid rows, are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			Audio474313.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Item ids carry the track index and group ids the action: 6 info, 1 ringtone, 2 notification
	 * sound, 3 alarm, 4 share. The info entry appears only when the track exists.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs telephony too; hasPhone is true only when the phone type is not
			// PHONE_TYPE_NONE, or when there is no TelephonyManager.
			if (this.ringtoneEnabled && this.hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio474313_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return Audio474313.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettingsThen uses for the system write-settings screen. The
		// result code is not used; the permission is checked again instead, and if still missing
		// the stored request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();

		// Play hands the screen playlist to the service and starts at its current index, or at 0
		// without a playlist; without a connected service nothing happens.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", index);
				intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
				this.startService(intent);

				Audio474313.getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
		} else if (id == R.id.prev) {
			// When this playlist is playing, the service moves to the previous track; otherwise
			// only the screen playlist's index moves and the rows redraw. isPlayingThisPlaylist
			// being true implies audioService is not null.
			boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
			if (isPlayingThisPlaylist) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();
			if (isPlayingThisPlaylist) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
				return;
			}
			// advance with MANUAL moves the screen playlist's index only; nothing plays until the
			// user presses play.
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = this.getString(R.string.audio_shuffle_is_on);
				this.setShuffleMode(shuffleMode, message);
				return;
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = this.getString(R.string.audio_shuffle_is_off);
				this.setShuffleMode(shuffleMode, message);
				return;
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case OFF:
					String message = this.getString(R.string.repeating_current_song);
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					return;
				case ONE_TRACK:
					message = this.getString(R.string.repeating_all_songs);
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					return;
				case ALL_TRACKS:
					message = this.getString(R.string.repeat_is_off);
					this.setRepeatMode(Playlist.RepeatMode.OFF, message);
					return;
				default:
					return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items use the track index as item id and the action as group id. See
		// onCreateTrackContextMenu.
		int index = item.getItemId();
		boolean result = true;

		if (index != -1) {
			Intent intent = null;
			// For sounds, the write-settings check comes before the storage check. Example on
			// Android 6.0 or later without write access: alarm (group 3) calls
			// requestWriteSettingsThen(3, i), the settings screen returns as code 50,
			// onActivityResult calls setSoundWithPermission(3, i), and once storage is granted
			// setSoundForItem(i, TYPE_ALARM) runs.
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneEnabled) {
						boolean canSet = this.canWriteSettings();
						if (canSet) {
							// Request codes 1, 2 and 3 go through setSoundWithPermission, where
							// code 3 becomes sound type TYPE_ALARM.
							this.setSoundWithPermission(1, index);
						} else {
							this.requestWriteSettingsThen(1, index);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						boolean canSet = this.canWriteSettings();
						if (canSet) {
							this.setSoundWithPermission(2, index);
						} else {
							this.requestWriteSettingsThen(2, index);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						boolean canSet = this.canWriteSettings();
						if (canSet) {
							this.setSoundWithPermission(3, index);
						} else {
							this.requestWriteSettingsThen(3, index);
						}
					}
					break;
				// Shares the track's text through an ACTION_SEND chooser; a missing playlist or
				// track shows an error toast and starts nothing.
				case 4:
					if (this.shareEnabled) {
						if (this.playlist != null) {
							AudioItem track = this.playlist.getItem(index);
							String text;
							if (track != null) {
								// A share item with empty text falls back to the app display name.
								text = this.buildNowPlayingText(track);
								if (text.length() == 0) {
									text = ContextUtils.getAppName(this, this.accentColor);
									text = this.getString(R.string.listening_to, text);
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								int resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						} else {
							int resId = R.string.error_no_playlist;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				// Stores the track and opens the progress dialog; onPrepareDialog for id 3 then
				// starts the lookup that fills the info dialog.
				case 6:
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(index);
						if (track != null) {
							track.trackType.isLiveStream();
							this.pendingInfoItem = track;
							this.showDialog(3);
						}
					}
					break;
				// Queues a download directly when the cache service is bound, otherwise through a
				// DOWNLOAD intent without autoplay. Live streams and non-downloadable tracks are
				// skipped.
				case 12:
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.enqueueDownload(track.uri);
							} else {
								final Context context = this.getApplicationContext();
								intent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
								intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", track.uri);
								intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				case 13:
					if (this.playlist != null && this.cacheService != null) {
						AudioItem track = this.playlist.getItem(index);
						if (track != null) {
							this.cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14:
				case 15:
					this.playTrackAt(index);
					Audio474313.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				// Pause, stop and restart act only on the track that is current in the playlist
				// the service is playing.
				case 16:
					if (this.audioService != null && this.playlist != null) {
						boolean isPlaylistAndCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						if (isPlaylistAndCurrent) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean isPlaylistAndCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						if (isPlaylistAndCurrent) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(intent);
						}
					}
					break;
				case 18:
					// Restart seeks the playing track to 0; for any other track with the cache
					// service bound it only resets the download progress to 0. Either change
					// redraws the rows.
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						boolean isPlaylistAndCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
						if (isPlaylistAndCurrent) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								String uri = this.playlist.getTrackUri(index);
								this.cacheService.setDownloadProgress(uri, 0);
							}
							changed = true;
						} else if (this.cacheService != null) {
							String uri = this.playlist.getTrackUri(index);
							this.cacheService.setDownloadProgress(uri, 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Downloads the track and plays it afterwards. The play intent is wrapped in a
				// PendingIntent with a fresh request code from IdGenerator, since PendingIntents
				// that differ only in extras would otherwise be the same one, and it carries a
				// further PendingIntent for the manager's load intent.
				case 11:
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
							final int notificationId = IdGenerator.next();
							final Playlist currentPlaylist = this.playlist;
							final String trackTitle = track.title;
							intent = new Intent("com.prideno.a_zaman.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", index);
							intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							}
							String managerClass = Audio474313_PlaylistManager.getPrefix();
							intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_MANAGER_PREFIX", managerClass);
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.prideno.a_zaman.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio474313_PlaylistManager.createLoadIntent(this, "Audio474313_playlist.json");
							int reqCode = IdGenerator.next();
							int flags = 0;
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, reqCode, loadIntent, flags);
							intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
							boolean commandStarted = pendingIntent != null;
							if (!commandStarted) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							// The PendingIntent is handed to the cache service, directly or
							// through a DOWNLOAD intent with AUTOPLAY true.
							if (this.cacheService != null) {
								this.cacheService.download(track.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", track.uri);
								intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", true);
								intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent);
							}

							Audio474313.getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				// Deletes the track's cached file, directly or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(index);
						if (track != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCache(track.uri);
							} else {
								intent = new Intent("com.prideno.a_zaman.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", track.uri);
								this.startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
			}

			return result;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, the
	 * recycler is set up before any refreshList call, saved state is restored before the load
	 * decision reads showingTrackInfo, and the playlist is loaded, expanded or built last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio474313_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ids from R.layout.music_controls. The play, pause, prev and next
			// lookups below depend on those ids.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If the stub produces no view, it is hidden so the empty controls area takes no
			// space.
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null) this.playButton.setOnClickListener(this);
		if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)this.findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 marks accentColor as unset, and it is then replaced by the theme's accent colour.
		if (this.accentColor == -1) this.accentColor = ContextUtils.getAccentColor(this);

		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Restores the info dialog state; a pending track here means a lookup was interrupted
			// and restarts once a playlist exists.
			this.lastBadSource = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null) gettingTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Shows the previous title at once, before the service connects.
			if (this.statusText != null) this.setTrackTitle(this.statusText);

			this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1, the default, means no track to autoplay.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// If the manager is already loading or expanding, its result broadcast will provide the
		// playlist, so no new request is made here.
		boolean isPlaylistLoading = Audio474313_PlaylistManager.isLoadingOrExpanding(this);
		if (!isPlaylistLoading) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio474313_track_types, R.array.Audio474313_track_files);
			if (this.playlistExpandable) {
				this.refreshActionNeeded = true;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; with the info dialog showing or
				// pending, the age limit passed is 0 instead.
				long maxAge = (this.showingTrackInfo || gettingTrackInfo) ? 0L : 1000L * 60L * 60L * 24L;
				this.loadPlaylist(maxAge);
			} else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio474313/playlist_904551_794654_474313";
				builder = builder.fromResources(this, R.array.Audio474313_track_files, R.array.Audio474313_track_titles, R.array.Audio474313_track_descriptions, R.array.Audio474313_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				Playlist playlist = builder.build();
				this.playlist = playlist;
				this.refreshList();
			}
		} else {
			// With no saved bundle the flags are recomputed here, since they would otherwise keep
			// their defaults.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio474313_track_types, R.array.Audio474313_track_files);
				this.refreshActionNeeded = this.playlistExpandable;
			}

			boolean isExpanding = Audio474313_PlaylistManager.isExpanding(this);
			if (isExpanding) this.startRefreshAnimation();
		}

		// The hardware volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)this.getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		// The rotation is stored once at creation.
		if (display != null) this.displayRotation = display.getRotation();

		// Opaque white selects the toolbar theme's text colour for the icons.
		this.applyToolbarColors(0xffffffff);
	}

	/**
	 * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			return builder.setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Audio474313.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio474313.this.showingTrackInfo = false;
				}
			}).create();
		}
		if(id == 3) {
			ProgressDialog gettingInfoDialog = new ProgressDialog(this);
			gettingInfoDialog.setMessage(this.getString(R.string.getting_track_info));
			gettingInfoDialog.setIndeterminate(true);
			gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling only acts while a lookup task exists, and it then removes the
					// dialog so the next showDialog(3) builds a fresh one.
					if (Audio474313.this.infoTask != null) {
						Audio474313.this.infoTask.cancel(true);
						Audio474313.this.infoTask = null;
						Audio474313.this.pendingInfoItem = null;
						Audio474313.this.removeDialog(3);
					}
				}
			});
			return gettingInfoDialog;
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists and remembered so its animation
		// can start, including one requested before the menu existed.
		if (this.refreshActionNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressStartPending) this.startRefreshAnimation();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup so it cannot post results to a destroyed activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		boolean used = false;

		// Shuffle items call setShuffleMode with a null message, so no toast appears; the repeat
		// items do nothing without a playlist.
		if (menuId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			used = true;
		} else if (menuId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(shuffleMode, null);
		} else if (menuId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(shuffleMode, null);
		} else if (menuId == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null);
				used = true;
			}
		} else if (menuId == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null);
				used = true;
			}
		} else if (menuId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null);
				used = true;
			}
		} else if (menuId == R.id.refresh) {
			this.savePlaylistState();
			this.expandPlaylist();

			Audio474313.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			used = true;
		} else if (menuId == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);				
			}
			used = true;
		} else if (menuId == R.id.share) {
			// The share text comes first from the service's now-playing text, with a remote
			// track's uri appended, then from the screen playlist's current track, then falls back
			// to the app name, all formatted through listening_to.
			String nowPlayingText = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				CharSequence title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					nowPlayingText = this.getString(R.string.listening_to, title);
				}

				AudioItem track = this.audioService.getCurrentItem();
				if (track != null && track.isRemote()) {
					if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + track.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem track = this.playlist.getCurrentItem();
				nowPlayingText = this.buildNowPlayingText(track);
			}

			if (nowPlayingText.length() == 0) {
				String title = ContextUtils.getAppName(this, this.accentColor);
				nowPlayingText = this.getString(R.string.listening_to, title);
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
			this.startActivity(intent);
			used = true;
		}

		if (!used) {
			boolean superWasUsed = super.onOptionsItemSelected(item);
			return superWasUsed;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and player state each time the screen leaves the foreground,
		// for refreshList to restore.
		this.savePlaylistState();

		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section, artist, album, year, stream status and description, shows its
		// heading, divider and text only when its text is non-empty, and hides all three
		// otherwise.
		if (id == 2) {
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String title = "";
				// An empty or missing title falls back to the track_has_no_title text.
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) title = this.trackInfoTitle;
				if (title.length() == 0) title = this.getString(R.string.track_has_no_title);
				tv.setText(title);
			}
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(this.trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting waits until the dialog has laid out its text, so the saved
						// scroll offset can be reached.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio474313.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
		} else if (id == 3) {

			final AudioItem item = this.pendingInfoItem;
			if (item != null) {
				// Live streams use StreamInfoTask unless their uri matches lastBadSource, which
				// shows the dialog at once with empty metadata.
				if (item.trackType.isLiveStream()) {
					if (this.isNewBadSource(item.uri)) {
						this.pendingInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio474313TrackMetadataListener(this, item));
						this.infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						TrackMetadata metadata = TrackMetadata.empty();
						this.showTrackInfo(item, metadata);
					}
				} else {
					this.pendingInfoItem = item;
					TrackInfoCallback callback = new Audio474313TrackInfoLoadListener(this, item);
					// Assets are opened from the playlist folder. Example: folder "music" and uri
					// "a.mp3" open "music/a.mp3"; an empty or null folder uses the uri alone.
					if (item.isAsset()) {
						// A dialog restored before the playlist has arrived waits for it, and
						// PlaylistManagerReceiver prepares it again then.
						if (this.playlist == null) return;
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						this.infoTask = assetTask;
						try {
							String filename = item.uri;
							String dir = this.playlist.folder;
							if (dir != null && !"".equals(dir)) {
								filename = dir + "/" + filename;
							}
							AssetFileDescriptor fd = this.getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.pendingInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio474313TrackInfoFallback(this, item));
							}
						}
					} else {
						// Other tracks are read from their uri by LocalInfoTask.
						LocalInfoTask localTask = new LocalInfoTask(callback);
						this.infoTask = localTask;
						localTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, the progress dialog is removed instead of being left open, and
				// the failure is told.
				if (this.handler != null) {
					this.handler.post(new Audio474313TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each granted code sets the matching sound for the stored track index; any denial only
		// clears the request below.
		switch (requestCode) {
			case 1:
				// grantResults can be empty when the request is interrupted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSoundForItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setSoundForItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Request code 3 maps to the alarm sound, as in setSoundWithPermission.
					this.setSoundForItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared in every case, including denials and codes handled by super.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * After a stop and restart, an expandable playlist is brought up to date from the manager's
	 * recorded status: EXPANDED expands again, SAVED reloads with an age limit of 86,400,000 ms
	 * (one day).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio474313_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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

	/**
	 * Keys match the ones onCreate reads back. The scroll offset is captured only while the info
	 * dialog is showing and its ScrollView exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadSource);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player with a START action, binds the cache service, and registers the receivers,
	 * each only when not already bound or registered, so repeated starts do not double up. The
	 * final refreshPlaybackUi shows the no-track state until the service connects and refreshes
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.prideno.a_zaman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.broadcast.STATE_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.POSITION_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.TRACK_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prideno.a_zaman.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable playlist unless the manager is already saving or expanding it.
		if (this.playlistExpandable && !Audio474313_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Cancelling keeps the task's onPostExecute from redrawing the list after the screen
		// stops.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The cached views are dropped and looked up again on the next use.
		this.titleView = null;
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour; the icon colours are still applied from textColor.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			LinearLayout llMusic = (LinearLayout)this.findViewById(R.id.music_controls);
			if (llMusic != null) {
				llMusic.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache records with files on disk and with the player in the background, and
	 * returns whether anything changed so onPostExecute redraws the list. With the player service
	 * it also queues waiting downloads and marks the current track's playback state; without it,
	 * it only checks files.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio474313 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			int count = 0;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean storageReady = NetworkState.isStorageReady();
				boolean downloadAllowed = NetworkState.isAvailable();
				if (this.activity.audioService != null) {
					boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, isSamePlaylist is false and every
					// track is treated as not current below.
					AudioItem currentTrack = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					count = this.activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(currentTrack);
							if (this.activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								boolean fileExists;
								// A record marked complete whose file is missing, or when storage
								// is not ready, loses its complete mark. A DOWNLOADED record is
								// marked complete if its file exists and reset to NONE otherwise.
								if (cacheItem.complete) {
									fileExists = false;
									if (storageReady && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) fileExists = true;
									}
									if (!fileExists) {
										this.activity.cacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (storageReady && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
										if (file.exists()) fileExists = true;
									}
									if (fileExists) {
										this.activity.cacheService.setComplete(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are re-enqueued only when the network is
								// available. A record left PLAYING or STREAMING for a track that
								// is no longer the current one becomes STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isLiveStream()) {
										this.activity.cacheService.enqueueDownload(track.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isSamePlaylist || !isCurrentTrack) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (!isSamePlaylist || !isCurrentTrack) continue;
							CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
							// For the current track: playing and streaming gives STREAMING,
							// playing otherwise PLAYING, paused PAUSED; any other state leaves the
							// record alone.
							if (this.activity.audioService.isPlaying()) {
								cacheState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!this.activity.audioService.isPaused()) continue;
								cacheState = CacheItem.CacheState.PAUSED;
							}
							this.activity.cacheService.setStatus(uri, cacheState);
							changed = true;
							continue;
						}
					}
				} else {
					count = this.activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track == null) continue;
						String uri = track.uri;
						if (!this.activity.cacheService.isTracked(uri)) continue;
						CacheItem cacheItem = this.activity.cacheService.getItem(uri);
						// A complete record with its file present needs no change and is skipped
						// without setting changed.
						if (cacheItem.complete) {
							boolean fileExists = false;
							if (storageReady && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
								if (file.exists()) fileExists = true;
							}
							if (!fileExists) {
								this.activity.cacheService.setComplete(uri, false);
							} else {
								continue;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = false;
							if (storageReady && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
								File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
								if (file.exists()) fileExists = true;
							}
							if (fileExists) {
								this.activity.cacheService.setComplete(uri, true);
							} else {
								this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						} else {
							continue;
						}
						changed = true;
						continue;
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean)result;
			boolean changed = changedResult.booleanValue();

			// Redraws only when the task was not cancelled, something changed and the list still
			// exists.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
	 * playlist, apply the saved modes, attach it to the service and refresh the list and
	 * indicators. LOADED also saves it and refreshes playback, NOT_LOADED falls back to expanding,
	 * and EXPANDED and ERROR_EXPANDING stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusName;

			if ("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the previous screen playlist; true also when the service has no playlist
				// yet.
				boolean isPlaying = Audio474313.this.audioService != null && (Audio474313.this.audioService.getPlaylist() == null || Audio474313.this.audioService.getPlaylist().isSamePlaylist(Audio474313.this.playlist));

				Playlist.RepeatMode repeatMode = Audio474313.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio474313.this.getShuffleMode();
				Playlist playlist = Audio474313_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio474313.this.playlist = playlist;
					Audio474313.this.playlist.repeatMode = repeatMode;
					Audio474313.this.playlist.shuffleMode = shuffleMode;

					Audio474313.this.attachPlaylistToService(Audio474313.this.playlist);
					Audio474313.this.refreshList();
					Audio474313.this.updateShuffleIndicator(Audio474313.this.getShuffleMode());
					Audio474313.this.updateRepeatIndicator(Audio474313.this.getRepeatMode());

					// Registers the loaded playlist with the manager and writes it back to the
					// JSON file.
					Audio474313.this.savePlaylist();

					if (isPlaying) {
						Audio474313.this.audioService.setPlaylist(Audio474313.this.playlist);
						Audio474313.this.audioService.startPosition = 0;
					}

					// With the playlist now known, the seek bar, title and buttons can show the
					// service's state; a paused player restarts the blinking.
					Audio474313.this.refreshPlaybackUi();

					if (Audio474313.this.audioService != null && Audio474313.this.isPlayingThisPlaylist()) {
						AudioService.PlayerState playerState = Audio474313.this.audioService.getPlayerState();
						if (playerState == AudioService.PlayerState.Paused && Audio474313.this.blinker != null) {
							Audio474313.this.blinker.start();
						}
					}
				}
			} else if ("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio474313.this.expandPlaylist();
			} else if ("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = Audio474313.this.audioService != null && (Audio474313.this.audioService.getPlaylist() == null || Audio474313.this.audioService.getPlaylist().isSamePlaylist(Audio474313.this.playlist));

				Playlist.RepeatMode repeatMode = Audio474313.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio474313.this.getShuffleMode();
				Playlist playlist = Audio474313_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio474313.this.playlist = playlist;
					Audio474313.this.playlist.repeatMode = repeatMode;
					Audio474313.this.playlist.shuffleMode = shuffleMode;

					Audio474313.this.attachPlaylistToService(Audio474313.this.playlist);
					Audio474313.this.refreshList();
					Audio474313.this.updateShuffleIndicator(Audio474313.this.getShuffleMode());
					Audio474313.this.updateRepeatIndicator(Audio474313.this.getRepeatMode());

					if (isPlaying) {
						Audio474313.this.audioService.setPlaylist(Audio474313.this.playlist);
						Audio474313.this.audioService.startPosition = 0;
					}
				}

				Audio474313.this.stopRefreshAnimation();
			} else if ("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.prideno.a_zaman.Audio474313.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusName = intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus error = PlaylistStatus.valueOf(statusName);
					switch (error) {
						default:
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio474313.this.stopRefreshAnimation();
							break;
					}
				}
			}

			// A track info wait dialog restored before the playlist arrived looks its track up now.
			if (Audio474313.this.playlist != null && Audio474313.this.pendingInfoItem != null && Audio474313.this.infoTask == null) {
				Audio474313.this.showDialog(3);
			}
		}
	}
}
