/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording each
 * stage as a PlaylistStatus in SharedPreferences and reporting each outcome through local
 * broadcasts. onHandleIntent dispatches on the intent action: load reads a file through a
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources plus the current playlist's metadata and can then save it, and save writes the current
 * playlist to a file. The static currentPlaylist holds the last loaded or expanded playlist and is
 * shared with callers through the static getter and setter. A cancel intent is caught in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and signals the active
 * loader or expander; the worker checks these once its work returns. The static isLoading,
 * isExpanding and isSaving read the stored status, so they need no running service.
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
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save requests never overlap each other; only the cancel path in onStartCommand runs outside
 * that queue.
 */
public class Audioplayer_1602167269_a668bdb44c_PlaylistManager
        extends IntentService {

    // Playlist Actions

    // Load Playlist
    private static final String ACTION_LOAD = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.action.LOAD";
    // Expand Playlist
    private static final String ACTION_EXPAND = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.action.EXPAND";
    // Save Playlist
    private static final String ACTION_SAVE = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.action.SAVE";
    // Cancel loading, expanding, saving
    private static final String ACTION_CANCEL = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * ERROR broadcasts carry EXTRA_STATUS, so receivers can tell a cancellation from a failure by
     * the status name.
     */
    private static final String BROADCAST_ERROR = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Extras
    private static final String EXTRA_FILENAME = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.STATUS";
    /**
     * Read with a one-day default, so a load intent without this extra still gets an age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource id extras default to 0 when absent; an id of 0 names no resource.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Set to the playlist's id field on loaded, expanded and some error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.PLAYLIST_ID";

    // Persistent status
    private static final String PREFS_NAME = "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager";
    /**
     * Key under which the status enum's name string is stored in the preferences file.
     */
    private static final String PREF_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; later load or expand intents and other components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reused for both loading and saving, since savePlaylist replaces it; onDestroy and cancel act
     * on whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared in this class, so every later intent handled
     * by the same instance sees it as true.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; each broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1602167269_a668bdb44c_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super(Audioplayer_1602167269_a668bdb44c_PlaylistManager.class.getSimpleName());
    }

    /**
     * Intent used to launch the service to load the playlist.
     *
     * @param context the caller
     * @param filename the name of the playlist
     *
     * @return the intent to start the service to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means the intent can only start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602167269_a668bdb44c_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check, because loadPlaylist applies maxAgeMillisecs only when it
        // is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // Don't care

        return intent;
    }

    /**
     * Loads the playlist from a file.
     * If maxAgeMillisecs is positive and the cached playlist is older than that,
     * the playlist is treated as stale and not returned.
     *
     * @param filename the name of the playlist
     * @param maxAgeMillisecs maximum time to cache playlist before it is stale
     *
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on every path other than a fresh load, including stale, failed and cancelled
        // loads.
        Playlist playlist = null;

        // Kept in a field so a cancel arriving on the main thread can reach the running loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {

            try {
                // The time is taken before loading, so a slow load does not add to the playlist's
                // measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A load that is cancelled but has not failed falls through both branches and
                // leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Don't use a cached playlist if it is older than maxAgeMillisecs.

                    long cachedPlaylistAge = now - loader.timestamp;

                    // Example: a file saved 25 hours ago has an age of 90000000 ms, which is over
                    // the 86400000 ms default, so it is STALE. A negative age, meaning a saved
                    // time in the future, is also stale. A cancelled load sets no status here
                    // and returns null.
                    if ((maxAgeMillisecs > (long) 0)&&
                            ((cachedPlaylistAge < (long) 0)||
                                    (cachedPlaylistAge > maxAgeMillisecs)))
                    {
                        // No playlist is returned, so the caller broadcasts PLAYLIST_NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before the caller stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be reported separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last stage written even after
     * the service has stopped; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                // The stored string goes through valueOf, which throws IllegalArgumentException
                // for a string that matches no constant.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The action and broadcast constants start with this prefix; the extras use a shorter prefix
     * without the class token.
     */
    public static String getActionPrefix()
    {
        return "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that a later save or expand intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows it.
     */
    private void saveStatus(String prefKey, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(prefKey, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Every status change goes through here, which keeps the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PREF_STATUS, this.status);
    }

    /**
     * Sent only after loader.save returned without an exception.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        // Broadcast Intent

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * reason.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast Intent

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out; receivers reading the extra get null in both cases.
        if (filename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while an expand is in progress.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (getStoredStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding counts as loading as well, so callers waiting for a load also wait for an expand.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = getStoredStatus(ctx);
        return ((status == PlaylistStatus.LOADING)||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Expanding also counts as saving, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status = getStoredStatus(ctx);
        return ((status == PlaylistStatus.SAVING)||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, because every broadcast goes through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called on the main thread when the queue is empty or the service is stopped, for example by
     * the stopSelf after a cancel.
     */
    @Override
    public void onDestroy() {
        // Stop unfinished work, but never interrupt a save in progress
        if ((status != PlaylistStatus.SAVING)&&
                (loader != null)&&
                (loader.isPending() || loader.isRunning()))
        {
            // The loader is cancelled by setting its action field rather than by calling a method.
            loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }

        if ((expander != null)&&
                (expander.isPending() || expander.isRunning()))
        {
            // The expander is cancelled whenever it is pending or running, with no check for
            // SAVING.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null)&&
                ACTION_CANCEL.equals(intent.getAction()))
        {
            // The worker reads this after loadPlaylist returns, and before building an expander.
            cancelled = true;

            if (loader != null)
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;

            if (expander != null)
                expander.cancel();

            // A cancel operation terminates the service because its purpose
            // is to interrupt the loading, expanding, saving, etc.

            stopSelf();
        }

        // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the extras are checked, so a bad request moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // A caller-supplied value of 0, as createLoadIntent passes, turns off the age
                // check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                // A missing or empty filename is reported as an error broadcast without any load
                // attempt.
                if ((filename == null)||
                        "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    // Load synchronously since the service already runs on a worker thread

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // After a cancel request only the cancellation is reported

                    if (!cancelled &&
                            ((loader == null) || !loader.isCancelled())&&
                            ((expander == null)||!expander.isCancelled()))
                    {
                        // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING,
                        // or the status stayed LOADING.
                        if (loadedPlaylist != null) {

                            // Broadcast Intent

                            if (loadedPlaylist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a fresh load and only
                                // when no cancel was seen.
                                currentPlaylist = loadedPlaylist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else {

                            // Broadcast Intent

                            Intent localIntent = new Intent();
                            // Carries whichever status loadPlaylist left, for example STALE when
                            // the file was older than maxAgeMillisecs.
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // Cancellation replaces any status loadPlaylist stored, even FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // While stored, EXPANDING makes isLoading, isSaving and isExpanding all return
                // true.
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so the rest of the expand works on one playlist even if
                // another thread calls setCurrentPlaylist.
                Playlist originalPlaylist = currentPlaylist;

                String playlistId = null;

                Playlist expandedPlaylist = null;

                if (originalPlaylist != null)
                {
                    // Stays null when there is no current playlist, so that error broadcast
                    // carries no playlist id.
                    playlistId = originalPlaylist.id;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding =
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                    // An empty filename turns the save off; a null filename leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename))
                    {
                        saveAfterExpanding = false;
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expand before it starts.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        // Expand the tracks of the playlist from the given array resources
                        Resources res = getResources();

                        if (res != null) {

                            // Playlist Expander
                            expander =
                                    new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                            if (expander != null) {
                                // A resource id of 0 from a missing extra makes getStringArray
                                // throw Resources.NotFoundException.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The new playlist takes the author, description, category and
                                // image URL of the original; only the tracks come from the
                                // resources.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.category = originalPlaylist.category;
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;

                                // expand takes the four arrays and build returns the playlist that
                                // replaces the original.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // After a cancel request only the cancellation is reported
                    if ((expander != null) && expander.isCancelled())
                    {
                        // Cancellation is reported even when expand returned a playlist, which is
                        // then dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {

                        // EXPANDED is stored before the save, so the status later moves on to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist; currentPlaylist is
                        // replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast Intent

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs on the same worker thread, after the expanded broadcast
                        // has been sent.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when getResources returned null or no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists to expand, so nothing is read from the intent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new save-mode loader and ends with either PLAYLIST_SAVED or an
     * ERROR broadcast carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Save the playlist to the given file

        boolean success = false;

        // Saved synchronously; the service already runs on its own worker thread.

        if ( (playlist != null)&&
                (filename != null)&&
                !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field lets onDestroy see that a save is running and skip
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    // success is set only if save returns without an exception.
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    // The stack trace is printed and success stays false, so the check below
                    // reports ERROR_SAVING.
                    e.printStackTrace();
                }
            }
        }

        // Covers a null playlist, a null or empty filename, and a failed write.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }
}
