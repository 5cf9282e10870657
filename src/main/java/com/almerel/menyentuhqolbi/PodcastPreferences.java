/*
 * Reads the player type from the private PodcastPreferences store, defaulting to STREAM.
 */
package com.almerel.menyentuhqolbi;

import android.content.Context;

public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String type = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType.
        return PlayerType.valueOf(type);
    }
}
