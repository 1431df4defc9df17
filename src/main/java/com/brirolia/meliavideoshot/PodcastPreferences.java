package com.brirolia.meliavideoshot;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, kept in the app's default shared preferences. */
public class PodcastPreferences {

    /** The key holding the PlayerType's name. */
    private static final String KEY_PLAYER_TYPE = "player_type";

    /** The player type the user chose; STREAM when none is stored or the stored name is unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
