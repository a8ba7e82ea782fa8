/*
 * Marks one track as downloaded in a named cache file. It takes the map registered with
 * AudioCacheService under that name, or reads the file into a fresh map, then sets the entry's
 * cached flag and DOWNLOADED state and saves the map with AudioCacheSaver.save. The work runs on
 * the IntentService worker thread under a foreground notification. As with the other cache
 * services, the result ends the local broadcast's action.
 */
package com.ixlerel.dev28802.app956785;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download that finished under another cache file than the current one (action
 * SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY and PATH): the entry of KEY in that file is
 * marked cached and DOWNLOADED and the file saved, in the foreground. It answers with SAVED,
 * CANCELLED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.ixlerel.dev28802.app956785.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.ixlerel.dev28802.app956785.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.ixlerel.dev28802.app956785.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions are dropped with no notification and no broadcast.
            return;
        }
        AudioCacheSaver.startInForeground(this, R.string.audio_cache_saving);
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // Stays ERROR when an exception is thrown or save fails.
        String result = "ERROR";
        try {
            // The registered map is the one in use; otherwise the file is read.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
                    cacheMap.readJson(AudioCacheLoader.readAll(in));
                } catch (FileNotFoundException e) {
                    // a new file
                }
            }
            // setFlag creates the entry when the file lacked it; on the registered map the change
            // is seen at once, and setStatus calls its statusListener on this worker thread.
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The check comes after the map was changed, so a registered map keeps the new state
            // even when the answer is CANCELLED.
            if (cancelled) {
                result = "CANCELLED";
            } else if (AudioCacheSaver.save(this, filename, cacheMap)) {
                result = "SAVED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        // Removes the notification on every path that reached the foreground call.
        stopForeground(true);
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
