/*
 * Declares the single method through which a tag lookup delivers its result.
 */
package com.ixlerel.dev28802.app956785;

/**
 * Receives the tags a lookup found, or null when the track has none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
