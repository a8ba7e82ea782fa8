/*
 * Reads PLAYER_TYPE from a private preferences file, where it is stored as a PlayerType constant's
 * name, and falls back to STREAM when it is unset.
 */
package com.ixlerel.dev28802.app956785;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.ixlerel.dev28802.app956785.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlayerType.valueOf(name);
    }
}
