/*
 * Reads the player type by name from private shared preferences, falling back to STREAM when none
 * is stored.
 */
package com.lordenia.gims.sans.net;

import android.content.Context;

final class PodcastPreferences {
    private static final String PREFERENCES = "PodcastPreferences";

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
