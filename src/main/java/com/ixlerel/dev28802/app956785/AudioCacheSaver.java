/*
 * Writes a registered AudioCacheMap as UTF-8 JSON to an app-private file while a foreground
 * notification shows. It then reports the outcome as a local broadcast whose action ends in the
 * result. save and startInForeground are also used by AudioCacheUpdater. If
 * AudioCacheService.getCacheMap returns null for the name, save refuses it and the answer is
 * ERROR.
 */
package com.ixlerel.dev28802.app956785;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Saves the map registered with AudioCacheService under a cache file's name (extra FILENAME) to
 * that file, in the foreground, and answers with SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.ixlerel.dev28802.app956785.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification goes up before any work, as a service started in the foreground must
        // show one promptly.
        startInForeground(this, R.string.audio_cache_saving);
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        String result = save(this, filename, AudioCacheService.getCacheMap(filename)) ? "SAVED" : "ERROR";
        // A destroy during the write overrides the result, even when the file was written.
        if (cancelled) {
            result = "CANCELLED";
        }
        // true also removes the notification.
        stopForeground(true);
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the map to the app-private file; false when there is no map or it cannot be written.
     */
    static boolean save(Context context, String filename, AudioCacheMap cacheMap) {
        // An empty name is refused before openFileOutput is reached.
        if (cacheMap == null || filename == null || filename.isEmpty()) {
            return false;
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cacheMap.toJson().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Started with startForegroundService, a service shows its notification itself.
     */
    static void startInForeground(android.app.Service service, int textRes) {
        // The fixed id means the saver and the updater share this one notification slot.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(textRes))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }
}
