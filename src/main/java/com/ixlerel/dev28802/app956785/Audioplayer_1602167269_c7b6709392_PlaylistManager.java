/*
 * Loads, expands and saves one playlist on this IntentService's worker thread, and reports every
 * outcome through local broadcasts. Load requests go from onHandleIntent to loadPlaylist, and a
 * successful result becomes the static currentPlaylist. An expand request rebuilds that playlist
 * from four string-array resources and replaces it, and it can save the result afterwards; a save
 * request writes the current playlist. Each step records its stage through setStatus, which
 * updates the volatile field and the shared preferences, so readStatus and the isX helpers can
 * query the stage from any context. Cancel intents are handled in onStartCommand, before they
 * reach the queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and
 * saving requests in a service on a separate handler thread.
 */
public class Audioplayer_1602167269_c7b6709392_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super constructor passing the
     * name of the worker thread.
     */
    public Audioplayer_1602167269_c7b6709392_PlaylistManager() {
        // IntentService handles intents one at a time on this single worker thread, so load,
        // expand and save requests never overlap each other.
        super(Audioplayer_1602167269_c7b6709392_PlaylistManager.class.getSimpleName());
    }

    // Sends the local broadcasts of this service.
    private LocalBroadcastManager broadcaster;

    // Initialize the current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist shared between the load, expand and save actions.
    private static Playlist currentPlaylist;

    /**
     * Playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag for cancelled operations.
     */
    private volatile boolean cancelled;

    /**
     * Preferences file holding only the persisted status, so the status outlives this service
     * instance.
     */
    private static final String PREFERENCES_NAME =
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager";
    /**
     * The value stored under this key is the enum constant's name(), which readStatus turns back
     * into a constant with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * The action strings start with getNamespace(). Calling it during static initialisation works
     * because it only returns a literal.
     */
    private static final String INTENT_ACTION_LOAD = getNamespace() + "action.LOAD";
    private static final String EXTRA_FILENAME =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME";
    /**
     * loadIntent always puts 0 here, which turns off the staleness check. onHandleIntent falls
     * back to one day only when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_ACTION_EXPAND = getNamespace() + "action.EXPAND";
    /**
     * Only the expand action reads this, and saving also needs a non-empty filename extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.PLAYLIST_ID";
    private static final String INTENT_ACTION_SAVE = getNamespace() + "action.SAVE";
    private static final String INTENT_ACTION_CANCEL = getNamespace() + "action.CANCEL";
    private static final String EXTRA_STATUS =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.STATUS";
    /**
     * Carries the current status name, plus the filename or playlist id when the caller has one.
     */
    public static final String INTENT_BROADCAST_ERROR =
            getNamespace() + "broadcast.ERROR";
    /**
     * Resource ids of the string arrays the expand action reads. A missing extra reads as 0, which
     * is not a valid resource id for getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev28802.app956785.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the filename and the id of the loaded playlist.
     */
    public static final String INTENT_BROADCAST_LOADED =
            getNamespace() + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries the filename and the status that loadPlaylist left behind.
     */
    public static final String INTENT_BROADCAST_NOT_LOADED =
            getNamespace() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only the id of the expanded playlist.
     */
    public static final String INTENT_BROADCAST_EXPANDED =
            getNamespace() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the filename that was written.
     */
    public static final String INTENT_BROADCAST_SAVED =
            getNamespace() + "broadcast.PLAYLIST_SAVED";

    /**
     * Generates an {@code Intent} for load action.
     *
     * @param context The context.
     * @param playlistFilename Filename of the playlist to load.
     * @return The intent.
     */
    static Intent loadIntent(final Context context, final String playlistFilename) {
        // An explicit intent for this service class, with the load action and no data URI.
        final Intent intent = new Intent(INTENT_ACTION_LOAD, null,
                context, Audioplayer_1602167269_c7b6709392_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist skip its staleness check, so a playlist found on disk
        // is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist.
     *
     * @param fileName The file name of the playlist.
     * @param maxAgeMilliseconds The maximum age of the loaded playlist in milliseconds before it
     *                           gets marked as stale.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        // Returns null when the file is missing, unreadable or stale, or when the loader is
        // cancelled or reports failure. On cancel the status stays as the caller set it.
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // a load that is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long startTimestamp = System.currentTimeMillis();

                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // For example, a start of 10,000 and a loader timestamp of 4,000 give an
                    // elapsed time of 6,000. With a max age of 5,000 the playlist is STALE. A
                    // negative elapsed time, from a timestamp later than now, is also treated as
                    // stale.
                    final long elapsedMilliseconds = startTimestamp - loader.timestamp;
                    if (maxAgeMilliseconds > 0
                            && (elapsedMilliseconds < 0
                            || elapsedMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified after the status becomes FRESH, but before
                        // onHandleIntent publishes the playlist as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader that has not failed reaches neither branch, so the status
                    // stays LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first for a
                // missing file to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the last playlist status.
     *
     * @param contextWrapper Context.
     * @return The last playlist status.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Reads the status that setStatus persisted, so it may come from an earlier run of the
        // service. If the key is missing the result is UNKNOWN.
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (preferences != null)
            if (preferences.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(
                        preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Returns the namespace.
     *
     * @return The namespace.
     */
    public static String getNamespace() {
        // The trailing dot lets suffixes such as "action.LOAD" form dotted names.
        return "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.";
    }

    /**
     * Static, so the playlist lives on between service instances while the process lives. The
     * expand and save actions both start from this value.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Stays true unless loader.save returns normally. A null playlist, a null or empty
        // filename, or an IOException all end in ERROR_SAVING and an error broadcast.
        boolean error = true;

        if (playlist != null) {
            if (fileName != null) {
                if (!"".equals(fileName)) {
                    setStatus(PlaylistStatus.SAVING);
                    // This replaces the load loader in the field. While the status is SAVING,
                    // onDestroy leaves this loader running.
                    loader = new Playlist.PlaylistLoader(playlist);

                    if (loader != null) {
                        try {
                            loader.save(this, fileName);
                            error = false;
                            // SAVED is persisted before the broadcast goes out, so a receiver that
                            // calls readStatus already sees it.
                            setStatus(PlaylistStatus.SAVED);
                            broadcastPlaylistSaved(fileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may be null here, and broadcastError then leaves the filename extra out.
            broadcastError(fileName, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is updated first because broadcastError reads it for the EXTRA_STATUS value.
        // The preferences then serve readers outside this instance.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Broadcasts the Intent to receivers in this app.
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the status into the Intent
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Broadcasts the Intent to receivers in this app.
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // The status query helpers below read the persisted value, not the field, so they work
        // without a running service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcaster is set before
        // any broadcast is sent.
        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is allowed to finish. Only a load still running or pending, or an expansion, is
        // asked to stop when the service is destroyed.
        if (!(status == PlaylistStatus.SAVING)) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For example, an intent without this extra gets 1000 × 60 × 60 × 24 = 86,400,000
                // ms.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24); // One day.

                Playlist playlist = null;

                if (fileName != null) {
                    if (!"".equals(fileName)) {
                        playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                        // Checked after the load returns, so a cancel wins even when a playlist
                        // was read. cancelled is never cleared, so every later load handled by
                        // this instance also ends here.
                        if (cancelled || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                            return;
                        }

                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(INTENT_BROADCAST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a playlist actually loaded. A
                            // failed load leaves the previous one in place.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(localIntent);
                        } else {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(INTENT_BROADCAST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Puts the status into the Intent
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(localIntent);
                        }
                        return;
                    }
                }

                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call during the expansion does not change
                // which playlist is expanded.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    Resources resources = null;

                    final String originalPlaylistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel that arrives before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // Kept in the field so that onStartCommand or onDestroy can cancel
                                // the expansion from another thread.
                                expander = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);

                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // Copies the original's metadata so that the expanded playlist
                                    // keeps it.
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;

                                    expandedPlaylist = expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked before the null result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(INTENT_BROADCAST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist here means a later save request
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcaster.sendBroadcast(localIntent);
                        }

                        if (save) {
                            // Runs inside the same request, so SAVING and then SAVED or
                            // ERROR_SAVING overwrite EXPANDED in the preferences.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded or set, so the error has neither a filename nor a
                    // playlist id.
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING on a null
                // playlist or filename.
                savePlaylist(playlist, fileName);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When a pending load/expansion operation is to be cancelled, the playlist manager
        // is stopped via intent, as the background thread normally busy blocks subsequent
        // intents from being delivered in time.

        if (intent != null) {
            // Service callbacks run on the main thread, so a cancel is seen here even while the
            // worker thread is busy with a queued intent.
            final String action = intent.getAction();

            if (INTENT_ACTION_CANCEL.equals(action)) {
                // Volatile, so the worker thread sees the flag at its next check.
                cancelled = true;

                if (loader != null) {
                    // Asks the running load to stop through the loader's action field, the same
                    // way onDestroy does.
                    loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service runs onDestroy, which also tries to cancel the loader and
                // the expander.
                stopSelf();
            }
        }

        // The base class queues every intent, including a cancel, for onHandleIntent. There a
        // cancel matches only the empty branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
