/*
 * Reads one cache file on the IntentService worker thread and parses it into a fresh
 * AudioCacheMap. Unless the service is being destroyed, it registers the map with
 * AudioCacheService. The outcome becomes the suffix of the broadcast action, so receivers register
 * for actions such as BROADCAST + "LOADED". readAll is shared with AudioCacheUpdater.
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
import java.io.ByteArrayOutputStream;

/**
 * Loads a cache file (extra FILENAME) into a new map, registers it with AudioCacheService under
 * that name and answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Extras of the request,
 * such as MERGE_AND_DELETE, travel along with the answer.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.ixlerel.dev28802.app956785.extra.FILENAME";

    /**
     * Set from onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
            String json = readAll(in);
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.readJson(json);
            // Checked after parsing, so a map built while the service was going down is dropped
            // instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver tell which file and which request this
        // answer belongs to.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        // UTF-8 matches the encoding AudioCacheSaver writes with.
        return bytes.toString("UTF-8");
    }
}
