/*
 * Drives a playlist screen for audio tracks: it shows the tracks in a RecyclerView with play,
 * pause, seek, shuffle and repeat controls, and it sends every playback command to a bound
 * AudioService and every download command to a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves, unbinds and
 * unregisters them again. The service connection, the receivers and the click handlers all share
 * the playlist and audioService fields, and they keep them in step through syncServicePlaylist and
 * isPlayingPlaylist. Context menu actions lead to sharing, a track info dialog, cache downloads,
 * or a ringtone chain that runs through the write-settings grant and the storage permission before
 * it starts SetRingtoneService.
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

public class Audio474293
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * These are the ids passed to showDialog. onCreateDialog builds the dialog for each id, and
	 * onPrepareDialog fills it or starts its work every time the dialog is shown, including when
	 * it is restored.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
	 * it must exist before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Inflated only when onCreateDialog builds TRACK_INFO_DIALOG. Until then it is null, and
	 * onPrepareDialog and onSaveInstanceState skip their work on it.
	 */
	private View trackInfoView;
	
	/**
	 * -1 means the accent color is not yet resolved. onCreate replaces it only in that case.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved across recreation, and several
	 * places compare it with the no_track string to decide whether a real title is on screen.
	 */
	private String statusText;
	
	/**
	 * The showingTrackInfo flag and the trackInfo fields below hold the contents of the info
	 * dialog, so onSaveInstanceState and onCreate can rebuild the dialog after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. While it is non-null the wait dialog is active.
	 * showTrackInfo, updateTrackInfoDialog, a cancel of the dialog, a failed asset open and
	 * onDestroy clear it.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running lookup task. If gettingTrackItem is set while this is null, the lookup has not
	 * started yet, and PlaylistManagerReceiver shows the wait dialog again to start it.
	 */
	DetailsTask currentInfoTask;
	/**
	 * isNewBadHtml compares a track uri against this value. A live stream whose uri equals it gets
	 * empty metadata and no network lookup. The value is kept in the saved instance state.
	 */
	volatile String lastBadHtml;
	
	/**
	 * -1 in both fields means no permission flow is pending. pendingPermissionRequest holds the
	 * menu type (1 to 3), which is also used as the permission request code, and
	 * pendingPermissionIndex holds the track index, which is later passed to setRingtone as its
	 * trackIndex.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in cacheConnection and cleared in onStop. audioCacheService is null whenever the cache
     * service is not bound, so every user checks it first.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
	/**
	 * One Toast reused by showToast, so a rapid series of mode messages replaces the text instead
	 * of stacking toasts.
	 */
	private Toast toast = null;

	/**
	 * onStart creates and registers each receiver only while its field is null, and onStop
	 * unregisters it and nulls the field, so each receiver is registered at most once per started
	 * period.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * applyColorTheme replaces these start values. Controls take activeColor, and shuffle and
	 * repeat take inactiveColor when their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	
	/**
	 * serviceBound follows the connection callbacks, and bindRequested is set before bindService.
	 * Together they stop onStart from binding twice, and they decide whether onStop must unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * the options menu. All of them start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Null until the first connection. onDestroy clears it, but onStop does not, so after a
     * restart the old reference stays in use until the new connection replaces it.
     */
    private AudioService audioService;
    /**
     * Created in cacheConnection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
    private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
    private TextView totalTimeView;

	/**
	 * Flipped on each tick of the blinker, so the time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so runnables posted to it run on the main thread.
	 * showTrackInfo and onPrepareDialog depend on that.
	 */
	private final Handler handler = new Handler();
	
	private Playlist playlist;
	private AudioCacheContract cacheContract;
	
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * A track index taken from the AutoPlayTrack intent extra, where -1 means none.
	 * autoPlayPending asks for the first track instead. onServiceConnected or refreshList use each
	 * request once and then clear it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	/**
	 * playlistExpandable, progressWhenReady and needRefreshAction are saved in the instance state,
	 * so the refresh action and its spinner survive recreation.
	 */
	private boolean playlistExpandable;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	
	/**
	 * Receives the AudioService binder. When the service connects, the code refreshes the
	 * controls, reconciles the two playlists, and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The service is reached through the reference held by ServiceBinder. The checks that
			// follow allow it to come back null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation, so the controls first reflect whatever the
			// service was already playing.
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				// There are three outcomes. If the service holds the same nonempty playlist, the
				// activity adopts the service's instance so both share one object and one current
				// index. If the service holds no playlist or an empty one, it receives this
				// activity's list. If it holds a different nonempty list, both lists are left as
				// they are.
				Playlist sp = audioService.getPlaylist();
				if (sp != null && sp.size() != 0)
				{
					if (playlist.isSamePlaylist(sp))
					{
						playlist = sp;
						// A start position of 0 and auto-play turned off make sure that binding
						// alone never starts playback.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(sp);
					}
				}
				else
				{
					// The service receives this activity's list only when it has none of its own
					// or an empty one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track named by the launching intent takes priority over a plain pending
				// request, which plays index 0. Both requests are cleared, so they fire once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Redrawn last, so the icons show the saved modes whichever branch ran above.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared, and audioService keeps its stale reference. onStart treats
			// serviceBound as false and binds again.
			serviceBound = false;
		}
	};// serviceConnection

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Uses the same binder pattern as the playback service.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The service is switched to audio_cache.dat before Audio474293_cache.dat is passed to
            // mergeAndDelete.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio474293_cache.dat");
            // owner must be set before execute, because doInBackground reads the activity's fields
            // through it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.owner = Audio474293.this;
            // The bound method reference captures this cacheTask instance now. whenLoaded runs it
            // once the cache service reports that its data is loaded.
            audioCacheService.whenLoaded(cacheTask::execute);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache contract of the lost service connection is dropped with it.
            cacheContract = null;
        }
    };

	// Toggles the current time label on and off while playback is paused
	private BlinkController blinker = new BlinkController(
		new Runnable()
		{
			@Override
			public final void run()
			{
				// The toggle is skipped while the time view has not been looked up yet, so
				// blinking begins only after setCurrentTime has found it.
				if (currentTimeView != null)
				{
					int visibility;
					if (blinkVisible)
						visibility = View.VISIBLE;
					else
						visibility = View.INVISIBLE;
					currentTimeView.setVisibility(visibility);
					blinkVisible = !blinkVisible;
				}
			}
		});

    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed time
     * label. It reschedules itself only while isPlaying is true, so after a pause
     * refreshPlaybackUi has to start it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                final int position = audioService.getCurrentPosition();
                // A position of -1 means that no position is known. The label then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Any STATUS_CHANGE or LOADED broadcast from the cache service rebuilds the list rows, and
     * through refreshList it can also trigger a pending auto-play.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			refreshList();
		}
	}// AudioCacheServiceReceiver

	/**
	 * Turns the playback service's broadcasts into updates of the controls. It reacts only while
	 * the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			
			// Broadcasts about another screen's playlist are ignored, so its state never shows up
			// here.
			if (!isPlayingPlaylist())
				return;
			
			if ("com.prideno.a_zaman.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateText = intent.getStringExtra("com.prideno.a_zaman.extra.STATE");
				intent.getIntExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws when the STATE extra is missing or names no PlayerState
				// constant.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state)
				{
					// The service is loading a track. The pause button shows, and the position
					// resets to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop nulls seekBar, so the seek bar is looked up again here.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A leftover title is cleared, but the no_track text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// refreshPlaybackUi sets the seek bar maximum for the new track and restarts
					// progressUpdater.
					case Playing:
                        refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// On pause the elapsed time label blinks until the next state change calls
					// stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}// switch
				
				// Rows are redrawn for every state change, so the row indicators follow the
				// player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.prideno.a_zaman.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position extra defaults to 0 and updates the seek bar and the label
				// directly.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.prideno.a_zaman.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes no_track. A stopped player that still shows a real title
				// gets a blank instead, which matches the Stopped case above.
				String text = intent.getStringExtra("com.prideno.a_zaman.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.prideno.a_zaman.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.prideno.a_zaman.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the track title.
				final String errorStr = intent.getStringExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE");
				if (errorStr != null)
					setTrackTitle(errorStr);
			}
		}// onReceive()
	}// class AudioServiceReceiver
	
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.prideno.a_zaman.SetRingtoneService.ERROR".equals(action))
			{
			}
		}// onReceive()
	}// class SetRingtoneReceiver

	/**
	 * Handles the playlist manager's results: loaded, not loaded, expanded and error. Every one of
	 * them ends with the check for a pending track info lookup.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be worked out before the field playlist is replaced below, because isSamePlaylist
				// compares against the old list. A service holding no playlist counts as playing
				// this one.
				final boolean playingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from the preferences, so the user's saved shuffle and repeat
				// settings override whatever the loaded file carried.
				final Playlist.RepeatMode rm = getRepeatMode();
				final Playlist.ShuffleMode sm = getShuffleMode();
				// Reads the shared slot of the playlist manager, which savePlaylist and
				// expandPlaylist fill before they start it.
				final Playlist pl = Audio474293_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					// Hands the new list to the service and keeps the current index pointed at the
					// playing track.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The freshly loaded list is written back through the manager at once.
					savePlaylist();

					if (playingThisPlaylist)
					{
						// Make the service pick up the reloaded playlist right away
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
			}
			else if ("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When there is no saved list, or it is older than the allowed age, the list is
				// rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This uses the same reconciliation as the loaded case, but it does not save here,
				// because expandPlaylist already asked the manager to save after expanding.
				final boolean playingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode rm = getRepeatMode();
				final Playlist.ShuffleMode sm = getShuffleMode();
				final Playlist pl = Audio474293_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing STATUS extra is ignored. An unknown name makes valueOf throw.
				final String status = intent.getStringExtra("com.example.a_zaman.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
							
						// Only a failed expansion changes the screen, by stopping the refresh
						// spinner. Save and load errors leave it as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}// switch
				}
			}
			// A track info wait dialog restored before the playlist arrived looks its track up now.
			if (playlist != null && gettingTrackItem != null && currentInfoTask == null)
				showDialog(GETTING_TRACK_INFO_DIALOG);
		}// onReceive
	}// class PlaylistManagerReceiver
	
	/**
	 * Gives pl to the service while it carries over the current track index and the player state.
	 * Callers set the playlist field to pl before they call, so the isEqualTo check compares
	 * against the new list.
	 */
	private void syncServicePlaylist(Playlist pl)
	{
		if (audioService != null && pl != null)
		{
			final Playlist sp = audioService.getPlaylist();
			// If the service holds no playlist, pl is handed over with its own index and state.
			if (sp != null)
			{
				Playlist.prepareComparison();
				if (!sp.isEqualTo(playlist))
				{
					// If the service plays a different playlist, it keeps that list, and nothing
					// is handed over.
					if (!sp.isSamePlaylist(pl))
						return;
					// Recovers the index of the playing track in pl. The code first trusts the
					// service's current index if it still names the playing item, then looks the
					// item up in pl, then looks up its uri. For example, if the playing track
					// moved from index 4 to index 2 in the reloaded list, the lookup finds 2. A
					// result of -1 leaves pl's index unchanged.
					int plIdx = sp.getCurrentIndex();
					if (plIdx == -1 || !AudioItem.areSame(sp.getItem(plIdx), audioService.getCurrentItem()))
					{
						final AudioItem playingTrack = audioService.getCurrentItem();
						if (playingTrack != null)
						{
							plIdx = pl.indexOf(playingTrack);
							if (plIdx == -1)
								plIdx = pl.indexOfUri(playingTrack.uri);
						}
						else
						{
							plIdx = -1;
						}
					}
					if (pl.isValidIndex(plIdx))
						pl.setCurrentIndex(plIdx);
				}
				// Carry over the player state of the active playlist
				pl.playerState = audioService.getPlayerState();
			}
			// Reached whenever the service exists and either holds no list or holds this same
			// playlist.
			audioService.setPlaylist(pl);
			audioService.startPosition = 0;
		}
	}
	
    /**
     * Builds the share text for a track as "title (album, artist, year)", leaving out the empty
     * parts, then adds the uri for remote tracks. For example, title "Song", no album, artist "A"
     * and year "1999" give "Song (A, 1999)". With no title it uses the uri alone.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String album, artist, year;
                album = item.album;
                artist = item.artist;
                year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote tracks get their uri appended after a space, so whoever receives the
                // share can open the stream.
                text = title;
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }// Yes title
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }// No title
        }
        // Even an empty description is wrapped in the listening_to format string.
        text = getString(R.string.listening_to, text);
        return text;
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /**
     * Request code 50 comes from requestWriteSettings. If the write-settings grant now holds, the
     * ringtone chain continues to the storage permission with the stored type and index, and
     * otherwise the pending request is dropped. All codes are then passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
			if (canWriteSettings())
			{
			    if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
			}
			else
            {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Playback commands go to the service as started
	 * intents, and prev and next fall back to moving the list's selection when the service plays
	 * another playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int vid = view.getId();
			switch (vid)
			{
				case R.id.play:
					if (audioService != null)
					{
				        // The service is given this activity's list every time, so the play button
				        // always plays this screen's playlist. It starts at the list's current
				        // index, or at 0 when there is no list.
				        audioService.setPlaylist(playlist);
				        audioService.startPosition = 0;
						final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
						final int trackIdx;
						if (playlist != null)
							trackIdx = playlist.getCurrentIndex();
						else
							trackIdx = 0;
					
						intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", trackIdx);
						intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						getEventAction();
						getActivityTitleForAnalytics();
					}// Only if service is running
					break;
					
				case R.id.pause:
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getPauseAction(), null,this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case R.id.stop:
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case R.id.prev:
					// While the service plays this list it handles the step. Otherwise only the
					// list's selection moves, and nothing starts playing.
					if (isPlayingPlaylist())
					{
						final Intent intent = new Intent(audioService.getPreviousAction(), null,this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingPlaylist())
					{
						final Intent intent = new Intent(audioService.getNextAction(), null,this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged() ;
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
					
				case R.id.indicator_shuffle:
					// SEQUENTIAL switches to SHUFFLE, and every other mode switches back to
					// SEQUENTIAL.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Each tap moves the repeat mode one step in the cycle OFF, ONE_TRACK,
					// ALL_TRACKS and back to OFF.
					final Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}// switch
		}// if null
	}// onClick()

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id carries the action. Groups 1 to 4
		// and 6 match those added in onCreateTrackContextMenu, 11 to 19 those PlaylistAdapter adds.
		// Unknown groups go to super.
		final int trackIndex = item.getItemId();
		// An item id of -1 carries no track, so the item goes to super.
		if (trackIndex != -1)
		{
	        final int menuId = item.getGroupId();
	        switch (menuId)
	        {
				// The ringtone chain is write-settings grant, then storage permission, then
				// setRingtone. The group number travels through the chain as the request type. A
				// disallowed action still reaches return true below, so the item counts as
				// consumed.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(1, trackIndex);
						else
							requestWriteSettings(1, trackIndex);
						return ( true );
					}
					break;
					
				case 2:
					if (notificationAllowed)
					{
						if ( canWriteSettings())
							requestStoragePermission(2, trackIndex);
						else
							requestWriteSettings(2, trackIndex);
						return ( true );
					}
					break;
					
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestStoragePermission(3, trackIndex);
						else
							requestWriteSettings(3, trackIndex);
						return ( true );
					}
					break;

				// The share intent is built only when the selected item exists. Otherwise a toast
				// explains why, and the item still counts as handled.
				case 4:
					if (shareAllowed)
					{
						String strToShare;
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null)
							{
							    strToShare = describeItem(selectedItem);
							    if (strToShare.length() == 0)
                                {
                                    final String appName = ContextUtils.getAppName(this, accentColor);
                                    strToShare = getString(R.string.listening_to, appName);
                                }
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, strToShare);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
							return ( true );
						}
					}
					break;

				// Stores the track and shows the wait dialog. onPrepareDialog then starts the
				// lookup that matches the track's type.
				case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            gettingTrackItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Builds a PLAY intent for AudioService and wraps it in a PendingIntent, which the
                // cache service fires once the download completes. The intent also carries the
                // playlist id, the manager's action prefix and a PendingIntent that loads
                // Audio474293_playlist.json.
                case 11: // Download track to cache and play it
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
						{
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Android reuses a PendingIntent whose request code and intent match
                            // an existing one, so separate codes keep the two separate.
                            int reqCode = IdGenerator.next();
                            final String title = selectedItem.title;
                            Intent intent = new Intent("com.prideno.a_zaman.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_ID", playlist.playlistId);
                            intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio474293_PlaylistManager.getActionPrefix());
                            if (title != null && !(title.isEmpty()))
                                intent.putExtra("com.prideno.a_zaman.extra.TITLE", title);
                            final Intent loader = Audio474293_PlaylistManager.createLoadIntent(this, "Audio474293_playlist.json");
                            intent.putExtra("com.prideno.a_zaman.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loader, 0));
                            final PendingIntent action = PendingIntent.getService(this, reqCode, intent, 0);
                            // If the PendingIntent cannot be created, the toast reports that the
                            // audio service could not start.
                            if (action != null)
                            {
                                // When the cache service is bound it is called directly. Otherwise
                                // the same request is sent as a started DOWNLOAD intent with the
                                // auto-play intent attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, true, action);
                                }
                                else
                                {
                                    final Intent downloader = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloader.putExtra("com.prideno.a_zaman.extra.FROM_URI", selectedItem.uri);
                                    downloader.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", true);
                                    downloader.putExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT", action);
                                    startService(downloader);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
						}
					}
					break;
				}

                case 12: // Start downloading in background without autoplay
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
						{
                            // Queues the download without auto-play, either through the bound
                            // service or through a started intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(selectedItem.uri);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.prideno.a_zaman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: // Stop downloading the track
				{
					// Cancelling needs the bound cache service. Without it this action does
					// nothing.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
					}
					break;
				}
				
				case 14: // Download and autoplay
				case 15: // Copy to cache and autoplay
					// Both groups play through playTrack, which sends the PLAY intent to the
					// service.
					playTrack(trackIndex);
 					getEventAction();
					getActivityTitleForAnalytics();
					break;
				 	
				case 16: // Play -> Pause
					// The pause is sent only when the chosen row is the current track of the
					// playlist that the service holds.
					if (audioService != null && playlist != null)
					{
						final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (playing)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null,this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 17: // Pause -> Stop
					if (audioService != null && playlist != null)
					{
						final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (playing)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
							startService(intent);
						}
					}
					break;

        		case 18: // Cancel download
				{
					// The track's recorded download progress is reset to 0. If the row is the
					// playing track, the player also seeks to 0. The rows are redrawn only if one
					// of these happened.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						final boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (playing)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
			                    audioCacheService.setDownloadProgress(playlist.getTrackUri(trackIndex), 0);
							changed = true;
						}
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setDownloadProgress(playlist.getTrackUri(trackIndex), 0);
                            changed = true;
                        }
						// The row redraw shows the reset progress right away.
						if (changed)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19: // Delete cache file
					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(selectedItem.uri);
                            }
                            else
                            {
								final Intent intent = new Intent("com.prideno.a_zaman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                        intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", selectedItem.uri);
		                        startService(intent);
                            }
                        }
					}
					break;
					
	        	default:
	                // Groups that neither menu adds are left to super.
	                return super.onContextItemSelected(item);
	        }// switch
	
	        // Every known group reports the item as consumed, including those whose checks failed.
	        return true;
		}// Valid track index
        
        return super.onContextItemSelected(item);
	}// onContextItemSelected()

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio474293_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	private static String getEventAction()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Takes the RingtoneManager type, not the context-menu group (1, 2 or 3). Any other value
	 * throws IllegalArgumentException, so callers must map group 3 to TYPE_ALARM before calling
	 * setRingtone.
	 */
	private String getTypeName(final int type)
	{
		final int resId;
		final String name;
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		name = getString(resId);
		return name;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio474293_activity_title);
		
		// The control bar is inflated from a stub. With NO_ID as the inflated id, the inflated
		// view keeps the id given in its own layout.
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			final View view = viewStub.inflate();
			if (view == null)
				viewStub.setVisibility(View.GONE);
		}

		// The buttons are looked up once and cached, and this activity is the click listener for
		// all of them.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
			button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
			button.setOnClickListener(this);

        // The layout must provide R.id.recycler, because the list is used without a null check
        // from here on.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ContextUtils.getAccentColor(this);

		// A track info dialog that was showing, or a lookup that was still pending, counts as
		// restoring. This forces a fresh playlist load with a maximum age of 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
        {
            // The intent can ask for a track to play once the service and the list are ready. -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;
		
		// If the playlist manager is busy, its result arrives through PlaylistManagerReceiver.
		// Otherwise an expandable playlist is loaded from its saved file, and a fixed one is built
		// at once from the resource arrays.
		if ( !Audio474293_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio474293_track_types, R.array.Audio474293_track_files);
			if (playlistExpandable)
			{
			    needRefreshAction = true;
				// Reload right away when track info is being restored, otherwise allow a day-old playlist
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The fixed playlist is built synchronously from the file, title, description and
				// type arrays, with the saved modes and this class as its owner.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio474293/playlist_904551_794654_474293";
				final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio474293_track_files, R.array.Audio474293_track_titles, R.array.Audio474293_track_descriptions, R.array.Audio474293_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				
				refreshList();
			}
		}
		else
		{
            // Only a fresh start works out the refresh flags here. A recreated activity has them
            // from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio474293_track_types, R.array.Audio474293_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Audio474293_PlaylistManager.isExpanding(this))
			    setRefreshInProgress();
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyColorTheme derive the colors from the toolbar theme until
		// onToolbarSwatchReady supplies a real tint.
		applyColorTheme(-1);
	}// onCreate()
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Dialogs managed through showDialog are kept and restored by the activity.
		// onPrepareDialog fills them each time they appear.
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int i)
						{
							// Both OK and cancel clear the flag, so a closed dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case GETTING_TRACK_INFO_DIALOG:
			{
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the wait dialog stops the running lookup and removes the managed
				// dialog, so the next showDialog builds a fresh one. With no task running, the
				// cancel changes nothing else.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentInfoTask != null)
						{
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							gettingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}// switch
	}// onCreateDialog()

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is always shown as an action with the share icon. When sharing is off it
		// is removed from the menu.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
	
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			    if (shareMenuItem != null)
			    {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        // The refresh item exists only for expandable playlists. A refresh that started before the
        // menu existed starts its spinner now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                setRefreshInProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// The menu is passed to the parent activity's three-argument hook.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}// onCreateOptionsMenu()

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled so it cannot deliver into a destroyed activity. The
        // service reference is dropped, and onStop has already unbound it.
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		final int itemId = item.getItemId();
		// Items that are handled return true. The others, including the shuffle items, which set
		// handled to false, also go to super.
		switch (itemId)
		{
			// This item always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
            case R.id.refresh:
                // The scroll position and the player state are saved before the playlist is
                // rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

			// The repeat items need a playlist. Without one, they pass to super.
			case R.id.repeat_mode_all:
                if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
                if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
                if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			
			case R.id.share:
			{
				final String textPlaying;
				String textToShare = "";
				// The service's now-playing text is preferred, unless it is the no_track text.
				// Remote tracks add their uri. This happens even when the service plays another
				// screen's playlist.
				if (audioService != null && audioService.hasTrack())
				{
					textPlaying = audioService.getNowPlayingText();
					if (textPlaying != null && textPlaying.length() > 0 && !textPlaying.equals(getString(R.string.no_track)))
					{
						textToShare = getString(R.string.listening_to, textPlaying);
					}
					
					final AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote())
					{
						if (textToShare.length() > 0)
							textToShare += " ";
						textToShare += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// With no service track, the list's current item is described instead.
					textToShare = describeItem(playlist.getCurrentItem());
				}

                // The app name is the last fallback, so the share text is never empty.
                if (textToShare.length() == 0)
                {
                    final String appName = ContextUtils.getAppName(this, accentColor);
                    textToShare = getString(R.string.listening_to, appName);
                }
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(intent);
				
				handled = true;
				break;
			}

			// Shuffle changes take effect, but they return false so super still sees the item.
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}// switch
		return handled? true : super.onOptionsItemSelected(item);
	}// onOptionsItemSelected()
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and the player state are saved on every pause, so refreshList can
		// scroll back to the same place.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs every time one of the two dialogs is shown. For track info it fills the views, and
		// for the wait dialog it starts the lookup.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// The title always shows, with a fallback text. The artist, album, year, stream
				// statistics and description each show their heading, separator and text only when
				// they are non-empty, and otherwise all three are hidden.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View separator, heading;
					
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						final String text;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							text = trackInfoTitle;
						else
							text = getString(R.string.track_has_no_title);
						textView.setText(text);
					}
					
					separator = trackInfoView.findViewById(R.id.artist_line);
					heading = trackInfoView.findViewById(R.id.artist_heading);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					separator = trackInfoView.findViewById(R.id.album_line);
					heading = trackInfoView.findViewById(R.id.album_heading);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					separator = trackInfoView.findViewById(R.id.year_line);
					heading = trackInfoView.findViewById(R.id.year_heading);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.description_line);
					heading = trackInfoView.findViewById(R.id.description_heading);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout. Scrolling earlier
								// would be lost on a ScrollView that has not been measured yet.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
				// There are three lookup paths. Live streams use StreamInfoTask, bundled assets
				// use AssetInfoTask with a file descriptor, and all other tracks use LocalInfoTask
				// with their uri.
				final AudioItem trackItem = gettingTrackItem;
				if (trackItem != null)
				{
					if (trackItem.trackType.isLiveStream())
					{
						// A live stream whose uri matches lastBadHtml skips the network lookup and
						// shows empty metadata.
						if (isNewBadHtml(trackItem.uri))
						{
							gettingTrackItem = trackItem;
							final StreamInfoTask task = new StreamInfoTask(new Audio474293TrackMetadataListener(this, trackItem));
							currentInfoTask = task;
							task.execute(trackItem.uri);
						}
						else
						{
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
						break;
					}

					gettingTrackItem = trackItem;
					final Audio474293TrackInfoLoadListener listener = new Audio474293TrackInfoLoadListener(this, trackItem);
					
					if (trackItem.isAsset())
					{
						// A dialog restored before the playlist has arrived waits for it, and
						// PlaylistManagerReceiver prepares it again then.
						if (playlist == null)
							break;
	                    final AssetInfoTask task = new AssetInfoTask(listener);
						currentInfoTask = task;
                        try
                        {
                            final String trackPath = trackItem.uri;
                            String fullPath;
							String parentPath = playlist.folder;
                            // The asset path joins the playlist folder and the track uri. Folder
                            // "music" with uri "a.mp3" gives "music/a.mp3", and a null or empty
                            // folder gives "a.mp3".
                            if (parentPath == null || "".equals(parentPath))
                                fullPath = trackPath;
                            else
                                fullPath = parentPath + "/" + trackPath;
                            // openFd throws when the asset is missing or cannot be opened as a
                            // descriptor.
                            final AssetFileDescriptor fd = getAssets().openFd(fullPath);
                            task.execute(fd);
                        }
                        catch (IOException ex)
                        {
                            // On failure the lookup state is cleared, and a fallback is posted to
                            // the handler so it runs after this preparation returns.
                            ex.printStackTrace();
							currentInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
							{
                                handler.post(new Audio474293TrackInfoFallback(this, trackItem));
							}
                        }
					}
					else
					{
						// Local and remote non-asset tracks are probed by uri.
						final LocalInfoTask task = new LocalInfoTask(listener);
						currentInfoTask = task;
						task.execute(trackItem.uri);
					}
				}
				else
				{
					// With no item, for example after recreation with nothing to fetch, the
					// progress dialog is removed, saying so, through a posted call.
					if (handler != null)
					{
						handler.post(new Audio474293TrackInfoErrorToast(this));
					}
				}
				break;
		}// switch
	}// onPrepareDialog()
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu submenu;
		// Ticks the submenu entries that match the saved modes. Any shuffle mode other than
		// SEQUENTIAL ticks the "on" entry.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				final Playlist.ShuffleMode mode = getShuffleMode();
				final int itemId;
				switch (mode)
				{
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
					default:
						itemId = R.id.shuffle_mode_on;
						break;
				}
		        menuItem = submenu.findItem(itemId);
		        if (menuItem != null)
		        	menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				// Any mode other than ONE_TRACK or ALL_TRACKS ticks "off".
				final Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default: // Off
						itemId = R.id.repeat_mode_off;
						break;
				}
		        menuItem = submenu.findItem(itemId);
		        if (menuItem != null)
		        	menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the menu types from requestStoragePermission. They map to
		// the RingtoneManager types, so code 3 (alarm) becomes TYPE_ALARM. The track index comes
		// from pendingPermissionIndex.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}// switch
		
		// The pending flow is cleared after every result, including the codes passed to super, so
		// a later result cannot reuse a stale index.
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back to an expandable playlist refreshes it according to the manager's status.
		// EXPANDED runs a new expansion, SAVED reloads a file up to a day old, and other statuses
		// do nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();
			
			final PlaylistStatus status = Audio474293_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause resets
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending lookup track is saved as a Parcelable, so onCreate can start the wait
		// dialog's lookup again.
		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise no offset key
		// is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Every key here matches a read in onCreate. Renaming one on either side loses that value
		// across recreation.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The preferences take priority, with OFF as the default. A stored name that names no
			// RepeatMode makes valueOf throw. The fallback chain below runs only when getPrefs
			// returns null.
			final String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(str);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Works like getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
			final String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(str);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding to an already bound service is avoided
		if (!serviceBound && !bindRequested)
		{
		    bindRequested = true;
			// Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
			// if it is not already running.
			final Intent intent = new Intent("com.prideno.a_zaman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prideno.a_zaman.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound again on every start, because onStop unbinds it.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // All four receivers listen through the local broadcast manager, so they receive only
        // broadcasts sent inside this app.
        if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.prideno.a_zaman.broadcast.STATE_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.POSITION_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.TRACK_CHANGED");
			filter.addAction("com.prideno.a_zaman.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (audioCacheServiceReceiver == null)
		{
			// The cache receiver listens for both the status change and the loaded action.
			IntentFilter filter = new IntentFilter("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.prideno.a_zaman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prideno.a_zaman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.a_zaman.Audio474293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows the idle state until onServiceConnected refreshes the controls, or uses a service
		// reference still held from before.
		refreshPlaybackUi();
	}// onStart()

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio474293_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// The cache reconciliation is cancelled. Its doInBackground loop checks isCancelled
		// between tracks.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A connection whose bind was only requested is still registered with bindService, so it
		// is unbound as well.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped, so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner stops, and progressWhenReady is cleared, so it does not restart by itself.
		stopRefreshAnimation();
	}// onStop()

	@Override
	protected void onToolbarSwatchReady(final int bgColor, int tintColor)
	{
		// A background color of -1 means the swatch has none. The control bar is recolored only
		// when a real color arrives.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(tintColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private void applyColorTheme(int primColor)
	{
		// With -1 the active color comes from the text color of the toolbar theme. If that theme
		// is missing, activeColor keeps its previous value.
		if (primColor == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				activeColor = primColor;
			}
		}
		else
		{
			activeColor = primColor;
		}
		// The inactive color starts as the active color and is dimmed only when a toolbar theme
		// exists.
		inactiveColor = activeColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
            tv.setTextColor(activeColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
            tv.setTextColor(activeColor);

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start inactive. updateShuffleIcon and updateRepeatIcon switch them to
        // active when their mode is on.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
	}

	// Brings the cache state of each playlist track in line with the cache files and the player
    final class PlaylistCacheTask
        extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * The activity whose playlist and services are read. It must be set before execute.
         */
        Audio474293 owner;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean notify = false;
			// Without a playlist or a bound cache service the task does nothing and reports no
			// change.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Storage and network are checked once for the whole pass.
				final boolean storageUsable = NetworkState.isStorageReady();
				final boolean connected = NetworkState.isAvailable();
				if (owner.audioService != null)
				{
					// When the service plays another playlist, an empty placeholder stands in for
					// its current item, so no row matches it.
					final boolean thisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentItem = thisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem == null)
							continue;

						String uri = trackItem.uri;
						final boolean currentMatch = trackItem.isSameTrack(currentItem);
						// Only tracks the cache service already tracks get their entries checked.
						if (owner.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							// A complete entry whose file is gone, or whose storage is unusable,
							// is marked incomplete.
							if (cacheItem.complete)
							{
								if (!(storageUsable && owner.isCachedFileAvailable(cacheItem.fileName)))
								{
									owner.audioCacheService.setComplete(uri, false);
									notify = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry becomes complete when its file exists, and
								// otherwise goes back to NONE.
								if (storageUsable && owner.isCachedFileAvailable(cacheItem.fileName))
									owner.audioCacheService.setComplete(uri, true);
								else
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								notify = true;
							}
							final CacheItem.CacheState status = cacheItem.state;
							// When the network is up, queued downloadable tracks that are not live
							// streams are queued again with the cache service.
							if (connected && status == CacheItem.CacheState.QUEUED)
							{
								if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
									owner.audioCacheService.enqueueDownload(trackItem.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								&& (!thisPlaylist || !currentMatch))
							{
								// A track that is marked as playing or streaming but is not the
								// service's current track is set to STOPPED.
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								notify = true;
							}
						}
						// The current track takes the live player state: STREAMING or PLAYING
						// while it plays, or PAUSED. Any other player state leaves its entry
						// unchanged.
						if (thisPlaylist && currentMatch)
						{
							CacheItem.CacheState status;
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									status = CacheItem.CacheState.STREAMING;
								else
									status = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!owner.audioService.isPaused())
									continue;
								status = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setStatus(uri, status);
							notify = true;
						}
					}// For each track item
				}
				else
				{
					// With no playback service, only the file checks are done, and no state is
					// set.
					final int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (!owner.audioCacheService.isTracked(uri))
							continue;

						CacheItem cacheItem = owner.audioCacheService.getItem(uri);
						if (cacheItem.complete)
						{
							if (storageUsable && owner.isCachedFileAvailable(cacheItem.fileName))
								continue;
							owner.audioCacheService.setComplete(uri, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (storageUsable && owner.isCachedFileAvailable(cacheItem.fileName))
								owner.audioCacheService.setComplete(uri, true);
							else
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
						}
						notify = true;
					}// each track
				}// No service bound
			}
            // The result tells onPostExecute whether any entry changed.
            return notify;
        }// doInBackground()

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean notify)
		{
			// The rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && notify && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}// onPostExecute()
	}// Cache Task

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void onTrackClick(final int trackIndex)
	{
		// Negative indexes are ignored.
		if (trackIndex < 0)
			return;
		playTrack(trackIndex);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// Builds the per-track context menu. The group ids match the cases in
		// onContextItemSelected, and the item id carries the track index.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// The header and the info entry need the item. A null item gets a generic header
				// and no info entry.
				menu.setHeaderTitle(item.title);
	            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone radio.
			if (ringtoneAllowed && hasCellularPhone())
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	void refreshList()
	{
        // The first call creates the adapter, and later calls swap in the current playlist.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474293));
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved by savePlaybackState, or to row 0. This store is separate
        // from the one getPrefs returns.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIdx = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIdx);
        }
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or when it is paused on another
            // playlist, because && binds before ||. autoPlayTrack is cleared even when it does not
            // play.
            if (autoPlayTrack >= 0)
            {
                final boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request nothing more happens, and autoPlayPending stays false.
                if (!autoPlayPending)
                    return;
                final boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }// refreshList()
	
	private void requestStoragePermission(int type, int pos)
	{
		// The type and index are stored first, so the dialog callbacks and
		// onRequestPermissionsResult can read them.
		pendingPermissionRequest = type;
		pendingPermissionIndex = pos;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, a confirm dialog runs first. Its OK button sends
            // the request, and its cancel button or dismissal clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
            	showConfirmDialog(getString(R.string.file_save_permission_request),
	        	    new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio474293.this,
				                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
	    		                   		pendingPermissionRequest = -1;
	                                    pendingPermissionIndex = -1;
									break;
							}
						}// onClick()
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionRequest = -1;
	                		pendingPermissionIndex = -1;
						}
					});
                return;
            }
            // The request code is the menu type, 1 to 3, which onRequestPermissionsResult maps to
            // a ringtone type.
            ActivityCompat.requestPermissions(this,
                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
        }
        else
        {
            // Permission already granted
            switch (type)
            {
				case 1:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

			// The grant was already present, so the chain ends here, and the pending state is
			// cleared.
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}
	
	private boolean canWriteSettings()
	{
		// Before Android M the system settings needed no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	private void requestWriteSettings(final int type, final int pos)
	{
		pendingPermissionRequest = type;
		pendingPermissionIndex = pos;
		// The confirm dialog opens the system screen for this package with request code 50.
		// onActivityResult continues the chain from there.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialogInterface, int i)
				{
					switch (i)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, 50);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
	                		pendingPermissionIndex = -1;
							break;
					}
				}// onClick()
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionRequest = -1;
	        		pendingPermissionIndex = -1;
				}
			});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel, and it tells them apart by the button id.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is created once and then only has its text replaced.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The lookup state is cleared at once, and the dialog work is posted to the main thread
        // through the handler.
        currentInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast;
                    // With no metadata, or the shared empty metadata, the info shows just the
                    // track title and no stream statistics.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        final String eol = System.getProperty("line.separator");
                        // A song title from the stream is added under the track title after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The statistics block has five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+eol+
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+eol+
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners)+eol+
                            getString(R.string.metadata_max_listeners, metadata.maxListeners)+eol+
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // The artist, album and year are left empty, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }// run()
            });// post()
        }// Use handler
    }// showTrackInfo()

	/**
	 * Readies the track info dialog for the contents the helpers set, as showTrackInfo does: the
	 * lookup is over, and the dialog opens scrolled to the top.
	 */
	void updateTrackInfoDialog()
	{
		currentInfoTask = null;
		gettingTrackItem = null;
		trackInfoScrollY = 0;
	}

	private boolean isNewBadHtml(final String html)
	{
		// Any non-null uri counts as new while lastBadHtml is null.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(final String name)
	{
		// This needs the bound cache service and a non-empty name, and then checks that the file
		// exists. PlaylistCacheTask calls it from its background thread.
		return audioCacheService != null && name != null && name.length() > 0
			&& new File(audioCacheService.getFilePath(name)).exists();
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Shows the pause button only while the service is playing this activity's playlist. In
		// every other case the play button shows, so exactly one of the two is visible.
		playing = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        // -1 means no row is fully visible, and it is stored as 0.
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1)
            first = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
				editor.putInt("listIndex", first);
                if (playlist != null)
				{
                    // The player state and the current index are written only when a playlist
                    // exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
                // commit writes synchronously before this method returns.
                editor.commit();
            }
        }
    }// savePlaybackState()
	
	private void loadPlaylist(final long maxAgeMillis)
	{
		Intent intent = new Intent("com.example.a_zaman.Audio474293.PlaylistManager.action.LOAD", null, this, Audio474293_PlaylistManager.class);
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME", "Audio474293_playlist.json");
		// A maximum age of 0 forces a fresh load, and 86400000 allows a saved list up to one day
		// old.
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.a_zaman.Audio474293.PlaylistManager.action.SAVE", null, this, Audio474293_PlaylistManager.class);
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME", "Audio474293_playlist.json");
		// The manager saves whatever sits in its shared slot, so the slot is filled before the
		// service starts.
		Audio474293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.example.a_zaman.Audio474293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio474293_PlaylistManager.class);

		// Seeds the manager's slot with an empty playlist that carries the path, the saved modes
		// and the owner class. The manager fills it from the resource arrays named in the extras
		// and saves it afterwards.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio474293/playlist_904551_794654_474293";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio474293_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474293_track_files);
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474293_track_titles);
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474293_track_descriptions);
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474293_track_types);
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.FILENAME", "Audio474293_playlist.json");
		intent.putExtra("com.example.a_zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the spinner, or marks it to start once the menu exists.
		setRefreshInProgress();
	}

	private void setRefreshInProgress()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// The menu is not ready yet, so start the progress once it is created
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void stopRefreshAnimation()
	{
		// progressWhenReady is cleared even without a menu, so onCreateOptionsMenu does not
		// restart the spinner.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}
	
	private boolean hasCellularPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone, so the ringtone option stays
		// available.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void setRingtone(final int trackIndex, final int ringtoneType)
	{
		// Requires mounted external storage. getTypeName needs a RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem item;
				// An index outside the list yields no item, and the toast reports that the
				// selection was not found.
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null)
				{
					// Live streams cannot become a ringtone, notification sound or alarm sound.
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// On a device without a phone radio only the ringtone type is refused.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, the playlist folder and the ringtone type go to
						// SetRingtoneService. Its result comes back to SetRingtoneReceiver.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.prideno.a_zaman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
        {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		// Choosing SHUFFLE reshuffles this activity's list right away.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
		}
		// The playlist held by the service follows the new mode too
		Playlist pl;
		if (audioService != null)
			pl = audioService.getPlaylist();
		else
			pl = null;
		if (pl != null)
		{
			pl.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it is not already in the same order as
            // this activity's list, or when there is no activity list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !pl.hasSameOrder(playlist) : true))
                pl.shuffle();
		}
		
		updateShuffleIcon(shuffleMode);
        // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first. The next load
        // or expansion therefore uses it.
        final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu choices pass null and show no toast. The control buttons pass a message.
		if (statusMessage != null && statusMessage.length() > 0)
			showToast(statusMessage);
	}
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by the mode settings. The list position uses the
		// activity's own getPreferences file instead.
		return getSharedPreferences("com.example.a_zaman.AudioActivity", MODE_PRIVATE);
	}
	
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
	{
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				// SHUFFLE only tints the icon active and keeps the drawable already shown.
				case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}// switch
		}
	}
	
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
	{
		ImageView ib = (ImageView)findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			switch (repeatMode)
			{
				case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				// ONE_TRACK swaps in the repeat-one drawable. The other modes use the plain repeat
				// drawable.
				case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
  					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}// switch
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
        // The new mode goes to the service, then to the list, the icon and the REPEAT_MODE
        // preference, so each reader sees the same value.
        if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0)
			showToast(statusMessage);
	}
	
	private void playTrack(int trackIndex)
	{
	    // The current index is set before the adapter and the service are consulted, so the row
	    // selection changes even when playback cannot start.
	    if (playlist != null)
	        playlist.setCurrentIndex(trackIndex);
	    // The item is read from the adapter. With no adapter, or no service, nothing is sent.
	    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    final AudioItem trackItem;
	    if (adapter != null)
            trackItem = adapter.getItem(trackIndex);
	    else
	        trackItem = null;
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.prideno.a_zaman.extra.TRACK_INDEX", trackIndex);
			startService(intent);
            // The title view is dropped, so refreshPlaybackUi looks it up again and sets the new
            // title.
            trackTitleView = null;
			// Starting the service before binding keeps it running after the activity goes away
			if (!serviceBound)
            {
                bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
            }
            // Reached only when the service is already bound. A new bind refreshes the controls in
            // onServiceConnected instead.
            refreshPlaybackUi();
		}
	}// playTrack()
	
	private boolean isPlayingPlaylist()
	{
		// True only when a service and a list exist and the service holds this same playlist. Most
		// control updates are gated on it.
		return  audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// While this playlist plays, the seek bar is enabled, sized to the track's duration,
			// and kept current by progressUpdater. Otherwise every control resets to the idle
			// state and shows no_track.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no real title is showing, so
					// an error message or a blank from a receiver survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					final int position = audioService.getCurrentPosition();
					String text;
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					final int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the one-second polling while the service plays.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while this playlist is playing. The label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				// The pause button shows only while the service reports that it is playing.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle state: the seek bar is disabled at 0, both times read 0:00, the title shows
			// no_track, and the blinking stops.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void setTrackTitle(final String text)
	{
		// statusText is updated even when the view is missing, so the text can be saved and
		// restored.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void startBlinking()
	{
		// blinker is set at construction, so the start always runs.
		if (blinker != null)
			blinker.start();
	}

	void stopBlinking()
	{
		// Stops only once the time view is known. The label is left visible, so a pause that ends
		// mid-blink never hides it.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(String text)
	{
		// The view is looked up lazily and cached, and calls made before it exists change nothing.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		// The total time view is looked up lazily and cached in the same way.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
}
