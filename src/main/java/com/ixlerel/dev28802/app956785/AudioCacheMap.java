/*
 * Keeps per-track cache entries in an access-ordered LinkedHashMap bounded by the constructor's
 * capacity. When a put pushes the size above it, the least recently used entry is removed; if it
 * was marked cached, its file is deleted and the outcome is reported to deleteCallback. Setters go
 * through item, which creates an entry on first use, so even setStatus or getFilePath on a new uri
 * can evict another. toJson and readJson carry entries to and from the cache files handled by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
package com.ixlerel.dev28802.app956785;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track uri, with their files in the cache directory. It holds at most its
 * capacity of entries: adding one more drops the least recently used, and its file is deleted.
 */
public class AudioCacheMap {

    /**
     * Tells the outcome of deleting the file of a dropped entry.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0 every put is removed again at once, so this map always stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public CacheRequest.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // accessOrder true: get and put move an entry to the end, so the head is always the least
        // recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put; e.g. with capacity 2 holding A and B, putting C gives
                // size 3, so whichever of A and B was used least recently is removed.
                if (size() <= capacity) {
                    return false;
                }
                // Only entries marked cached have a file to delete; others are simply dropped.
                if (eldest.getValue().cached) {
                    String path = getFilePath(eldest.getKey());
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The folder of the cached files.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Shared by all setters: an unknown uri gets a new entry, which counts toward capacity and may
     * evict the oldest.
     */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // The hash keeps files of equal names from different places apart.
            item.fileName = Integer.toHexString(uri.hashCode()) + "_"
                    + URLUtil.guessFileName(uri, null, null);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        // containsKey does not change the access order, unlike get.
        return uri != null && items.containsKey(uri);
    }

    /**
     * The entry of the uri, or an empty one when the map has none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Callers get an empty item instead of null for unknown or null uris.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return hasItem(uri) && items.get(uri).cached;
    }

    public String getFilePath(String uri) {
        // Creates the entry if the uri is new, as item does.
        return new File(getDirectory(), item(uri).fileName).getAbsolutePath();
    }

    public String newTempPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    public synchronized String getTempPath(String uri) {
        // Unknown uris give an empty string, not null.
        return hasItem(uri) ? items.get(uri).tempPath : "";
    }

    public void setTempPath(String uri, String path) {
        item(uri).tempPath = path;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        // Unknown uris report NONE without creating an entry.
        return hasItem(uri) ? items.get(uri).state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        item(uri).state = status;
        if (statusListener != null) {
            // The listener runs on the calling thread, after the state is stored.
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        // Progress is stored first, so a listener sees it together with the new state.
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * Marks the uri's file as cached or not.
     */
    public void setFlag(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    /**
     * Adds the entries of another map that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both maps are locked for the loop. Entries already here win, and the added CacheItems
        // are the same objects as in other and count toward this map's capacity.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The entries as JSON, for the cache files.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iteration runs from least to most recently used, and readJson re-adds in array order, so
        // a save and load keep the recency order; tempPath is not written.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("state", item.state.name())
                    .put("progress", item.progress)
                    .put("cached", item.cached)
                    .put("fileName", item.fileName));
        }
        return array.toString();
    }

    /**
     * Adds the entries of a cache file's JSON.
     */
    synchronized void readJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException, and a missing key throws
            // JSONException.
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
            item.cached = o.getBoolean("cached");
            item.fileName = o.getString("fileName");
            // A uri already present is replaced.
            items.put(o.getString("uri"), item);
        }
    }
}
