/*
 * Reads three on/off cache switches from the app's default shared preferences. Each call reads the
 * preference again through the application context, so a changed setting takes effect at the next
 * call.
 */
package com.ixlerel.dev28802.app956785;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own cache settings, each on unless the app's default preferences turn it off.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * A key that has never been stored reads as true, so every setting is on until it is saved as
     * false.
     */
    private static boolean setting(String key) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
        return preferences.getBoolean(key, true);
    }

    /**
     * Whether tracks may be downloaded into the cache at all.
     */
    public static boolean isCacheAllowed() {
        return setting("audio_cache_allowed");
    }

    /**
     * Whether the screens show and use the cache.
     */
    public static boolean isCacheEnabled() {
        return setting("audio_cache_enabled");
    }

    /**
     * Whether downloads left queued are queued again.
     */
    public static boolean isDownloadEnabled() {
        return setting("audio_cache_keep_queued");
    }
}
