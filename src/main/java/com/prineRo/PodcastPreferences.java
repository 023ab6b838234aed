/*
 * Reads podcast settings from private SharedPreferences. A stored value that is not a PlayerType
 * name makes valueOf throw.
 */
package com.prineRo;

import android.content.Context;

/**
 * The listener's podcast settings, kept in the "podcast" preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // STREAM is the value when nothing has been stored.
        return PlayerType.valueOf(context.getSharedPreferences("podcast", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
