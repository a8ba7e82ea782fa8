/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through in-process broadcasts. The loaded or expanded Playlist is kept
 * in a static field shared by the whole process. Expand and save read that field, so a successful
 * load or a call to setCurrentPlaylist must come first. Each stage writes its status to
 * SharedPreferences, so other components can poll it with readStatus. Cancel intents are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after its
 * blocking calls return.
 */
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

public class Audioplayer_1602167269_a7e4d31d22_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist that EXPAND and SAVE work on. Each successful load or expand replaces
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * setStatus mirrors this to preferences. onDestroy reads it, and broadcastError sends its name
     * as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for both loading and saving. It is volatile because the main thread (onStartCommand,
     * onDestroy) sets its action while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent, and nothing shown here clears it. After that, every later load
     * or expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602167269_a7e4d31d22_PlaylistManager() {
        super("Audioplayer_1602167269_a7e4d31d22_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so a
     * saved playlist of any age is accepted. Intents built without this extra get the one-day
     * default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602167269_a7e4d31d22_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private static final String ACTION_LOAD = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPANDED = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOADED = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVED = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Shared start of every ACTION_* string, up to and including "PlaylistManager.". Receivers can
     * use it to match this service's actions and broadcasts. The EXTRA_* keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist before it sends EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this process, so receivers must register with the same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running, so the file write can finish.
        // Any pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist generatedPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename skips loading completely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check if any of the requests were set to cancel while in progress.
                    boolean cancel = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    // The expander field may still hold one from an earlier EXPAND in this
                    // instance. If that one was cancelled, this load is reported as cancelled too.
                    if (!cancel) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent completeIntent = new Intent();
                                completeIntent.setAction(ACTION_LOADED);
                                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static field is set before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                completeIntent.putExtra(EXTRA_FILENAME, filename);
                                completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(completeIntent);
                            }
                        } else {
                            final Intent completeIntent = new Intent();
                            completeIntent.setAction(ACTION_NOT_LOADED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status extra holds whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            completeIntent.putExtra(EXTRA_STATUS, status.name());
                            completeIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(completeIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Resource IDs that are missing from the intent default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true. A null filename passes the empty-string
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This early return skips the post-expansion checks below, so no EXPANDED
                    // broadcast is sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = playlist != null ? getResources() : null;
                        if (res != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while expand is running. Cover metadata is copied over from the
                            // current playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res != null ? res.getStringArray(filesResId) : null;
                                final String[] titles = res != null ? res.getStringArray(titlesResId) : null;
                                final String[] descriptions = res != null ? res.getStringArray(descriptionsResId) : null;
                                final String[] trackTypes = res != null ? res.getStringArray(trackTypesResId) : null;

                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                // The four arrays are passed to expand in matching order, and
                                // build produces the new playlist.
                                generatedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if any of the requests were set to cancel while in progress.
                    final boolean cancel = expander != null && expander.isCancelled();
                    if (!cancel) {
                        if (generatedPlaylist != null) {
                            // The status is written before AudioService is told and before the
                            // broadcast is sent, so anything that reacts can already read
                            // EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(generatedPlaylist);
                            if (generatedPlaylist != null) {
                                final Intent completeIntent = new Intent();
                                completeIntent.setAction(ACTION_EXPANDED);
                                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = generatedPlaylist;
                                completeIntent.putExtra(EXTRA_PLAYLIST_ID, generatedPlaylist.id);

                                broadcastManager.sendBroadcast(completeIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so listeners get
                            // EXPANDED first and then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(generatedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If no current playlist exists, it reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Handled from onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy. The cancel intent is still queued through super,
        // and onHandleIntent ignores it. stopSelf then stops the service and triggers onDestroy.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A fresh loader for each load replaces any earlier one, so cancel intents reach only the
        // current request.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // elapsed is the age of the saved data. For example, with maxAge 86,400,000
                    // and a timestamp 90,000,000 ms before start, elapsed exceeds maxAge, the
                    // status becomes STALE and the method returns null. A timestamp later than
                    // start gives a negative elapsed, which is also treated as STALE.
                    final long elapsed = start - loader.timestamp;

                    if (maxAge > 0L && (elapsed < 0L || elapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here, before the caller sends
                        // the LOADED broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist, so a cancel during the
            // save targets this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null inputs, an empty filename and an IOException all lead here. Each reports
        // ERROR_SAVING with the filename.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before preferences. commit writes synchronously, so the stored value is
     * in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads what setStatus stored, or UNKNOWN if nothing was stored. valueOf throws if the stored
     * string names no constant. setStatus only ever stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Each of these helpers reads the persisted status rather than the instance field, so callers
     * need only a ContextWrapper and no service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent completeIntent = new Intent();
        completeIntent.setAction(ACTION_SAVED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        completeIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(completeIntent);
    }

    /**
     * Sends the current status name. The filename and playlist ID are added only when they are
     * non-null, so receivers must check that each extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
