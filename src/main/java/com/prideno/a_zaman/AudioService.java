package com.prideno.a_zaman;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. This part holds what the playlist managers hand to it: the playlist they
 * last loaded or expanded, which the service takes when it is the one it plays.
 */
public class AudioService extends Service {
	public enum PlayerState { Preparing, Stopped, Playing, Paused }

	/** The playlist a playlist manager last loaded or expanded. */
	static volatile Playlist managedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
