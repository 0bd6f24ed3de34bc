/*
 * Shows one fixed playlist of audio tracks with a control bar, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays in onCreate, or requested from the Audio474544_PlaylistManager
 * service; that service answers with local broadcasts that PlaylistManagerReceiver handles by
 * installing the new list, reconciling it with the service's list and redrawing. onStart binds
 * both services and registers four local receivers, and onStop saves the list, unbinds and
 * unregisters them, so the two must stay paired. Context menu entries use the track position as
 * item id and the group id as the action; ringtone actions pass through a write-settings check and
 * then a storage permission check, carried across dialogs by pendingRequestCode and
 * pendingTrackIndex. Track info uses two managed dialogs: dialog 3 shows progress while a
 * background task runs, and showTrackInfo then fills the fields shown by dialog 2.
 */
package com.prideno.a_zaman;

import android.Manifest;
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
import android.content.pm.ActivityInfo;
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

public class Audio474544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Static, so every instance shares one checker; it is used only by isParentReachable with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks the color as not yet resolved; onCreate fills it from ContextUtils, and the share
	 * fallbacks pass it to getAppName.
	 */
	int accentColor = -1;
	private String statusText;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request (codes 1,
	 * 2, 3) while a permission dialog or the system settings screen is open; -1 in either means
	 * nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * applyColorTheme overwrites primaryColor when a dominant color is given or a toolbar theme
	 * resolves, and derives secondaryColor from it; indicators use primary for an active mode and
	 * secondary for an inactive one.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and either disconnection or onStop;
	 * bindRequested stops onStart from issuing a second bindService while the first is still
	 * pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Set by cacheConnection and cleared with audioCacheService in onStop; while false, the
	 * download and delete actions fall back to startService intents.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	// Cache
	private CacheSyncTask cacheTask;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * All receivers are created and registered in onStart only when null, and unregistered and
	 * nulled in onStop, so each is registered at most once at a time.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Must be set before onStart runs, because every receiver is registered and unregistered
	 * through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These flags gate both the context menu entries added in onCreateTrackContextMenu and the
	 * matching handlers in onContextItemSelected; shareMenuVisible controls the options menu share
	 * item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped by blinkTimer on each tick; stopBlinking does not reset it, it only forces the view
	 * visible.
	 */
	private boolean blinkState = false;

	private final Handler handler = new Handler();
	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected and refreshList first runs with both a playlist and a service consumes it
	 * and resets it to -1, so the track starts once.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		/**
		 * Called when we connect to the service
		 *
		 * @param componentName Component name
		 * @param iBinder       Binder
		 */
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service instance comes from the binder's reference; the null checks below and in
			// updatePlayerUi cover a reference that yields null.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// When the service is already paused on this playlist, the time display starts
			// blinking right away instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {blinkTimer.start();}
				}
			}
			// Reconciles the two lists: a service with no list or an empty one gets ours with
			// autoplay off; a service already on the same playlist keeps its own instance, which
			// this activity and its adapter adopt so the highlighted index and state match what is
			// playing; a service on a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean samePlaylist = false;
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					samePlaylist = playlist.isSamePlaylist(audioPlaylist);
					if (samePlaylist) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// An explicit track from the intent wins over the generic autoplay flag; both are
				// cleared so refreshList does not start the track a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are drawn from the stored modes in getPrefs, not from the service, so
			// they show even when no list was reconciled.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when we disconnect from the service
		 *
		 * @param componentName Component name
		 */
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Called when we connect to the service
		 *
		 * @param componentName Component name
		 * @param iBinder       Binder
		 */
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Switches the service to the shared "audio_cache.dat" store and folds in the records
			// of this activity's own cache file; only after the service reports it has loaded does
			// CacheSyncTask check the records against the files on disk.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio474544_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio474544.this;
			audioCacheService.whenLoaded(cacheTask::execute);
		}

		/**
		 * Called when we disconnect from the service
		 *
		 * @param componentName Component name
		 */
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// The cache contract belongs to the disconnected service, so it is dropped with it.
			cacheContract = null;
		}
	};
	private boolean retainingInstance;
	private boolean progressWhenReady;
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Toggles the current-time view on each tick, which makes the time blink while playback is
	 * paused; it is started on a Paused state and stopped by stopBlinking.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Self-scheduling refresh of the seek bar and current time once per second (1000 ms). It
	 * reposts itself only while the service reports playing, and ends when seekBar is null, which
	 * onStop causes, or the service is gone. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Contents of the track info dialog (id 2); onSaveInstanceState stores them and onCreate
	 * restores them, so an open dialog survives recreation with the same text and scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being looked up. A non-null value restored in onCreate makes the playlist
	 * load with a max age of 0, and PlaylistManagerReceiver reopens dialog 3 for it once a
	 * playlist exists.
	 */
	AudioItem pendingItem;
	private AudioCacheContract cacheContract;
	/**
	 * Running info lookup, if any; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set to null when a result arrives.
	 */
	DetailsTask detailsTask;
	/**
	 * Uri of the last stream whose lookup failed; isNewHtml compares against it to skip a repeat
	 * query. Declared volatile, so a value written on one thread is seen by others, and it is
	 * saved in the instance state.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * Build the track description
	 *
	 * @param item An audio item
	 * @return The description
	 */
	private String buildTrackDescription(AudioItem item) {
		// Builds "title (album, artist, year)" with only the parts present, then appends the uri
		// for remote items. Example: title "Song", no album, artist "Band", year "1999", local
		// item gives "Song (Band, 1999)". With no title the text is just the uri, remote or not;
		// with neither, or a null item, the text is "". The text is always wrapped in the
		// listening_to string.
		String text = "";
		String description;

		if (item != null) {
			description = item.title;
			if (description != null && description.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description = description + " (";
					if (hasAlbum) {
						description = description + album;
						if (hasArtist) {
							description = description + ", " + artist;
						}
						if (hasYear) {
							description = description + ", " + year;
						}
					} else {
						if (hasArtist) {
							description = description + artist;
							if (hasYear) {
								description = description + ", " + year;
							}
						} else {
							if (hasYear) {
								description = description + year;
							}
						}
					}
					description = description + ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + item.uri;
				}
				text = description;
			} else {
				description = item.uri;
				if (description != null && description.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Set the ringtone after checking permissions
	 */
	private void setAudioWithPermission(int requestCode, int trackIndex) {
		// Save the intent action parameters
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check the permission
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Runs only after write-settings access is known. Without storage permission it either
		// shows a rationale dialog, whose OK button requests the permission with the saved code,
		// or requests it directly; the answer arrives in onRequestPermissionsResult, which reads
		// pendingTrackIndex. The request code doubles as the permission request code.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog reads pendingRequestCode rather than requestCode, so the value
			// saved above is the one sent with the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio474544.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// A negative index, such as an adapter position of -1 for a row no longer bound, is
		// ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Load the playlist
	 *
	 * @param expirationTimeMs Expiration time in milliseconds
	 */
	private void loadPlaylist(long expirationTimeMs) {
		// Asks the playlist manager to load the saved "Audio474544_playlist.json" if it is younger
		// than expirationTimeMs; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// to PlaylistManagerReceiver. Callers pass 86400000 ms, one day (24 × 60 × 60 × 1000), or
		// 0 to force a fresh result.
		Intent intent = new Intent();
		intent.setAction("com.prideno.a_zaman.Audio474544.PlaylistManager.action.LOAD");
		intent.setClass(this, Audio474544_PlaylistManager.class);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", "Audio474544_playlist.json");
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMs);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio474544_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the one requestWriteSettingsPermission uses for the system settings screen.
		// On return, a granted permission resumes the saved request, which then goes on to the
		// storage permission check; a refusal drops it.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Respond to user interaction
	 *
	 * @param view The view that was clicked
	 */
	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service and starts its current index, or 0 without a
		// playlist. Previous and next go to the service only when it holds this playlist;
		// otherwise they just move the local selection and redraw the list. Shuffle toggles
		// between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on another playlist, pressing previous must not disturb it,
				// so only the highlighted row changes.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Respond to a context menu selection
	 *
	 * @param item Selected context menu item
	 * @return The result of processing the context menu selection
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position and the group id is the action, as set up in
		// onCreateTrackContextMenu; an id of -1 and any unknown group go to the superclass. Only
		// download-and-play (when its PendingIntent exists) and play count as events for the tail
		// of this method.
		int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		boolean trackEvent = false;
		switch (item.getGroupId()) {
		case 6: {
			// Track info
			if (playlist != null) {
				// The item id of every context menu entry is the track position; see
				// onCreateTrackContextMenu. The group id selects the action.
				AudioItem audioItem = playlist.getItem(id);
				// Remembering the item and showing progress dialog 3 starts the lookup, because
				// onPrepareDialog for id 3 reads pendingItem.
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}
		case 1:
			// Ringtone
			if (ringtoneEnabled) {
				// The write-settings check comes first; only with it granted does
				// setAudioWithPermission go on to the storage permission.
				if (canWriteSettings()) {
					setAudioWithPermission(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
		case 2:
			// Notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setAudioWithPermission(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
		case 3:
			// Alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setAudioWithPermission(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
		case 4: {
			// Share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String text = buildTrackDescription(audioItem);
						// Guards an empty description by falling back to a line naming the app.
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ContextUtils.getAppName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		case 11: {
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				// Only downloadable items that are not live streams qualify, since a live stream
				// has no finished file to download.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so intents
					// for different tracks are not merged into one PendingIntent by the system.
					int reqCode = IdGenerator.next();
					Playlist pl = this.playlist;
					String title = audioItem.title;

					// The intent the cache service fires after the download: it plays the track by
					// index in this playlist, and carries the playlist id, the manager's action
					// prefix and a PendingIntent that reloads the saved playlist file.
					Intent playTrackIntent = new Intent("com.prideno.a_zaman.audio.action.PLAY", null, this, AudioService.class);
					playTrackIntent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", id);
					playTrackIntent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						playTrackIntent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_ID", pl.playlistId);
					}
					playTrackIntent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_MANAGER_PREFIX", Audio474544_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playTrackIntent.putExtra("com.prideno.a_zaman.extra.TITLE", title);
					}
					Intent loadIntent = Audio474544_PlaylistManager.createLoadIntent(this, "Audio474544_playlist.json");
					playTrackIntent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playTrackIntent, 0);
					if (pendingIntent != null) {
						// With the cache service bound the download is started directly; otherwise
						// the same request goes through a DOWNLOAD intent whose AUTOPLAY extra is
						// true.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheCheckIntent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheCheckIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
							cacheCheckIntent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", true);
							cacheCheckIntent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheCheckIntent);
						}
						trackEvent = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12: {
			// Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Unlike case 11, nothing is played after the download, so the fallback intent
					// sets AUTOPLAY to false.
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		}
		case 13: {
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		case 14:
		case 15:
			// Play
			playTrack(id);
			trackEvent = true;
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18: {
			// Seek to beginning
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track of this playlist the player seeks to 0 and the cached
				// download progress is reset; for any other row only the progress is reset, which
				// needs a bound cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setDownloadProgress(playlist.getTrackUri(id), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setDownloadProgress(playlist.getTrackUri(id), 0);
					changed = true;
				}

				if (changed) {
					// Refresh the playlist display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: {
			// Delete cached content
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.prideno.a_zaman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.prideno.a_zaman.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// localBroadcastManager is set first because onStart, which runs after onCreate, registers
		// receivers through it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio474544_activity_title);
		Intent intent;

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			// The music_controls layout is inflated into the stub; with no view back, the stub is
			// hidden.
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton but = (ImageButton)findViewById(R.id.prev);
		if (but != null) {
			but.setOnClickListener(this);
		}
		but = (ImageButton)findViewById(R.id.next);
		if (but != null) {
			but.setOnClickListener(this);
		}

		ImageButton buttons = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (buttons != null) {
			buttons.setOnClickListener(this);
		}

		buttons = (ImageButton)findViewById(R.id.indicator_repeat);
		if (buttons != null) {
			buttons.setOnClickListener(this);
		}
		// The buttons above and the list below rely on the layout set through setContentView,
		// which the superclass is expected to have applied.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list size does not depend on its content
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ContextUtils.getAccentColor(this);
		}

		// Do we need to restore the playlist display state?
		boolean useCacheWhenValid = true;
		// Restores the track info dialog state, a pending lookup and the refresh flags written by
		// onSaveInstanceState; a pending lookup forces the playlist to load without using a cached
		// copy.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				useCacheWhenValid = false;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Any autoplay is driven by autoPlayTrack alone; the flag starts false on every creation.
		autoPlayPending = false;

		// Load the playlist
		boolean managerBusy = Audio474544_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			// Can we expand the playlist?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio474544_track_types, R.array.Audio474544_track_files);
			// An expandable playlist is fetched from the manager, with a one-day max age normally
			// and 0 when a track info dialog or lookup is being restored; otherwise the list is
			// built at once from the four resource arrays and shown.
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || !useCacheWhenValid ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio474544/playlist_904551_794654_474544";
				Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio474544_track_files,
						R.array.Audio474544_track_titles,
						R.array.Audio474544_track_descriptions,
						R.array.Audio474544_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are worked out again; after recreation the saved values
			// from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio474544_track_types, R.array.Audio474544_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio474544_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Keep track of the display rotation
		WindowManager windowManager = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}
		}

		// -1 asks applyColorTheme for the toolbar theme's text color; onToolbarSwatchReady applies
		// a real color later.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: onCreateDialog runs once per id and onPrepareDialog on every
		// showDialog, so content is filled in onPrepareDialog. Id 2 is the track info view, which
		// is kept in trackInfoView; id 3 is the indeterminate wait dialog.
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Closing the info dialog by OK or cancel clears showingTrackInfo so it is not
					// restored after recreation, and releases the orientation lock.
					showingTrackInfo = false;
					unlockScreenRotation();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
					unlockScreenRotation();
				}
			});
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the wait stops the lookup and removes dialog 3, so the next
					// showDialog(3) creates it again and prepares it for the new item.
					if (detailsTask != null) {
						detailsTask.cancel(true);
						detailsTask = null;
						pendingItem = null;
						Audio474544.this.removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Inflate the options menu
	 *
	 * @param menu The options menu
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar as an action; when hidden it is removed from
		// the menu.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for an expandable playlist; a spinner requested before the
		// menu existed (progressWhenReady) is started now that the item is available.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the lookup keeps its result from reaching a destroyed activity.
		if (detailsTask != null) {
			detailsTask.cancel(true);
			detailsTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			// Prefers what the service reports: its now-playing text, unless it is the no_track
			// text, plus the uri for a remote track; without a loaded track it describes this
			// playlist's current item; with nothing at all it names the app.
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				String station = audioService.getNowPlayingText();
				if (station != null && station.length() > 0 && !station.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, station);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem stationItem = playlist.getCurrentItem();
					description = buildTrackDescription(stationItem);
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, ContextUtils.getAppName(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position and state are saved before expanding, so refreshList can scroll
			// back to the same row once the new list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_single:
			// Repeat mode changes count as handled only when there is a playlist to apply them to;
			// otherwise the superclass also sees the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves scroll position, player state and current track to the activity's own preferences
		// every time the screen is left.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, stream info, description) shows its heading,
		// divider and text only when the value is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String s;
						// An empty title is replaced by the track_has_no_title text rather than
						// hiding the title row.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							s = trackInfoTitle;
						} else {
							s = getString(R.string.track_has_no_title);
						}
						textView.setText(s);
					}
					View heading = null;
					View line = null;
					// artist
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {heading.setVisibility(View.VISIBLE);}
						if (line != null) {line.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {heading.setVisibility(View.GONE);}
						if (line != null) {line.setVisibility(View.GONE);}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {heading.setVisibility(View.VISIBLE);}
						if (line != null) {line.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {heading.setVisibility(View.GONE);}
						if (line != null) {line.setVisibility(View.GONE);}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {heading.setVisibility(View.VISIBLE);}
						if (line != null) {line.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {heading.setVisibility(View.GONE);}
						if (line != null) {line.setVisibility(View.GONE);}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {heading.setVisibility(View.VISIBLE);}
						if (line != null) {line.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {heading.setVisibility(View.GONE);}
						if (line != null) {line.setVisibility(View.GONE);}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {heading.setVisibility(View.VISIBLE);}
						if (line != null) {line.setVisibility(View.VISIBLE);}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the new text; scrolling earlier would have no content height to
								// scroll within.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {heading.setVisibility(View.GONE);}
						if (line != null) {line.setVisibility(View.GONE);}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Starts the lookup for the remembered item: live streams query the stream unless this
			// uri failed last time, in which case empty metadata is shown at once; asset files are
			// opened from the app assets; other files are read by LocalInfoTask. Each task's
			// listener later calls back into this activity.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio474544TrackMetadataListener(this, item));
						detailsTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = item;
					Audio474544TrackInfoLoadListener callback = new Audio474544TrackInfoLoadListener(this, item);
					// Asset paths are relative to the playlist folder, for example folder "music"
					// and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						// A dialog restored before the playlist has arrived waits for it, and
						// PlaylistManagerReceiver prepares it again then.
						if (playlist == null) {
							return;
						}
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						detailsTask = assetInfoTask;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							detailsTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio474544TrackInfoFallback(this, item));
							}
						}
					} else {
						LocalInfoTask localInfoTask = new LocalInfoTask(callback);
						detailsTask = localInfoTask;
						localInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item to load - close the progress dialog and say so
				if (handler != null) {
					handler.post(new Audio474544TrackInfoErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio items in the shuffle and repeat submenus that match the modes stored in
		// preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int stateId = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					stateId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(stateId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int stateId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					stateId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					stateId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					stateId = R.id.repeat_mode_single;
					break;
				}
				item = subMenu.findItem(stateId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 are those sent by setAudioWithPermission; the track comes from
		// pendingTrackIndex because the result carries no track. A denial sets nothing, and the
		// pending fields are cleared in every case.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed after returning: an EXPANDED status from the
		// manager starts a new expansion, a SAVED status reloads the file with a one-day max age,
		// and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio474544_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks a retained-instance recreation; onPause sets the flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keys written here are the ones onCreate reads; the scroll offset is read live from the
		// open dialog so the restored dialog lands on the same spot.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences, while the bind intent and the play intents in
		// this file pass PLAYER_TYPE 0.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Bind the player
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.prideno.a_zaman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Listen to broadcasts from the player
		if (audioServiceReceiver == null) {
			// Player broadcasts are handled by AudioServiceReceiver, which ignores all of them
			// unless the service is playing this playlist.
			IntentFilter intentFilter = new IntentFilter("com.prideno.a_zaman.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.prideno.a_zaman.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.prideno.a_zaman.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.prideno.a_zaman.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Listen to broadcasts from the SetRingtone service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.prideno.a_zaman.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		// Listen to broadcasts from the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Draws the controls at once; they are drawn again when the service connects.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved for an expandable playlist unless the manager is already saving or
		// expanding, which would write the same file.
		if (playlistExpandable) {
			if (!Audio474544_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling the sync task ends its loop at the next track, since the loop checks
		// isCancelled on each step.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Stop listening to broadcasts from the player
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views ends the progressUpdater chain, which needs seekBar, and
		// makes updatePlayerUi and setTrackTitle find the views again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means the swatch gave no color. The control bar keeps its current background,
		// but the color theme is still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Respond to a context menu creation
	 *
	 * @param menu     Context menu
	 * @param position The id of the selected item
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Every entry uses the track position as item id, and the group id picks the action: 6
		// track info, 1 ringtone (only on devices with telephony), 2 notification sound, 3 alarm
		// sound, 4 share. Invalid positions or a missing playlist add nothing.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	private void applyColorTheme(int dominantColor) {
		// Primary color is the given dominant color, or with -1 the text color of the toolbar
		// theme; secondary is the theme's inactive shade of it. Playback buttons and time texts
		// use primary, and the shuffle and repeat indicators start with secondary until
		// updateShuffleIndicator or updateRepeatIndicator mark the active mode.
		if (dominantColor == -1) {
			int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (textTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textTheme));
			}
		} else {
			primaryColor = dominantColor;
		}
		secondaryColor = primaryColor;
		int textTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (textTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, textTheme), primaryColor);
		}
		ImageView view = null;
		view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	/**
	 * Set the selected sound type to the specified track
	 *
	 * @param trackIndex The index of the selected track
	 * @param type       The sound type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setRingtone(int trackIndex, int type) {
		Intent intent;
		// Setting a sound needs mounted external storage, a valid track that is not a live stream,
		// and for a ringtone a telephony device; SetRingtoneService then does the work with the
		// item, the playlist folder and the type, and answers through SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {

					if (audioItem.trackType.isLiveStream()) {
						String soundTypeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Wifi only devices don't have a modem
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		// The view is looked up once and kept; onStop does not clear this one.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void playTrack(int index) {
		// The local index is set before anything else so the row is highlighted even when no
		// service is available; the item comes from the adapter, so a missing adapter or bad index
		// plays nothing.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes updatePlayerUi take the title from the service for the
				// new track.
				titleView = null;
				// If the service reference exists but the binding was dropped, the play intent is
				// reused to bind again; otherwise the controls are redrawn at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type) {
		String soundTypeName;
		// Only the three RingtoneManager types are valid; callers pass one of them and any other
		// value throws.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return soundTypeName;
	}
	private void setTrackTitle(String title) {
		// The text is also kept in statusText, which is saved in the instance state and compared
		// against no_track by updatePlayerUi and the receivers.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	private void expandPlaylist() {
		// Asks the manager to rebuild the list from the four resource arrays and save it to the
		// json file afterwards. The playlist handed over through setCurrentPlaylist is built only
		// from the path, source, modes and owner class; the result returns as PLAYLIST_EXPANDED
		// and the refresh spinner runs until then.
		Intent intent = new Intent();
		intent.setAction("com.prideno.a_zaman.Audio474544.PlaylistManager.action.EXPAND");
		intent.setClass(getApplicationContext(), Audio474544_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio474544/playlist_904551_794654_474544";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio474544_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474544_track_files);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474544_track_titles);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474544_track_descriptions);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474544_track_types);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", "Audio474544_playlist.json");
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, which keeps the
		// RecyclerView's adapter instance stable.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474544));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row savePlaybackState stored under "listIndex", 0 when none was
			// saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);

				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so anything already playing is not interrupted; the request is
				// consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, shared by name, while scroll position
		// and track state use the activity's own getPreferences file.
		return getSharedPreferences("com.prideno.a_zaman.AudioActivity", MODE_PRIVATE);
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		// The stored name, with OFF as the default, normally decides; valueOf throws on an unknown
		// name. The playlist and service are consulted only when no preferences object is
		// available.
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playlistModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeStr);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// stops.
					editor.commit();
				}
			}
		}
	}
	private boolean isPlayingThisPlaylist() {
		// True only when both the service and a playlist exist and the service holds the same
		// playlist; most service-facing UI and the player receiver are gated on it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean canWriteSettings() {
		boolean haveWritePermission = true;
		// Before API 23 (M) there is no separate write-settings grant, so it counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			haveWritePermission = Settings.System.canWrite(this);
		}

		return haveWritePermission;
	}

	private void startRefreshAnimation() {
		boolean waitForRefreshItem;

		// Without the refresh menu item the spinner cannot start yet, so progressWhenReady records
		// the request and onCreateOptionsMenu starts it once the item exists; the flag is also
		// saved in the instance state.
		if (refreshMenuItem != null) {
			waitForRefreshItem = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			waitForRefreshItem = true;
		}
		progressWhenReady = waitForRefreshItem;
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// With the service on this playlist the seek bar is enabled and sized to the track
		// duration, the title is taken from the service if it has none yet or shows no_track, and
		// the once-a-second updater starts while playing. Otherwise every control is reset to the
		// no-track state and the list is redrawn.
		if (seekBar != null) {
			boolean matchingPlaylist = audioService != null && isPlayingThisPlaylist();
			if (matchingPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Update the track title
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText;
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormat.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTime(timeText);
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call; dragging seeks the player only while it
				// holds this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private void savePlaylist() {
		// The list is handed over through the static setCurrentPlaylist before the intent is sent,
		// because the manager reads it from there to write the file.
		Intent intent = new Intent("com.prideno.a_zaman.Audio474544.PlaylistManager.action.SAVE", null, this, Audio474544_PlaylistManager.class);
		intent.putExtra("com.prideno.a_zaman.PlaylistManager.extra.FILENAME", "Audio474544_playlist.json");
		Audio474544_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the track that is playing
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// playlist already refers to newPlaylist when PlaylistManagerReceiver calls this. If the
		// service's list is not equal to it but is the same playlist, the playing track's position
		// is found in the new list: the service's current index when that still holds the playing
		// item, otherwise a search by item and then by uri. Example: the playing item was at 3 and
		// sits at 5 in the reloaded list, so the new list's index becomes 5. A service on a
		// different playlist is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state so the list shows the same
				// state as the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE draws the icon in the primary (active) color, SEQUENTIAL in the secondary color
		// with the plain shuffle icon.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int iconColor = secondaryColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = secondaryColor;
				break;
			case SHUFFLE:
				iconColor = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		// The mode goes to the service, the playlist, the indicator and the named preferences
		// file, so it survives restarts; a toast appears only for a non-empty status, which the
		// menu path passes as null.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		// Choosing SHUFFLE reshuffles this list; the service's list is reshuffled only when its
		// order differs from this one's, so a list whose order already matches is left as is.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick successive messages replace each other instead of
			// queuing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// dismissal by back or outside touch goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn in the
			// primary color and OFF in the secondary color.
			int iconColor = secondaryColor;
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = secondaryColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconColor = primaryColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iconColor = primaryColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only while playing this playlist, play
		// in every other case.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Opens the system screen that grants write-settings access to this package; its result
		// comes back to onActivityResult under code 50, where the saved request resumes.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.prideno.a_zaman"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE marks a
		// device without a phone radio.
		boolean hasTelephony = true;

		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * Whether the given stream differs from the last one that failed to give track info
	 */
	private boolean isNewHtml(String html) {
		// A null uri is never new, so a null stream uri never starts a lookup.
		return html != null && !html.equals(lastBadHtml);
	}

	private void stopBlinking() {
		// Forcing the view visible keeps the time from being left hidden when blinking stops
		// mid-cycle.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Called when a lookup finishes: the task and pending item are cleared at once, and the
		// dialog work is posted to the handler, which was created with the activity and so runs it
		// on the main thread.
		this.detailsTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio474544.this.removeDialog(3);

					String shoutcastInfo;
					// With metadata the title gains the current song after a blank line, for
					// example "Radio" and "Tune" give "Radio", an empty line, then "Tune", and the
					// stream info lists status, listeners, peak, maximum and bitrate on separate
					// lines. Without metadata only the item title is shown.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String sep = System.getProperty("line.separator");
						String info = "";
						if (metadata.getSongTitle().length() > 0) {
							info = item.title + sep + sep + metadata.getSongTitle();
						} else {
							info = item.title;
						}
						Audio474544.this.trackInfoTitle = info;
						info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								sep +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								sep +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								sep +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								sep +
								getString(R.string.metadata_bitrate, metadata.bitrate);
						shoutcastInfo = info;
					} else {
						Audio474544.this.trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					Audio474544.this.trackInfoShoutcast = shoutcastInfo;
					Audio474544.this.trackInfoArtist = "";
					Audio474544.this.trackInfoAlbum = "";
					Audio474544.this.trackInfoYear = "";
					Audio474544.this.trackInfoDescription = item.description;
					Audio474544.this.trackInfoScrollY = 0;
					Audio474544.this.showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which reads the fields set just
					// above.
					Audio474544.this.showDialog(2);

					Audio474544.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Readies the track info dialog for new contents, as showTrackInfo does: the lookup is over,
	 * and the dialog opens scrolled to the top.
	 */
	void updateTrackInfoDialog() {
		// Unlike showTrackInfo, clears the state synchronously and opens no dialog.
		this.detailsTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Keeps the screen in its orientation while the track info dialog is up; closing the dialog
	 * unlocks it.
	 */
	void lockScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	void unlockScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Audio service broadcast receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when we receive a broadcast from the audio player
		 *
		 * @param context Context
		 * @param intent  The intent that was broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this playlist, so another
			// playlist's playback never changes these controls.
			String action = intent.getAction();

			//  Were we expecting this broadcast?
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.prideno.a_zaman.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.prideno.a_zaman.extra.STATE");
				intent.getIntExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				// Playing redraws all controls; Paused shows play and blinks the time; Preparing
				// shows the new title and pause with the time at 0:00; Stopped resets the time and
				// clears the title unless it already reads no_track.
				switch (playerState) {
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Update the list to correctly reflect the playing track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.prideno.a_zaman.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.prideno.a_zaman.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.prideno.a_zaman.extra.NOW_PLAYING_TEXT");
				// An empty text means no track; while stopped, a real title is cleared to ""
				// instead of showing the service's text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.prideno.a_zaman.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.prideno.a_zaman.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE");
				// An error message replaces the track title; a missing message leaves it as is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Both actions are matched and leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Called when we receive a broadcast from the ringtone update service
		 *
		 * @param context Context
		 * @param intent  The intent that was broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.prideno.a_zaman.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Called when we receive a broadcast from the playlist manager
		 *
		 * @param context Context
		 * @param intent  The intent that was broadcast
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// forceSetPlaylist is worked out before playlist is replaced, because it asks whether
			// the service had no list or held the previous one.
			boolean forceSetPlaylist;
			String action = intent.getAction();
			// A loaded list takes the stored modes, is reconciled with the service, shown and
			// saved back; when forced it also becomes the service's list outright. A paused
			// service on it makes the time blink again.
			if ("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				forceSetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Remember the playlist selector
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio474544_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (forceSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {blinkTimer.start();}
						}
					}
				}

			} else if ("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load failed - expand the playlist
				expandPlaylist();
			} else if ("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except no save is sent, since the expand request
				// already asked the manager to save, and the refresh spinner is stopped.
				forceSetPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Remember the playlist selector
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist newPlaylist = Audio474544_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (forceSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.prideno.a_zaman.Audio474544.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.prideno.a_zaman.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// ERROR_LOADING falls through to ERROR_SAVING and does nothing; only an
					// expansion error stops the spinner. valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_LOADING:

					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
			// A track info wait dialog restored before the playlist arrived looks its track up now.
			if (playlist != null && pendingItem != null && detailsTask == null) {
				showDialog(3);
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any status change or load report from the cache rebuilds the list so rows show the
			// current download state.
			refreshList();
		}
	}
	/**
	 * Runs on a background thread after the cache has loaded, checking each playlist track's cache
	 * record against the file on disk and the player state, and returns whether any record
	 * changed. It reads the activity's fields directly, and stops between tracks once cancelled,
	 * as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio474544 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			String uri;
			boolean playlistIsChanged = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageReady;
				boolean downloadAllowed;
				String filePath;

				storageReady = NetworkState.isStorageReady();
				downloadAllowed = NetworkState.isAvailable();
				if (activity.audioService != null) {
					boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// For another playlist, currentItem is an empty item, so no track in this list
					// is treated as the current one.
					if (match) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int playlistCount = activity.playlist.size();
					for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
						AudioItem audioItem = activity.playlist.getItem(playlistIndex);
						if (audioItem != null) {
							uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem item = activity.audioCacheService.getItem(uri);
								// A record marked complete whose file is gone, or whose storage is
								// not ready, is marked incomplete; a DOWNLOADED record is made
								// complete when its file exists and reset to NONE when not.
								if (item.complete) {
									boolean needsCleaning = true;
									if (storageReady && activity.audioCacheService != null) {
										if (item.fileName != null && item.fileName.length() > 0) {
											filePath = activity.audioCacheService.getFilePath(item.fileName);
											if (new File(filePath).exists()) {
												needsCleaning = false;
											}
										}
									}
									if (needsCleaning) {
										activity.audioCacheService.setComplete(uri, false);
										playlistIsChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needsCleaning = true;
									if (storageReady && activity.audioCacheService != null) {
										if (item.fileName != null && item.fileName.length() > 0) {
											filePath = activity.audioCacheService.getFilePath(item.fileName);
											if (new File(filePath).exists()) {
												needsCleaning = false;
											}
										}
									}
									if (!needsCleaning) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistIsChanged = true;
								}
								CacheItem.CacheState status = item.state;
								// Queued downloads are restarted when the network is available,
								// only for downloadable tracks that are not live streams; a track
								// still marked playing or streaming that is not the current one is
								// marked STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.trackType.isLiveStream()) {
											activity.audioCacheService.enqueueDownload(audioItem.uri);
										}
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!match || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										playlistIsChanged = true;
									}
								}
							}
							// The current track of this playlist takes its cache state from the
							// service: STREAMING or PLAYING while playing, PAUSED while paused,
							// and no change in any other state.
							if (match && isCurrentTrack) {
								AudioCacheService svc = null;
								CacheItem.CacheState state = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										svc = activity.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										svc = activity.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									svc = activity.audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								if (svc != null) {
									svc.setStatus(uri, state);
									playlistIsChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file checks run; queue and playback states are
					// left as they are.
					int playlistCount = activity.playlist.size();
					for (int playlistIndex = 0; playlistIndex < playlistCount && !isCancelled(); playlistIndex++) {
						AudioItem audioItem = activity.playlist.getItem(playlistIndex);
						if (audioItem != null) {
							uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem item = activity.audioCacheService.getItem(uri);
								if (item.complete) {
									boolean needsCleaning = true;
									if (storageReady && activity.audioCacheService != null) {
										if (item.fileName != null && item.fileName.length() > 0) {
											filePath = activity.audioCacheService.getFilePath(item.fileName);
											if (new File(filePath).exists()) {
												needsCleaning = false;
											}
										}
									}
									if (needsCleaning) {
										activity.audioCacheService.setComplete(uri, false);
										playlistIsChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needsCleaning = true;
									if (storageReady && activity.audioCacheService != null) {
										if (item.fileName != null && item.fileName.length() > 0) {
											filePath = activity.audioCacheService.getFilePath(item.fileName);
											if (new File(filePath).exists()) {
												needsCleaning = false;
											}
										}
									}
									if (!needsCleaning) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistIsChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(playlistIsChanged);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean playlistIsChanged = (Boolean)o;
			// A cancelled task never redraws; otherwise the list is redrawn only when some record
			// changed.
			if (!isCancelled()) {
				if (playlistIsChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
