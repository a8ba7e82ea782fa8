/*
 * Keeps a per-URL record of cached audio downloads in an AudioCacheMap that belongs to one named
 * cache file, and drives the helper services that download files, load, save and update cache
 * files. Clients bind to it or send action intents to onStartCommand; download starts a
 * FileDownloader, raises a foreground notification and marks the item QUEUED. Four inner
 * receivers, registered in onCreate and removed in onDestroy, turn the helpers' local broadcasts
 * into item state changes and AudioCache broadcasts, and drop foreground once the last counted
 * download ends. Maps are shared across instances through a static registry keyed by filename, so
 * setCurrentFile can save the old map and reuse or load the new one. loadingFilename and
 * savingFilename hold one load and one save at a time and skip repeats for the same name.
 */
package com.ixlerel.dev28802.app956785;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio caching service keeping track of cached urls and their states,
 * comes with receivers to download files, update other caches and save/load cache files in background
 */
@SuppressWarnings("unused")
public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Static registry of cache maps keyed by cache filename, shared by every service instance in
     * the process; created lazily on the first registerCacheMap, so it stays null until then and
     * getCacheMap returns null for any name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed as the first constructor argument of each AudioCacheMap this service creates, whether
     * at field setup, in switchFile or in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Empty until setCurrentFile or switchFile assigns it; it is the name currentMap is registered
     * and saved under, and it tells the downloader receiver whether a broadcast belongs to the
     * current map.
     */
    private String currentFilename = ""; // current filename
    /**
     * Cleared by startLoad when it starts a load for this name, and read by the saver receiver,
     * which starts the load once the running save finishes, is cancelled or fails.
     */
    private String pendingFilename = ""; // filename loading request pending
    /**
     * Null until onCreate sets it to empty; startLoad refuses a second load of the same name while
     * this holds it, and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or
     * ERROR for that name.
     */
    private String loadingFilename; // filename currently loading
    /**
     * Holds the name of the save in flight so startSave skips a repeat save of the same file; the
     * saver receiver only acts on broadcasts whose name matches it.
     */
    private String savingFilename; // filename currently saving

    /**
     * Compared with lastSaveTime by hasChanges; for example a status change at 5000 ms after a
     * save stamped 4000 ms makes hasChanges true, while a save stamped 6000 ms makes it false
     * again.
     */
    private long lastChangeTime; // last cache change timestamp
    private long lastSaveTime; // last cache save timestamp

    /**
     * Counts downloads that put the service in foreground; each ending download lowers it, and at
     * zero the service saves if needed and leaves foreground, with the value held at zero so an
     * extra decrement cannot push it negative.
     */
    private int foregroundCount;

    /**
     * Handed to every cache map this service uses; on a successful deletion it broadcasts DELETED
     * with the key and path, otherwise an ERROR carrying the formatted unable_to_delete_file
     * message for that path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            (key, path, success) -> {
                if ( success ) {
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key,
                            getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * The map all item queries and updates go to; it is replaced when the current file changes or
     * a merge-and-delete load arrives, and set to null in onDestroy, which is why every wrapper
     * checks it for null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * The set is dropped to null whenever it becomes empty, so isPending must treat a null set as
     * no pending downloads.
     */
    private Set<String> pendingDownloads; // keep track of pending downloads to know when to stop foreground

    /**
     * Each receiver field is non-null only while registered with localBroadcastManager; onCreate
     * registers only null ones and onDestroy unregisters and nulls them.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built once and reused, so progress updates only change text and progress on the same builder
     * before building a new Notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Uses channel id audio_cache, which must match the channel onCreate creates on API 26 and
     * later; setOnlyAlertOnce keeps repeated progress updates from alerting again and setOngoing
     * keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last separator, preferring forward slashes: "/music/a.mp3" gives
     * "a.mp3", "dir\b.mp3" gives "b.mp3", "c.mp3" with no separator is returned whole, and a
     * trailing slash gives an empty name.
     */
    private static String fileNameFromPath(String path) {
        if ( path == null )
            return "";
        String fileName = path;
        int slash = path.lastIndexOf('/');
        // Backslashes are only looked at when the path has no forward slash at all.
        if (slash < 0 ) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            fileName = path.substring(slash + 1);
        }
        return fileName;
    }

    /**
     * Every call reuses the same notification id, so repeated starts replace one notification
     * instead of stacking new ones, while the counter still records each start.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveFile(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * Sends the filename to AudioCacheLoader and records it as loading; the result arrives later
     * through AudioCacheLoaderReceiver, so callers must not expect the map to be ready on return.
     * Null, empty or already-loading names are ignored.
     */
    final void startLoad(String filename) {
        if ( filename != null && filename.length() > 0 && !filename.equals(loadingFilename) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev28802.app956785.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A load started here also satisfies a queued request for the same name, so the queue
            // is cleared to avoid a second load after the next save.
            if ( filename.equals(pendingFilename) ) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for the named map; null or empty names, a
     * null map or a name already being saved are ignored, and the outcome arrives through
     * AudioCacheSaverReceiver.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if ( filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map travels by name only, so it is registered first to make it reachable through
            // getCacheMap under that filename.
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.ixlerel.dev28802.app956785.extra.FILENAME", filename);
            // This start time comes back in the SAVED broadcast and becomes lastSaveTime, so
            // changes made while the save runs are still seen as unsaved.
            intent.putExtra("com.ixlerel.dev28802.app956785.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename current: a registered map is reused and rewired to this service's callbacks,
     * otherwise a fresh map is created, registered and a load is started for it. With load set,
     * items of the previous current map are merged into the reused map.
     */
    private void switchFile(String filename, boolean load) {
        AudioCacheMap newMap = getCacheMap(filename);
        // No registered map yet: the fresh empty map becomes current at once so downloads can
        // still be recorded while the load runs.
        if ( newMap == null ) {
            currentMap = new AudioCacheMap(defaultCacheSize(),deleteCallback);
            currentMap.statusListener = statusListener;
            registerCacheMap(filename, currentMap);
            // trigger loading new file
            startLoad(filename);
        }
        else {
            // A map taken from the static registry may still carry another instance's callbacks,
            // so both are reassigned before it becomes current.
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusListener;
            // Merging only happens on the loading path; when switching away from a saved file the
            // new map is used as it is, since the old one was just registered and saved.
            if ( load ) {
                if ( currentMap != null && newMap != currentMap ) {
                    // add current items to the new map (to not lose newly added files)
                    newMap.mergeFrom(currentMap);
                }
            }
            currentMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Each broadcast helper sends an intent with CATEGORY_DEFAULT through LocalBroadcastManager,
     * so only receivers in this process see it; receivers tell events apart by action and read
     * FILENAME, FROM_URI or TO_PATH extras.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so receivers get a bare failure without
     * details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the message and the file or key it
     * concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Optional extra listener; statusListener forwards each status change to it after sending the
     * broadcast.
     */
    private CacheRequest.StatusListener listener;

    /**
     * Attached to every map this service makes current; each status change stamps lastChangeTime,
     * which is what makes hasChanges and saveIfChanged write the file later, then broadcasts
     * STATUS_CHANGE with the status enum name and the URI.
     */
    private CacheRequest.StatusListener statusListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev28802.app956785.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(intent);
        if ( listener != null ) {
            listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Obtained in onCreate; every broadcast and receiver registration goes through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Register cache map by filename (a null cache map removes the registration)
     * @param filename unique filename
     * @param cacheMap cachemap to register
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored; a null map removes the entry, since ConcurrentHashMap
        // does not accept null values.
        if ( filename != null && filename.length() > 0 ) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Get cache map by filename registered with AudioCacheService
     * @param filename unique filename
     * @return filename's cache mapping
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any map was registered, or when nothing is
        // registered under the name.
        AudioCacheMap cacheMap = null;
        if ( filename != null && filename.length() > 0 ) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Writes a true flag under notfound_ plus the filename in the AudioCacheService preferences;
     * mergeAndDeleteFile reads the same key to skip files already merged or found missing. apply
     * writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Switch cache service to cacheMap for filename
     * @param filename filename
     */
    public final void setCurrentFile(String filename) {
        // Expects a non-null name; an empty one is ignored. Switching to the current name does
        // nothing.
        if ( filename.length() > 0 ) {
            if ( currentMap != null ) {
                // is same?
                if (filename.equals(currentFilename)) {
                    return;
                }
                // On the first file the current map only holds items gathered so far, so they are
                // merged into the target map instead of being saved under an empty name; otherwise
                // the current map is registered and saved under its own name before the switch
                // without merging.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // nothing current yet, switch with merging
                    switchFile(filename, true);
                    return;
                }
                // make current a cached one
                registerCacheMap(currentFilename, currentMap);
                // save the file before switching
                saveFile(currentFilename);
            }
            // switch to new file state
            switchFile(filename, false);
        }
    }

    /**
     * Check if download is pending for uri
     * @param uri file's url to check
     * @return is pending
     */
    final boolean isPending(String uri) {
        // Null URIs and a null set both count as not pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Add pending download
     * @param uri download's url to remember
     */
    private void addPendingDownload(String uri) {
        // ArraySet keeps one entry per URI, so adding an already pending URI changes nothing.
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Initiate background URL download
     * @param uri file url
     * @param overwrite overwrite if already cached
     * @param autoPlay should autoplay when file is downloaded
     * @param autoPlayIntent intent to execute when file is downloaded
     * @return true if already pending, already cached or download started
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returns true for a pending, already cached or newly started download, and false when
        // there is no current map, the URI is null or empty, or caching is not allowed.
        if ( isPending(uri) ) {
            return true; // already pending, no download needed
        }
        // A cached item is only reported as cached while its file is still on disk; a missing file
        // falls through to a new download, as does overwrite.
        if ( currentMap != null && uri != null && uri.length() > 0 ) {
            // check if file already exists...
            if ( !overwrite && currentMap.isCached(uri) ) {
                String path = currentMap.getFilePath(uri);
                // The file is present, so the item is set READY and callers hear ALREADY_IN_CACHE
                // instead of a download event.
                if ( new File(path).exists() ) {
                    currentMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if ( CacheSettings.isCacheAllowed() ) {
                // Only a download that starts raises foregroundCount; its end lowers it again.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                // set status to queued (needs to download)
                currentMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // used to decide anything.
                File dir = new File(currentMap.getDirectory());
                boolean created = dir.mkdirs();
                // The temp path is stored on the item before the downloader starts, so getTempPath
                // can answer while the download runs.
                String tempPath = currentMap.newTempPath(uri);
                currentMap.setTempPath(uri, tempPath);
                // start service to begin download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH", currentMap.getFilePath(uri));
                // The downloader is told to accept audio content and to reject text/html below, so
                // a page served in place of the file counts as a failed download.
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that was current when it began; the
                // downloader receiver compares it with currentFilename to decide which map the
                // result belongs to.
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.TIMESTAMP", System.currentTimeMillis());
                if ( autoPlayIntent != null )
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.OVERWRITE", false);
                ArrayList<String> unacceptingMimeTypes = new ArrayList<>();
                unacceptingMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev28802.app956785.extra.UNACCEPTABLE_MIME_TYPES", unacceptingMimeTypes);
                startService(intent);
                // Added only after the service start call, so a failed intent build never leaves a
                // stale pending entry.
                addPendingDownload(uri); // add pending download
                return true;
            }
        }
        // Reached when there is no map, the URI is null or empty, or caching is not allowed; no
        // notification is raised then.
        return false;
    }

    /**
     * Enqueue file url download
     * @param uri url to download
     * @return enqueue success
     */
    public final boolean enqueueDownload(final String uri) {
        // Plain queueing: no overwrite, no autoplay, and the same true or false result as
        // download.
        return download(uri, false, false, null);
    }

    /**
     * Cancel queued or downloading url (if pending or downloading)
     * @param uri file url to cancel download
     */
    public final void cancelDownload(final String uri) {
        // Sends a CANCEL action to FileDownloader for the URI; the item's state only changes when
        // the CANCELLED broadcast comes back through FileDownloaderReceiver.
        if ( currentMap != null && uri != null && uri.length() > 0 ) {
            CacheItem.CacheState status = currentMap.getStatus(uri);
            // Only items that are QUEUED or DOWNLOADING are cancelled; other states are left alone
            // and no intent is sent.
            if ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ) {
                Intent intent = new Intent("com.ixlerel.dev28802.app956785.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Delete file (only from cache)
     * @param uri file url to delete
     * @return true if the item was cached and got handled, false otherwise
     */
    public final boolean deleteCachedFile(final String uri) {
        // Returns true for any cached item, even when its path is empty or deletion later fails,
        // and false when caching is disallowed, there is no map, the URI is empty, or the item is
        // not cached.
        if ( currentMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheAllowed() ) {
            boolean cached = currentMap.isCached(uri);
            if ( cached ) {
                String path = currentMap.getFilePath(uri);
                if ( path != null && path.length() > 0 ) {
                    if ( new File(path).exists() ) {
                        // Deletion runs on a FileDeleteTask; only on success is the cached flag
                        // cleared, the item set READY and DELETED broadcast, so the map keeps the
                        // file until it is really gone.
                        FileDeleteTask task = new FileDeleteTask(success -> {
                            if ( success ) {
                                currentMap.setFlag(uri, false);
                                currentMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        // The file is already missing, so the item is reset at once without a
                        // DELETED broadcast.
                        currentMap.setFlag(uri, false);
                        currentMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Check if uri has a cache item
     * @param uri file url to check
     * @return has item
     */
    public final boolean hasItem(String uri) {
        // These wrappers fall back to false, an empty string or CacheItem.empty() when there is no
        // map, which only happens after onDestroy.
        if (currentMap != null) {
            return currentMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if ( currentMap != null ) {
            return currentMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns the path that download stored with setTempPath, or empty without a map.
     */
    public final String getTempPath(final String uri) {
        if ( currentMap != null ) {
            return currentMap.getTempPath(uri);
        }
        return "";
    }

    /**
     * Get file path of uri
     * @param uri file url
     * @return file path (empty if no cache map)
     */
    public final String getFilePath(String uri) {
        if ( currentMap != null ) {
            return currentMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Get file cache item
     * @param uri file url
     * @return cache map's item, CacheItem.empty() if no cache map
     */
    public final CacheItem getItem(String uri) {
        if ( currentMap != null ) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Set file's status
     * @param uri file url
     * @param status status enum
     */
    public final void setItemStatus(final String uri, CacheItem.CacheState status) {
        // Setters are silently ignored without a map, so updates arriving after onDestroy are
        // dropped.
        if ( currentMap != null ) {
            currentMap.setStatus(uri, status);
        }
    }

    /**
     * Set file's status and progress
     * @param uri file url
     * @param progress progress value
     * @param status status enum
     */
    public final void setItemProgressStatus(final String uri, int progress, CacheItem.CacheState status) {
        if ( currentMap != null ) {
            currentMap.setProgressStatus(uri, progress, status);
        }
    }

    /**
     * Set file's progress
     * @param uri file url
     * @param progress value
     */
    public final void setItemProgress(final String uri, int progress) {
        if ( currentMap != null ) {
            currentMap.setProgress(uri, progress);
        }
    }

    /**
     * Set file's cached/downloaded state
     * @param uri file url
     * @param flag file cached/downloaded
     */
    public final void setItemFlag(String uri, boolean flag) {
        if ( currentMap != null ) {
            currentMap.setFlag(uri, flag);
        }
    }

    /**
     * download creates this directory before each download starts.
     */
    public final String getCacheDirectory() {
        if ( currentMap != null ) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * True when some change was stamped after the last save start; with both at zero, nothing has
     * changed yet.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current file only when changes are pending; startSave still skips an empty name or
     * a save already running for the same name.
     */
    private void saveIfChanged() {
        if ( hasChanges() ) {
            long timeStamp = System.currentTimeMillis();
            String filename = currentFilename;
            startSave(filename, currentMap);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge-and-delete mode, so its items end
     * up in the current map and the file is removed; AudioCacheLoaderReceiver finishes the job.
     * Expects a non-null name.
     */
    public final void mergeAndDeleteFile(final String filename) {
        if ( filename.length() > 0 ) {
            // check whether the file was already marked as not found
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Files already flagged by markNotFound and the current file itself are skipped, so a
            // merged or missing file is not loaded again.
            if ( !notFound && !filename.equals(currentFilename) ) {
                // need to merge and delete...
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel, the current map and the four
        // receivers; every later step needs localBroadcastManager, so it is obtained first.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is low importance, hidden on
        // the lock screen, without badge, lights or vibration.
        if ( Build.VERSION.SDK_INT >= 26 ) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure a usable map exists and is wired to statusListener before any receiver can
        // deliver an event for it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentMap.statusListener = statusListener;
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same object cannot register it twice.
        if ( fileDownloaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev28802.app956785.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if ( saverReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev28802.app956785.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the saver receiver clears the saving guard, so no save from an
                // earlier run blocks new ones; the loader block does the same for loadingFilename.
                savingFilename = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if ( updaterReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev28802.app956785.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches action intents; START and SET_ITEM only keep the service started. Each action
        // string must match exactly, and every branch reuses the public methods so bound and
        // started clients get the same behaviour.
        String action = intent.getAction();
        if ( action.equals("com.ixlerel.dev28802.app956785.AudioCache.action.START") ) {
            // nothing to do, service is started
        }
        else if ( action.equals("com.ixlerel.dev28802.app956785.AudioCache.action.SAVE_CACHE") ) {
            // A missing or empty FILENAME extra falls back to the current file when there is one.
            String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
            if ( (filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0 )) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless hasChanges reports a change
            // after the last save start.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev28802.app956785.extra.ONLY_IF_CHANGED", false);
            if ( !onlyIfChanged || hasChanges() ) {
                saveFile(filename);
            }
        }
        else if ( action.equals("com.ixlerel.dev28802.app956785.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
            if ( (filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0 )) {
                filename = currentFilename;
            }
            startLoad(filename);
        }
        else if ( action.equals("com.ixlerel.dev28802.app956785.AudioCache.action.SET_ITEM") ) {
            // nothing to do
        }
        else if ( action.equals("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD") ) {
            String uri = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev28802.app956785.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoPlay, autoPlayIntent);
        }
        else if ( action.equals("com.ixlerel.dev28802.app956785.AudioCache.action.DELETE") ) {
            String uri = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated unless new start
        // intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late broadcast touches state being torn down, and the
        // saving and loading guards are cleared with them.
        if ( fileDownloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentMap is nulled, since the save takes the current map and filename.
        saveIfChanged();
        // The map may stay in the static registry after this service is gone, so its callbacks to
        // this instance are detached.
        if ( currentMap != null ) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles FileDownloader broadcasts; an event is applied to the current map when its cache
     * filename matches the current one or the map already has an item for the URI. For matched
     * downloads DOWNLOADED, CANCELLED and ERROR each lower foregroundCount and drop the URI from
     * pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.AUDIO_CACHE_FILENAME");
            boolean filenameMatch = false;
            // A null filename never matches, so such broadcasts are handled only when the current
            // map already knows the URI.
            if ( filename != null && filename.equals(currentFilename) ) {
                filenameMatch = true;
            }
            if ( "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI");
                // DOWNLOADING marks the item, records it as pending if it was not yet, and
                // rebroadcasts the event under the AudioCache action with the same URI and path.
                if ( fromUri != null && fromUri.length() > 0 && (filenameMatch || currentMap.hasItem(fromUri)) ) {
                    String path = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    // broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ( "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // Sets the cached flag and DOWNLOADED status before anything else, so autoplay
                    // and listeners see a complete item.
                    if ( filenameMatch || currentMap.hasItem(fromUri) ) {
                        String path = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH");
                        // set/update file entry
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels through the downloader's extras; a
                        // cancelled PendingIntent is ignored and does not stop the rest of the
                        // handling.
                        if (intent.getBooleanExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Must be decided before the URI leaves pendingDownloads, because
                        // isPending would report false afterwards.
                        boolean needToStop = false;
                        if (filenameMatch || isPending(fromUri))
                            needToStop = true;

                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // Leaving foreground waits until the counter reaches zero; for example two
                        // started downloads give 2, the first finishing gives 1 and keeps the
                        // notification, the second gives 0, saves changes and removes the
                        // notification.
                        if ( needToStop ) {
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was tagged with another cache file, the result is handed
                    // to AudioCacheUpdater so it is recorded in that file; this runs even if the
                    // current map also handled the URI above.
                    if ( !filenameMatch ) {
                        // download belongs to another cache file, let the updater store it there
                        String path = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.ixlerel.dev28802.app956785.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all downloader extras, including autoplay ones, then
                                // overrides the cache filename and adds KEY and PATH, which
                                // AudioCacheUpdaterReceiver reads back.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ixlerel.dev28802.app956785.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PATH", path);
                            // Started as a foreground service; its SAVED, CANCELLED or ERROR
                            // broadcast returns to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ( "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String uri = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI");
                if ( uri != null && uri.length() > 0 ) {
                    if ( filenameMatch || currentMap.hasItem(uri) ) {
                        // Missing byte counts default to 0; with a maximum of 0 and a determinate
                        // bar the notification shows no progress bar.
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev28802.app956785.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev28802.app956785.extra.TOTAL_BYTES", 0);
                        // send notification
                        String path = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.TO_PATH");
                        String name;
                        if ( path == null ) {
                            name = "";
                        }
                        else {
                            name = fileNameFromPath(path);
                        }
                        // The text shows only the last path segment, empty when no path was sent.
                        Notification note = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Uses the same id as startForeground, so progress updates replace the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            if ( "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String uri = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if ( filenameMatch || currentMap.hasItem(uri) ) {
                        // Cancellation keeps the item with CANCELLED status and releases the
                        // pending entry and foreground count exactly like a finished download, but
                        // sends no AudioCache broadcast.
                        currentMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        boolean needToStop = false;
                        if (filenameMatch || isPending(uri))
                            needToStop = true;
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (needToStop) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ( "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.ERROR".equals(action) ) {
                String uri = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI");
                if ( uri != null && uri.length() > 0 ) {
                    if ( filenameMatch || currentMap.hasItem(uri) ) {
                        // ERROR marks the item, then broadcasts the downloader's message when
                        // there is one, otherwise a bare error.
                        currentMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.ERROR_MESSAGE");
                        // dispatch error message to broadcast
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.ixlerel.dev28802.app956785.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(intent2);
                        } else {
                            broadcastError();
                        }
                        boolean needToStop = false;
                        if (filenameMatch || isPending(uri))
                            needToStop = true;
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (needToStop) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts for both normal loads and merge-and-delete loads;
     * MERGE_AND_DELETE in the intent tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
                if ( filename != null && filename.length() > 0 ) {
                    // Merge-and-delete path: the loaded map must be registered under its name and
                    // differ from the current file, otherwise nothing happens and no LOADED
                    // broadcast is sent.
                    if ( intent.getBooleanExtra("com.ixlerel.dev28802.app956785.extra.MERGE_AND_DELETE", false) ) {
                        // merge current items into the loaded map and delete its cache file
                        boolean delete = false;
                        if ( filename != null && filename.length() > 0 && !filename.equals(currentFilename) ) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if ( cacheMap != null ) {
                                    cacheMap.deleteCallback = deleteCallback;
                                    cacheMap.statusListener = statusListener;
                                    // Current items are merged into the loaded map, which then
                                    // replaces currentMap and is registered under the current
                                    // filename, so the merged data is saved as the current file.
                                    if (cacheMap != currentMap && currentMap != null ) {
                                        cacheMap.mergeFrom(currentMap);
                                    }
                                    currentMap = cacheMap;
                                    registerCacheMap(currentFilename, currentMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the old file is deleted in the background and the
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    FileDeleteTask task = new FileDeleteTask(found -> {});
                                    task.execute(path);
                                }

                                // mark as not found for faster load...
                                markNotFound(AudioCacheService.this, filename);
                                // remove from registered cache maps
                                if ( filename != null && filename.length() > 0 ) {
                                    // Removing the old registration keeps getCacheMap from handing
                                    // out the merged map under the deleted file's name.
                                    if ( cacheMaps != null ) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                delete = true;
                            }
                        }
                        if ( delete ) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // need to load (clear state and load new file)
                        if (filename.equals(currentFilename)) {
                            // Only the file that is current takes a normal load result; switchFile
                            // picks up the map now registered under this name and merges current
                            // items into it when it is a different map.
                            switchFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // loading finished so clear flag
                String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
                // A cancelled load is only reported when it is the load this service is waiting
                // for.
                if ( filename != null && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // clear loading flag
                String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
                // In merge-and-delete mode a missing file is only flagged, so mergeAndDeleteFile
                // will not request it again; no error is broadcast.
                if ( intent.getBooleanExtra("com.ixlerel.dev28802.app956785.extra.MERGE_AND_DELETE", false) ) {
                    // mark filename as not to be re-checked (so fast loading)
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ( filename != null && filename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.ixlerel.dev28802.app956785.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored; only the awaited normal load
                // gets an error broadcast.
                if ( !intent.getBooleanExtra("com.ixlerel.dev28802.app956785.extra.MERGE_AND_DELETE", false) ) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file; only
     * keys still pending here lower foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app956785.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.PATH");
                    if (intent.getBooleanExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    boolean needToStop;
                    // A pending key is released and counted down like a finished download; a key
                    // that is not pending only produces the DOWNLOADED broadcast.
                    if ( isPending(key) ) {
                        needToStop = true;
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if ( needToStop ) {
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.ixlerel.dev28802.app956785.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    // Cancelled or failed updates send no broadcast; they only release the pending
                    // key and the foreground count.
                    if ( isPending(key) ) {
                        boolean needToStop = true;
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if ( needToStop ) {
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev28802.app956785.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isPending(key) ) {
                        boolean needToStop = true;
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if ( needToStop ) {
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts; each outcome for the save being awaited clears
     * savingFilename and then starts a queued load if one is waiting, so a load never starts while
     * that save is running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app956785.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
                // Broadcasts for a name other than savingFilename are ignored, so a late result
                // from an older save cannot clear the guard.
                if ( filename != null && filename.equals(savingFilename) ) {
                    // The stamp is the save's start, which the saver hands back. Changes made
                    // after it still count, because lastChangeTime will then be later.
                    lastSaveTime = intent.getLongExtra("com.ixlerel.dev28802.app956785.extra.TIMESTAMP", System.currentTimeMillis());
                    // notify...
                    Intent intent1 = new Intent();
                    // Rebroadcast under the AudioCache action so clients do not listen to the
                    // saver directly.
                    intent1.setAction("com.ixlerel.dev28802.app956785.AudioCache.broadcast.SAVED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.ixlerel.dev28802.app956785.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent1);
                    savingFilename = "";
                    // start pending load request if queued
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        // The queued load starts only after the save has finished, so the file
                        // being loaded is not the one still being written.
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev28802.app956785.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    // A cancelled save sends a CANCELLED broadcast with the filename and leaves
                    // lastSaveTime unchanged, so hasChanges still reports the unsaved changes.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // start pending load request if queued
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ixlerel.dev28802.app956785.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    // broadcast error
                    broadcastError();
                    // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged
                    // tries again.
                    savingFilename = "";
                    // start pending load request if queued
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
