/*
 * Holds the six numbers and the song title that StreamInfoTask parses; the numbers start at 0 and
 * songTitle starts as an empty string, which is what EMPTY keeps.
 */
package com.ixlerel.dev28802.app956785;

/**
 * A live stream's status, as its server's 7.html line gives it.
 */
public class PlaylistResult {

    private static final PlaylistResult EMPTY = new PlaylistResult();

    public int currentListeners;
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * No status: always the same instance, so that callers can compare by identity.
     */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
