/*
 * Holds the cache record of one track: its CacheState, its download progress, its cached flag and
 * the names of its file and temporary file. The fields are public and set directly, and empty()
 * gives a record in NONE with blank names.
 */
package com.ixlerel.dev28802.app956785;

/**
 * The cache entry of one track uri: its state, download progress, whether its file is cached, and
 * the names of its file and temporary file in the cache directory.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    public boolean cached;
    public String fileName = "";
    public String tempPath = "";

    /**
     * An entry for no track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
