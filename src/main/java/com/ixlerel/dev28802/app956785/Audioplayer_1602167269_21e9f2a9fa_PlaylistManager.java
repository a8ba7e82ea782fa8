package com.ixlerel.dev28802.app956785;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service handles playlist loading and saving, as well as playlist expansion work.
 * All output is broadcasted in case the calling app has registered for the events.
 * Error conditions are identified and errors are broadcasted.
 * Your app may use the events broadcasted from this service to update the player UI.<br>
 * <br>
 * Loading a playlist will load the playlist on a worker thread. Only
 * one loading operation may operate at a time, and loading may be cancelled.<br>
 * <br>
 * Playlist expansion is a worker thread operation as well. At most
 * only one expansion or load operation may be busy at a time. The expansion always
 * acts upon the most recently loaded or expanded playlist.<br>
 */
public class Audioplayer_1602167269_21e9f2a9fa_PlaylistManager extends IntentService {

    // Local broadcast of a playlist load/expand/save actions
    private static final String ACTION_BROADCAST =
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa" + ".PlaylistManager.broadcast.PLAYLIST_";

    // Local broadcast of a playlist manager error
    private static final String ACTION_BROADCAST_ERROR =
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa" + ".PlaylistManager.broadcast.ERROR";

    // Actions called upon
    private static final String ACTION_LOAD =
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa" + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa" + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa" + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa" + ".PlaylistManager.action.CANCEL";

    // Extras for each action
    private static final String EXTRA_PREFIX = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Each of the four *_RES_ID extras holds a string-array resource id. onHandleIntent reads them
     * with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+ "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Extras returned upon loading or expanding
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Holds status.name(), so receivers can map it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Name of the preferences file holding the status
    private static final String PREFERENCES_NAME =
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa" + ".PlaylistManager";

    /**
     * Set in onCreate. Every broadcast sent from onHandleIntent depends on that having run first.
     */
    private LocalBroadcastManager broadcastManager;

    // Preferences key of the persisted status
    private static final String PLAYLIST_STATUS = "STATUS";

    // Current status, also persisted in preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Cancellation requested by a client
    private volatile boolean cancelled;

    // Last loaded or last expanded playlist
    private static Playlist lastPlaylist;

    // Current playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Current playlist expander
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     *
     * @param context
     * required context
     * @param filename
     * filename of playlist file in Media folder
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check. Without this extra, onHandleIntent
        // falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Already running on a worker thread when it gets here.
     * Loads a playlist from a playlist filename.
     *
     * @param filename
     * filename of playlist file in Media folder
     * @param maxAge
     * maximum age in milliseconds that a loaded file may take, 0 or less if any age
     * @see Playlist.PlaylistLoader
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Assigned to the field before opening, so onStartCommand and onDestroy can reach a load
        // that is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(), so age is measured from the start of this load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open leaves status untouched, still LOADING, and a file without a
                // tracks list is ERROR_LOADING. The caller decides what to broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                } else {
                    // For example, with maxAge 86400000 and a file last modified 25 hours ago, age
                    // is 90000000 and the load reports STALE. A negative age, meaning a
                    // modification time after now, is stale too, but only when maxAge > 0.
                    long age = now - loader.timestamp;
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        Playlist pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the caller stores it as
                        // lastPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(pl);
                        return pl;
                    }
                }
            } catch (FileNotFoundException fnf) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on every failure path. The persisted status records the reason.
        return null;
    }

    /**
     * Gets the playlistmanager status from shared prefs.
     *
     * @param context
     * @return persisted status, UNKNOWN if none
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same private preferences file that saveStatus writes. Any context can query it
        // without the service running.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return key prefix for use in broadcast receivers
     */
    public static String getKeyPrefix() {
        // Matches the stem of the action strings, not EXTRA_PREFIX, which has no class-name
        // segment. Extra keys cannot be built from this prefix.
        return "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.";
    }

    /**
     * Sets the last loaded playlist, kept around for expansion.
     *
     * @param lastLoadedPlaylist
     */
    static void setLastPlaylist(Playlist lastLoadedPlaylist) {
        // Static, so it outlives each service instance. It is what later EXPAND and SAVE intents
        // act on.
        lastPlaylist = lastLoadedPlaylist;
    }

    /**
     * Saves the given playlist to a file.
     *
     * @param playlist
     * currently loaded playlist
     * @param filename
     * filename of saved playlist file in Media folder
     * @see Playlist.PlaylistLoader
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename reports ERROR_SAVING without trying to
        // write. A null filename is left out of the broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a CANCEL arriving during a save sets its state.
            // onDestroy leaves the loader alone while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Reached only if save() returns normally. An IOException falls through to
                // ERROR_SAVING below.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Sets and saves status of playlist manager
     *
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because sendErrorBroadcast reads it for EXTRA_STATUS.
        status = newStatus;
        saveStatus(PLAYLIST_STATUS, newStatus);
    }

    /**
     * Tells all about it
     *
     * @param filename
     * file saved
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        // Broadcast actions are ACTION_BROADCAST plus a suffix: SAVED, LOADED, NOT_LOADED or
        // EXPANDED.
        intent.setAction(ACTION_BROADCAST + "SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves status in preferences.
     *
     * @param key
     * preferences key
     * @param status
     * status value
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Every caller runs on the IntentService worker thread, so the blocking commit()
                // never stalls the main thread. The value is stored before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Used to let clients receiving this broadcast know about an error
     *
     * @param filename
     * @param id
     * id of expanded playlist
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so setStatus must be called before this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the last loaded or expanded playlist from this service
     *
     * @return
     * last loaded or expanded playlist
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Tells if a playlist is currently being expanded
     *
     * @param context
     * @return
     */
    static boolean isExpanding(ContextWrapper context) {
        // Uses the persisted status, not the live field. The value stays until the service writes
        // another status.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells if a playlist is currently being loaded
     *
     * @param context
     * @return
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells if the Playlist Manager is busy saving or expanding a playlist at the moment.
     *
     * @param context
     * @return
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // SAVING and EXPANDING count as busy. LOADING does not.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Names the worker thread after this class.
     */
    public Audioplayer_1602167269_21e9f2a9fa_PlaylistManager() {
        super(Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled and is left to finish. A running expansion is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so an empty filename passes through LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any cancellation signal wins and reports CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST + "LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced only after a successful load.
                            setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST + "NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Always expands the static last playlist, never one named in the intent. If it is
                // null, the result is ERROR_EXPANDING with no id.
                Playlist toExpand = getLastPlaylist();
                if (toExpand != null) {
                    playlistId = toExpand.id;
                    // All four ids must name string-array resources. The default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand() runs, so a CANCEL handled on the
                            // main thread can reach it mid-call.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                final String[] originalFiles = res.getStringArray(filesArray);
                                final String[] originalTitles = res.getStringArray(titlesArray);
                                final String[] descriptions = res.getStringArray(descriptionsArray);
                                final String[] trackTypes = res.getStringArray(trackTypesArray);
                                expander.author = toExpand.author;
                                expander.description = toExpand.description;
                                expander.imageUrl = toExpand.imageUrl;
                                expander.category = toExpand.category;
                                playlist = expander.expand(originalFiles, originalTitles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        // Order: EXPANDED is set, AudioService is given the expanded playlist,
                        // lastPlaylist is replaced and broadcast, then the optional save. The
                        // save's own status then overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST + "EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no last playlist, it replaces this with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLastPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancellation is handled in onStartCommand()
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued. Cancellation
                // therefore reaches a running load or expansion at once, instead of waiting behind
                // it in the queue.
                cancelled = true;
                if (loader != null) {
                    loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Leads to onDestroy, which cancels the loader and expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
