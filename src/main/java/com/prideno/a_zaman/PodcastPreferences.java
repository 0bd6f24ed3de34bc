/*
 * Reads typed podcast settings from the default shared preferences.
 */
package com.prideno.a_zaman;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) {
        // STREAM is used only when the key is absent; a stored string that names no PlayerType
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
