/*
 * Reads the chosen player type from private shared preferences, using STREAM when nothing is
 * stored.
 */
package com.mivorio.dev391844.app389807;

import android.content.Context;

public final class PodcastPreferences {

    private static final String PREFERENCES = "com.mivorio.dev391844.app389807.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that is not a PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
