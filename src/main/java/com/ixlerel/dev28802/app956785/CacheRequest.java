/*
 * Declares the callback that is told, per track uri, the new CacheState of its entry.
 */
package com.ixlerel.dev28802.app956785;

/**
 * A holder of cache entries that reports their changes.
 */
public interface CacheRequest {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
