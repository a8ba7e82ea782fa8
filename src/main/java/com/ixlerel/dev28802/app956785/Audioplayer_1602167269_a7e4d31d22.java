/*
 * Runs one audio-player screen: it shows a playlist in a RecyclerView, adds transport, shuffle and
 * repeat controls, and drives playback through a bound AudioService. onCreate builds the views and
 * gets a playlist in one of three ways. onStart binds the service and registers three
 * LocalBroadcastManager receivers, and onStop saves the list, unbinds and unregisters them. The
 * `playlist` field and the service's playlist are reconciled in onServiceConnected, in the
 * PlaylistManagerReceiver and in applyPlaylistToService, and isPlayingThisPlaylist decides whether
 * the controls act on the service or only on the local list. Row context menus set ringtones
 * through a two-step permission flow, share a track, fetch track info into dialogs, and drive the
 * cache service's downloads.
 */
package com.ixlerel.dev28802.app956785;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * row-context-menu listener for PlaylistAdapter, so these callbacks all land in onClick,
 * onItemClick and onCreateRowContextMenu below.
 */
public class Audioplayer_1602167269_a7e4d31d22 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog API: showDialog and removeDialog pass them in, and
     * onCreateDialog and onPrepareDialog switch on them to build and fill the two dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches it. It is kept apart from the codes 1 to 3 that the runtime
     * permission request uses.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * One ParentChecker instance is shared by every instance of this activity through the static
     * field, and isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the analytics event name by lower-casing the activity type and adding a suffix, so
     * "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager sound type to the localized label used in the setAsSound error
     * toasts. setAsSound only passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName = null;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type is a programming error and fails fast here instead of producing a
                // toast with a null label.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * -1 marks the theme as not yet resolved; onCreate fills it from AppInfo.getThemeId, and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * permissionRequestCode and pendingTrackIndex carry a ringtone request across the permission
     * dialogs and the settings screen. The code is the menu group (1 ringtone, 2 notification, 3
     * alarm) and the index is the row. -1 in both means nothing is pending, and every outcome of
     * the flow resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors for the control tint; applyThemeColors overwrites both before the controls
     * are shown. accentColor tints the transport buttons and the time texts, and iconTint tints
     * the shuffle and repeat icons while their mode is off.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * non-null after onServiceDisconnected; most callers test it for null rather than testing
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested is
     * true from a bindService call until onStop, and stops onStart from issuing a second bind
     * while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, so onStart
     * registers only when the field is null and onStop unregisters only when it is not.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * Switches for the row context menu; each flag gates both adding the menu entry and acting on
     * it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays, shown always as an
     * action, or is removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Flipped on every blinker tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed, and reset to -1, by onServiceConnected or refreshList once both the service and a
     * playlist exist.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track once the playlist and service are ready. It is cleared at
     * the same points as autoPlayTrack, and autoPlayTrack takes priority over it.
     */
    private boolean playFirstOnLoad;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether Playlist.isExpandable accepts the track-type and track-file arrays. It selects the
     * load-from-file path in onCreate, the reload in onRestart and the save in onStop, and is kept
     * across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. Comparing it with the no_track string tells whether a real
     * title is on screen; it is also saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; it is true on the expandable-playlist paths
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a showRefreshAction call made before the refresh menu item existed, so
     * onCreateOptionsMenu can expand the action view once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track-info dialog should be visible. It is saved across recreation so
     * onPrepareDialog refills the dialog, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Refresh item found in onCreateOptionsMenu; it is null when the item was removed or the menu
     * is not built yet.
     */
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * View inflated for DIALOG_TRACK_INFO. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll state of the track-info dialog. These fields are written by the info
     * callbacks and by setTrackInfo, read by onPrepareDialog, and saved and restored so the dialog
     * survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu request until a
     * result or a failure clears it, and its presence in the saved state tells onCreate that a
     * fetch was interrupted.
     */
    AudioItem trackInfoItem;

    /**
     * Cleared in the cache service's onServiceDisconnected.
     */
    private CacheRequest cacheHandle;
    /**
     * Task cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to AudioService. On connect it refreshes the playback UI, then reconciles this
     * activity's playlist with the one the service holds, then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through a reference, so get() can yield null; the
            // null checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // If the service is paused on this very list, the time display starts blinking at
            // once, just as a Paused broadcast would make it.
            if (! (audioService == null) && isPlayingThisPlaylist())
            {
                if (AudioService.PlayerState.Paused == audioService.getState())
                {
                    startBlinking();
                }
            }

            // Reconciliation needs both sides. When the playlist arrives later through the manager
            // broadcast, the PlaylistManagerReceiver performs the same handover instead.
            if (playlist != null && audioService != null)
            {
                // Three cases: the service has no list, so it gets ours; it has the same list, so
                // this activity adopts the service's copy; or it has a different list, which is
                // left playing untouched.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // no existing playlist in service so set this one
                    audioService.setPlaylist(playlist);
                    // Clearing the resume position and the resume flag stops the service from
                    // resuming a position that belonged to an earlier list.
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    // Taking the service's instance means changes the service makes, such as
                    // advancing the current index, show up in this list and adapter without
                    // further copying.
                    if (playlist.isSame(serviceList))
                    {
                        // same list, take over the service's copy
                        playlist = serviceList;

                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        // The adapter still holds the old instance, so it is pointed at the
                        // adopted one, and row highlights then follow the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play runs only once, and only after the reconciliation above, so playTrack
                // hands the service the reconciled list. Example: an intent with AutoPlayTrack 2
                // plays row 2 here, then both requests are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad)
                {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
            // to the playlist or service values that were just settled.
            updateModeIndicators();
        }

        // Only the flag is cleared. The service reference and bindRequested are kept, so onStart
        // does not bind again, and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects "audio_cache.dat" as the current file
     * first, so the following mergeAndDeleteFile call has its target set before the
     * activity-specific cache file is processed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1602167269_a7e4d31d22_cache.dat");
        }

        // On disconnect the cache handle goes with the service, so later code cannot use it
        // against a dead connection.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * The blink step toggles the current-time view's visibility on each call from BlinkTimer. It
     * does nothing until the view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (! (currentTimeView == null))
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Looks the current-time view up lazily and caches it; if the layout lacks the view the call
     * is a no-op. setTotalTimeText works the same way for the total-time view.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView)
        {
            totalTimeView.setText(time);
        }
    }

    // Update seek position and keep updating while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Pulls the position from the service, shows it on the seek bar and as text, and posts
        // itself again after 1000 ms while the service reports playing. The loop ends by itself on
        // pause or stop, and refreshPlaybackUi restarts it.
        @Override
        public void run()
        {
            // With no service or no seek bar the runnable returns without rescheduling, which also
            // ends the update loop.
            if (null == audioService)
            {
                return;
            }
            if (null != seekBar)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, so the text shows "0:00"
                // instead of formatting -1.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // didn't get a valid position
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling is posted on the seek bar, so updates stop once the seek bar is no
                // longer attached to a window.
                if (audioService.isPlaying())
                {
                    // keep updating
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the screen. It inflates the control strip, wires the buttons and the list, restores
     * the saved UI state, reads the auto-play extra, obtains a playlist by one of three paths,
     * then sets the volume stream, loads the content ad, records the rotation and applies theme
     * colors. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1602167269_a7e4d31d22_activity_title);

        // The control strip lives in a ViewStub. When the stub is missing, inflation is skipped
        // and the findViewById calls below simply find no buttons.
        ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioStub != null)
        {
            audioStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
            // instead of taking the stub's.
            audioStub.setInflatedId(ViewStub.NO_ID);
            if (audioStub.inflate() == null)
            {
                audioStub.setVisibility(View.GONE); // Hide the viewstub
            }
        }

        // playButton and pauseButton are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons are only wired once.
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list view is dereferenced without a null check here and in later code, so the
        // audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so layout passes can skip
        // measuring it again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppInfo.getThemeId(this);
        }

        // Becomes true when a track-info fetch was in progress at save time; together with
        // showingTrackInfo it sets the playlist load's max age to 0 below.
        boolean handledTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys mirror the ones written in onSaveInstanceState, spelling included
            // ("LastBad7Html"); changing one side without the other loses the value on recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item here means the process was recreated in the middle of a fetch.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                handledTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text goes straight to the title view, so the title shows at once
            // instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The spinner request and refresh-item flag are restored so onCreateOptionsMenu
            // rebuilds the refresh action in the state it had before.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // There are three paths. The playlist manager is still loading or expanding, and its
        // broadcast delivers the list; or it is idle and the track arrays are expandable, so the
        // saved file is loaded through the playlist manager; or neither applies, and the list is
        // built from the resource arrays right here.
        boolean playlistSaved = Audioplayer_1602167269_a7e4d31d22_PlaylistManager.isLoadingOrExpanding(this);
        // The manager is idle, so this activity must start the load itself.
        if (! playlistSaved)
        {
            // manager idle, check for prebuilt playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602167269_a7e4d31d22_track_types,
                R.array.Audioplayer_1602167269_a7e4d31d22_track_files);
            if (playlistExpandable)
            {
                // The file path expands from the arrays, so the refresh item is kept for a manual
                // re-expand.
                needRefreshAction = true;
                // load prebuilt
                long maxAge;
                // Max age 0 is chosen when track info was showing or being fetched; otherwise one
                // day, TimeUnit.DAYS.toMillis(1) = 86,400,000 ms. The value travels to the manager
                // as MAX_AGE_MILLISECS.
                if (showingTrackInfo || handledTrackInfo)
                {
                    maxAge = 0;
                }
                else
                {
                    maxAge = TimeUnit.DAYS.toMillis(1);
                }
                // The loaded list arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast to PlaylistManagerReceiver, which is registered in onStart.
                loadPlaylistFile(maxAge);
            }
            else
            {
                // no prebuilt, create one on the fly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so a list built here and one built
                // by the manager carry the same id.
                expander.id = "Audioplayer_1602167269_a7e4d31d22/playlist_0";      // asset folder
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,      // build one from resources
                        R.array.Audioplayer_1602167269_a7e4d31d22_track_files,
                        R.array.Audioplayer_1602167269_a7e4d31d22_track_titles,
                        R.array.Audioplayer_1602167269_a7e4d31d22_track_descriptions,
                        R.array.Audioplayer_1602167269_a7e4d31d22_track_types);
                // The shuffle and repeat modes come from the stored preferences, so a list built
                // on the fly starts in the modes the user last picked.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // The list is complete at once, so refreshList can install the adapter now rather
                // than waiting for a broadcast.
                playlist = resourceExpander.build();

                // If the service is already bound, refreshList also runs any pending auto-play.
                refreshList();
            }
        }
        else
        {
            // Only on a fresh start are the flags recomputed; after recreation, the values
            // restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602167269_a7e4d31d22_track_types,
                    R.array.Audioplayer_1602167269_a7e4d31d22_track_files);
                // When the manager is busy, the refresh item is wanted exactly when the arrays are
                // expandable.
                needRefreshAction = playlistExpandable;
            }

            // The menu usually does not exist yet, so showRefreshAction only records
            // startProgressWhenReady and onCreateOptionsMenu expands the item later.
            if (Audioplayer_1602167269_a7e4d31d22_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call into the same container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay is deprecated but still returns the display whose rotation is
        // recorded.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // Passing -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real color.
        applyThemeColors(-1);
    }

    /**
     * Points the RecyclerView at the current playlist, creating the adapter on the first call and
     * swapping the list afterwards, restores the saved scroll position, and consumes any pending
     * auto-play request once the service is bound.
     */
    private void refreshList()
    {
        if (null == recyclerView)
        {
            return;
        }

        // The adapter is created only once; later calls hand it the new playlist instead of
        // replacing it, which keeps the same adapter instance across refreshes.
        RecyclerView.Adapter iAdapter = recyclerView.getAdapter();
        if (iAdapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audioplayer_1602167269_a7e4d31d22));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restoring after the data change lets the saved row index refer to the new list.
        restoreListPosition();

        // Without a bound service, any pending auto-play stays queued for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            // The player starts only if the service is stopped, or paused on a different list.
            // Example: the service is paused and isSame is true, so needToStartPlayer ends false
            // and the paused track is left alone; a playing service is not restarted either. The
            // request is cleared in all cases.
            if (autoPlayTrack >= 0)
            {
                // isSame compares the local list with the list the service currently holds.
                boolean isSameList = playlist.isSame(audioService.getPlaylist());
                boolean needToStartPlayer = audioService.isStopped();
                if (!needToStartPlayer)
                {
                    needToStartPlayer = audioService.isPaused();
                    if (needToStartPlayer)
                    {
                        if (isSameList)
                        {
                            needToStartPlayer = false;
                        }
                    }
                }
                // Only when the decision above says so does playTrack run; autoPlayTrack and
                // playFirstOnLoad are still cleared after this point either way.
                if (needToStartPlayer)
                {
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared so a later refresh, such as the next playlist broadcast,
                // cannot start playback a second time.
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            }
            else if (playFirstOnLoad)
            {
                // Same decision as above, but for the first track: index 0.
                boolean isSameList = playlist.isSame(audioService.getPlaylist());
                boolean needToStartPlayer = audioService.isStopped();
                if (!needToStartPlayer)
                {
                    needToStartPlayer = audioService.isPaused();
                    if (needToStartPlayer)
                    {
                        if (isSameList)
                        {
                            needToStartPlayer = false;
                        }
                    }
                }
                if (needToStartPlayer)
                {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Makes the given row current and asks the service to play it. The local list's index is set
     * first, even if nothing else happens. The service receives the list, the resume state is
     * cleared, and a play action carrying TRACK_INDEX is sent with startService.
     */
    private void playTrack(int index)
    {
        // The index moves even when no service is bound, so the row highlight and a later play
        // button press use it.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is dereferenced directly, so this method relies on onCreate having found
        // the list view.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at that index and a service reference
        // exists.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);

            // The intent's action comes from the service, so it targets whichever service class
            // instance is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view forces a fresh lookup. refreshPlaybackUi also treats
            // a null view as "no title shown" and writes the now-playing text again.
            trackTitleView = null;
            // audioService can be non-null while serviceBound is false after a disconnect. In that
            // case the service is bound again and the UI refresh waits for onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the seek bar, times and buttons are refreshed at once for the
            // new track.
            refreshPlaybackUi();
        }
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0)
        {
            return;
        }
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The menu group id encodes the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id is the row position, which
     * onContextItemSelected reads back. Example: a ringtone entry on row 3 is added as group 1,
     * item 3.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int pos)
    {
        if (playlist == null)
        {
            return;
        }

        // Out-of-range rows get no menu entries at all.
        if (! playlist.isValidIndex(pos))
        {
            return;
        }

        // The info entry, and a header with the track's title, are added only when the row has a
        // track; otherwise the generic title is used.
        AudioItem track = playlist.getItem(pos);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when hasTelephony allows it, so a device without phone calls
        // does not get the entry.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles a row menu choice. The item id is the row and the group id is the action, and every
     * listed group returns true even when its checks stop the action. Groups 1 to 3 need
     * WRITE_SETTINGS first, then storage permission, before setAsSound runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        AudioItem selection;
        // The row position arrives as the item id; -1 marks an item that did not come from a row
        // menu, and super handles it.
        int pos = item.getItemId();
        if (pos == -1)      // no ContextItem
        {
            return super.onContextItemSelected(item);
        }

        int requestCode;

        // Group ids: 1 to 4 and 6 come from onCreateRowContextMenu, and 11 to 19 are the download,
        // playback and cache actions listed in the case comments.
        switch (item.getGroupId())
        {
            // With WRITE_SETTINGS granted, the storage-permission step comes next; otherwise the
            // settings-screen step starts, and onActivityResult later resumes with the stored
            // group and row.
            case 1:         // Ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneAfterPermission(1, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;

            case 2:         // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneAfterPermission(2, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;

            case 3:         // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneAfterPermission(3, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;

            // Shares a text description of the row's track through an ACTION_SEND chooser-free
            // intent; a missing list or track gives an error toast instead.
            case 4:         // Share track
                if (shareMenuEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        selection = playlist.getItem(pos);
                        if (selection != null)
                        {
                            // describeTrack wraps the text in the listening_to string; an empty
                            // result falls back to naming the app.
                            String shareStatusText = describeTrack(selection);
                            if (shareStatusText.length() == 0)
                            {
                                shareStatusText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareStatusText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Setting trackInfoItem before showDialog matters, because onPrepareDialog for
            // DIALOG_PROGRESS reads the field to start the fetch.
            case 6:         // Track info
                if (playlist == null)
                {
                    break;
                }

                // An out-of-range or empty row leaves the progress dialog unshown.
                selection = playlist.getItem(pos);
                if (selection != null)
                {
                    trackInfoItem = selection;
                    showDialog(DIALOG_PROGRESS);
                }
                break;

            // Downloads the track and has the cache service start playback when the download
            // finishes, by handing it a PendingIntent for AudioService's PLAY action.
            case 11:        // Download and play when finished
                if (playlist == null)
                {
                    break;
                }

                selection = playlist.getItem(pos);
                if (selection == null)
                {
                    break;
                }
                // Live streams and tracks that are not downloadable are skipped without any
                // message.
                if (!selection.isDownloadable() || selection.type.isLiveStream())
                {
                    break;
                }

                // build an intent to start the audio service when the download finishes
                requestCode = RequestCodes.next();
                // The play intent carries the row, player type 0, the playlist id, the manager's
                // action prefix and, when present, the title, so the service can find the track
                // after the download.
                Playlist currentPlaylist = playlist;
                String title = selection.title;
                // The class is named explicitly rather than taken from audioService, because the
                // service may not be bound when this runs.
                intent = new Intent("com.ixlerel.dev28802.app956785.audio.action.PLAY", null, this,
                    AudioService.class);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", pos);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                {
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_MANAGER_PREFIX",
                    Audioplayer_1602167269_a7e4d31d22_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.TITLE", title);
                }
                // A second PendingIntent wraps a manager load of the saved playlist file, so the
                // service can reload the list when it runs the play intent.
                Intent plIntent = Audioplayer_1602167269_a7e4d31d22_PlaylistManager.createLoadIntent(this,
                    "Audioplayer_1602167269_a7e4d31d22_playlist.json");
                // Each PendingIntent gets its own RequestCodes.next() value, so the system does
                // not match it with an earlier PendingIntent built from an equal intent.
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
                // PendingIntent.getService targets a service, so the pending play intent starts
                // AudioService when the cache service fires it.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                // Without a PendingIntent the download would have nothing to trigger, so the user
                // is told and nothing starts.
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // Bound cache: call it directly. Unbound: send the same request as a DOWNLOAD
                // intent with AUTOPLAY true and the PendingIntent attached.
                if (audioCacheService != null)
                {
                    audioCacheService.download(
                        selection.uri, false,
                        true, pendingIntent);
                }
                else
                {
                    // cache not bound, start the download through the service
                    intent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    // The track URI is the key the cache service uses for downloads, progress and
                    // deletion in all the cache cases.
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", selection.uri);
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", true);
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Plain download: the same skips as above, with AUTOPLAY false on the intent path and
            // enqueueDownload on the bound path.
            case 12:        // Download
                if (playlist == null)
                {
                    break;
                }

                selection = playlist.getItem(pos);
                if (selection == null)
                {
                    break;
                }
                // Live streams and tracks that are not downloadable are not queued.
                if (!selection.isDownloadable() || selection.type.isLiveStream())
                {
                    break;
                }

                // An unbound cache service is started with the request as an intent instead of a
                // direct call.
                if (audioCacheService == null)
                {
                    intent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", selection.uri);
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", false);
                    startService(intent);
                }
                else
                {
                    audioCacheService.enqueueDownload(selection.uri);
                }
                break;

            // Cancelling needs the bound cache service; with none bound, the choice does nothing.
            case 13:        // Cancel download
                if (playlist == null)
                {
                    break;
                }

                // Only a bound cache service can cancel a download; there is no intent fallback
                // here, unlike download and delete.
                if (null != audioCacheService)
                {
                    selection = playlist.getItem(pos);
                    if (selection != null)
                    {
                        audioCacheService.cancelDownload(selection.uri);
                    }
                }
                break;

            // Both play groups run the same path as tapping the row.
            case 14:        // Play
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and Stop act only when the service holds this list and the chosen row is its
            // current track; a choice on any other row is ignored.
            case 16:        // Pause
                if (audioService != null && playlist != null)
                {
                    // Both conditions must hold, so the command can never stop a track that
                    // another list is playing.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Same guard as Pause, but sends the service's stop action.
            case 17:        // Stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart: for the current track of this list, the service seeks to 0 and the cached
            // progress is reset. For any other row, only the cached progress is reset, and only
            // when the cache service is bound.
            case 18:        // Restart from the beginning
                if (audioService != null && playlist != null)
                {
                    boolean playlistChanged = false;
                    // The playing row gets an immediate seek, and its stored progress is cleared
                    // too, so the cache does not resume it from the old point.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (null != audioCacheService)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                        }
                        playlistChanged = true;
                    }
                    else
                    {
                        // Without a bound cache service nothing changes for a row that is not
                        // playing, and the rows are not redrawn.
                        if (null != audioCacheService)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                            playlistChanged = true;
                        }
                    }
                    // Rows are redrawn so progress shown in them reflects the reset.
                    if (playlistChanged)
                    {
                        RecyclerView.Adapter cacheAdapter = recyclerView.getAdapter();
                        if (cacheAdapter != null)
                        {
                            cacheAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy of the row's track, through the bound service or, failing
            // that, a DELETE intent to the cache service.
            case 19:        // Delete downloaded file
                if (playlist == null)
                {
                    break;
                }

                selection = playlist.getItem(pos);
                if (selection == null)
                {
                    break;
                }

                // With the cache service unbound, the delete goes out as an intent instead of a
                // direct call.
                if (null == audioCacheService)
                {
                    intent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", selection.uri);
                    startService(intent);
                }
                else
                {
                    audioCacheService.deleteCachedFile(selection.uri);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group ends here, so the framework treats the choice as consumed even when a
        // guard skipped the action.
        return true;
    }

    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is granted. It records the
     * pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted before calling
     * setAsSound. The menu group (1, 2 or 3) doubles as the runtime permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private void applyRingtoneAfterPermission(final int requestCode, final int pos)
    {
        // Stored before any dialog opens, because the answer arrives later in a separate callback.
        permissionRequestCode = requestCode;
        pendingTrackIndex = pos;

        // If storage writing is not yet granted, the request goes through a rationale dialog or
        // straight to the system prompt; the sound is set later in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
            // first sees an explanation and can decline without the system prompt.
            if (shouldShow)
            {
                // OK opens the system prompt using the stored group as request code; Cancel, or
                // any other button, drops the pending request.
                DialogInterface.OnClickListener dialogClicked = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission prompt
                                ActivityCompat.requestPermissions(Audioplayer_1602167269_a7e4d31d22.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Backing out of the dialog runs the cancel listener, which clears the same
                // pending state as Cancel.
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClicked, cancelListener);
            }
            else
            {
                // No rationale needed: the system prompt opens at once, with the menu group as
                // request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already held: the group maps straight to a RingtoneManager type, and an
            // unknown group does nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is complete, so the pending state is cleared.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound. It explains why the app needs to change system settings and,
     * on OK, opens the system screen where the user grants WRITE_SETTINGS to this app. The result
     * returns to onActivityResult, which resumes the request from the stored group and row.
     */
    private void requestWriteSettingsPermission(int requestCode, final int pos)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = pos;

        // One listener serves both buttons; the which value tells them apart.
        DialogInterface.OnClickListener dialogClicked = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the per-app switch for modifying
                        // system settings.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI names the app whose switch the screen shows; it must
                        // equal this app's package name or the screen opens for another app.
                        intent.setData(Uri.parse("package:com.ixlerel.dev28802.app956785"));
                        // The request code lets onActivityResult tell this return apart from other
                        // activity results.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog without a button clears the pending request, just like Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface arg0)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClicked, cancelListener);
    }

    /**
     * Shows a two-button confirmation in which both buttons report to the same listener, so each
     * caller's listener must switch on the button id; back or an outside tap reaches the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The dialog is built and shown at once and is not managed by onCreateDialog, so it is not
        // recreated after a configuration change.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks SetRingtoneService to install the track at index as the given sound type. Checks run in
     * this order: storage mounted, a playlist, a valid index with a track, not a live stream, and
     * telephony for ringtones. Each failed check shows its own toast and stops. The service's
     * answer comes back as a broadcast for SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType)
    {
        // The first check is that shared storage is mounted; without it the only result is the
        // no-storage toast naming the sound type.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem track;
                // An invalid index, including the -1 left by a cleared pending request, ends in
                // the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                {
                    track = playlist.getItem(index);
                }
                else
                {
                    track = null;
                }
                if (track != null)
                {
                    // A live stream has no fixed file to install, so it is refused with a toast
                    // naming the sound type.
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone is refused.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the track itself, the playlist's folder to locate its
                    // file, and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_TYPE", soundType);
                    // The request is handed off; the result reaches SetRingtoneReceiver later as a
                    // broadcast.
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Resumes the ringtone flow after the user returns from the write-settings screen. The
     * permission is checked again rather than relying on the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                // canWriteSettings is read fresh, because the user may have left the switch off.
                if (canWriteSettings())
                {
                    // Both pending values must still be set; a dialog cancel before the return
                    // would have cleared them.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        applyRingtoneAfterPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // The permission was refused, so the pending request is dropped.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Every result is also passed to super, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the storage-permission step. Request codes 1, 2 and 3 are the menu groups passed in
     * applyRingtoneAfterPermission, and each maps to its RingtoneManager type. Other codes go to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // grantResults is empty when the request was interrupted, so the length check
                // keeps an interrupted request from counting as granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every answer, granted or not, and also for codes
        // forwarded to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog for a running info fetch,
     * and the track-info dialog, whose inflated view is kept in trackInfoView for onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progress = null;
        switch (id)
        {
            case DIALOG_PROGRESS:
                // The progress dialog only carries the cancel behavior; the fetch itself is
                // started in onPrepareDialog each time it is shown.
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the dialog cancels the running fetch and forgets the item, so neither
                // a late callback nor a recreation restarts it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // When no task is running, cancelling only dismisses the dialog, and
                        // trackInfoItem is left as it was.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            // removeDialog discards the instance, so the next showDialog builds a
                            // fresh one.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both closing paths clear showingTrackInfo, so a closed dialog is not shown again
                // after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int i)
                        {
                            // OK is the only button on this dialog.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface arg0)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Task running the current info fetch; onDestroy and the progress dialog's cancel handler
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info query reported a failure, so the same URL is not
     * queried again. It is volatile so a write from the task's error callback is seen by the UI
     * thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when url is non-null and differs from lastBadHtml. Example: with lastBadHtml "a", url
     * "a" gives false, and onPrepareDialog shows basic info without a query.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null) && ! url.equals(lastBadHtml);
    }

    /**
     * Delivers a stream-info result. It clears the task and item at once, then posts the UI work
     * through handler. The handler was created with the activity, on its thread, so the dialog
     * changes run there whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult result)
    {
        // Cleared before posting, so a save that happens before the post runs does not record a
        // finished fetch as interrupted.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // The progress dialog is removed, the fields filled, the scroll offset reset and the
            // info dialog shown, in that order; onPrepareDialog reads the fields while showing it.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a stream-info result. A result that is present and not the
     * PlaylistResult.empty() instance adds the current song under the title and a status block.
     * Otherwise only the item's title is used and the status block stays empty, which hides that
     * section.
     */
    private void setTrackInfo(AudioItem item, PlaylistResult result)
    {
        String shoutcastStr;
        // The comparison with PlaylistResult.empty() is by reference.
        if (result != null && result != PlaylistResult.empty())
        {
            String NEWLINE = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Song" give "Radio", a blank line, then "Song";
            // with an empty song title only "Radio" is shown.
            if (result.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + NEWLINE + NEWLINE + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // One line each for online or offline status, current and unique listeners, peak
            // listeners, max listeners and bitrate, joined by the system line separator;
            // serverStatus 0 counts as offline.
            StringBuilder description = new StringBuilder();
            description.append(getString(result.serverStatus != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline)).append(NEWLINE);
            description.append(getString(R.string.metadata_current_listeners, result.currentListeners,
                result.uniqueListeners)).append(NEWLINE);
            description.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(NEWLINE);
            description.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(NEWLINE);
            description.append(getString(R.string.metadata_bitrate, result.bitrate));
            shoutcastStr = description.toString();
        }
        else
        {
            // No usable result: title only, and the status block is empty.
            trackInfoTitle = item.title;
            shoutcastStr = "";
        }
        trackInfoShoutcast = shoutcastStr;

        // Artist, album and year are cleared because stream results carry none, and clearing them
        // keeps values from an earlier track out of the reused dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds share text: the title plus whichever of artist, album and year exist, in parentheses;
     * the URI is added for URL items. With no title, the URI alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists. Example: title
                // "Song", artist "A", album "B", no year gives "Song (A, B)"; with only album "B"
                // it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // append the known details in parentheses
                    String details = title + " (";
                    // Details keep the order artist, album, year, with a comma and space only
                    // between present parts.
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For URL items the link follows the title after one space, so the shared text
                // also works as a link.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Without a title the URI is the whole text; with neither, the listening_to string
                // gets an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, which is why callers never see an empty
        // string here when the resource adds its own words.
        return getString(R.string.listening_to, text);
    }

    /**
     * Refreshes a managed dialog each time it is shown. For the info dialog it copies the
     * trackInfo fields into the view. For the progress dialog it starts the fetch for
     * trackInfoItem, choosing stream info, asset info or file info by track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; otherwise the dialog keeps whatever
                // it showed before.
                if (showingTrackInfo)
                {
                    // Without the inflated view there is nothing to fill; the dialog shows as it
                    // was.
                    if (trackInfoView == null)
                    {
                        break;
                    }
                    // title
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title falls back to the track_has_no_title string.
                    if (title != null)
                    {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }
                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    // Artist, album, year, stream status and description all follow one rule:
                    // heading, divider and text show together when the value is non-empty and all
                    // go GONE otherwise. The dialog instance is reused, so this hides sections an
                    // earlier track had filled.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Here and for each section below, null and an empty string both count as
                    // missing.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast data
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restoring the scroll offset is posted because the ScrollView must
                            // first lay out the new text before scrollTo can reach the saved
                            // offset. The offset is 0 after a fresh fetch and the saved value
                            // after recreation.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                // The post runs after the current layout pass, when the text has
                                // its final height.
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for the selected track each time the progress dialog is shown.
            case DIALOG_PROGRESS:
                // Captured in a final local so the callbacks below use this item even after the
                // field is cleared.
                final AudioItem item = trackInfoItem;
                // A missing item gets a posted dismissal and toast; posting lets the show that
                // triggered this preparation finish first.
                if (item == null)
                {
                    if (handler != null)
                    {
                        // The dialog is removed and the could-not-get-item toast shown once the
                        // current show completes.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // track not specified
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Audioplayer_1602167269_a7e4d31d22.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else
                {
                    // Live streams are queried for stream status; other tracks are read for
                    // artist, album and year.
                    if (item.type.isLiveStream())
                    {
                        // A stream URL that already failed in the last query is not sent again;
                        // basic info is shown instead.
                        if (isNewBadHtml(item.uri))
                        {
                            trackInfoItem = item;
                            // A result goes through showTrackInfo. Error codes -3 and -1 record
                            // the URL as failing so later requests skip the query; other codes
                            // record nothing.
                            StreamInfoTask.PlaylistListener callback =
                                new StreamInfoTask.PlaylistListener()
                            {
                                @Override
                                public void onResult(PlaylistResult result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String compareString, int errorCode)
                                {
                                    // Only these two codes mark the URL; any other error leaves it
                                    // open to a new query next time.
                                    if (errorCode == -3 || errorCode == -1)
                                    {
                                        lastBadHtml = compareString;
                                    }
                                }
                            };
                            // Keeping the task in trackInfoTask lets a cancel of the progress
                            // dialog, or onDestroy, stop it.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // just show basic info (title) as we know that this will fail
                            trackInfoTask = null;
                            // Clearing both fields first means a save during the post does not
                            // record an unfinished fetch.
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                // Same field setup as a successful fetch, with empty artist,
                                // album, year and stream status, so the dialog shows the title and
                                // description only.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        // The callback ends the fetch, then fills the fields and shows the info
                        // dialog. A null TrackInfo still shows the dialog, with artist, album and
                        // year empty.
                        InfoCallback callback = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                trackInfoTitle = item.title;
                                // A null TrackInfo still opens the dialog, with those three
                                // sections hidden.
                                if (info != null)
                                {
                                    // Got the track info.
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                else
                                {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset tracks are opened through the AssetManager as a file descriptor;
                        // other tracks are passed to FileInfoTask by URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which lands in the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // The fetch is abandoned: the task and item are cleared so nothing
                                // is restored, and a toast explains.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Only the progress dialog is removed here; the track info
                                            // fields and dialog 2 are left untouched.
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Audioplayer_1602167269_a7e4d31d22.this,
                                                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset tracks are read by URI through FileInfoTask, with the same
                            // callback.
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
        }
    }

    /**
     * Inflates the options menu, then trims it: share is kept as an always-visible action only
     * when shareActionEnabled, and refresh is kept only when needRefreshAction. A spinner request
     * recorded earlier is applied once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is off, the share item is removed from the inflated menu rather than just
        // hidden.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem lets showRefreshAction and hideRefreshAction expand or collapse
        // it later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A pending request recorded before the menu existed is applied now.
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        } else
        {
            // The field is nulled with the item removed, so later showRefreshAction calls only
            // record the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // false tells the base class not to inflate its own menu on top of this one.
        return super.onCreateOptionsMenu(inflater, menu, false/* already inflated our own menu above */);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // only check the shuffle mode in the corresponding RadioButton
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Missing menu items or submenus are skipped, so layouts without them still work.
        if (null != shuffleItem)
        {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null)
            {
                // Only SEQUENTIAL maps to the off item; every other mode checks the on item.
                MenuItem shuffleChild = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != shuffleChild)
                {
                    shuffleChild.setChecked(true);
                }
            }
        }

        // only check the repeat mode in the corresponding RadioButton
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem)
        {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null)
            {
                // Repeat modes other than ONE_TRACK and ALL_TRACKS check the off item.
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatChild = sub.findItem(repeatId);
                if (null != repeatChild)
                {
                    repeatChild.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow choices. A false itemProcessed lets super.onOptionsItemSelected
     * see the item as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave this true return true without consulting super.
        boolean itemProcessed = true;
        switch (item.getItemId())
        {
            // Repeat choices need a loaded playlist; without one they fall through to super, and
            // the stored mode is unchanged.
            case R.id.repeat_mode_off:
            {
                Playlist p = this.playlist;
                if (p != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    itemProcessed = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                Playlist p = this.playlist;
                if (p != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    itemProcessed = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                Playlist p = this.playlist;
                if (p != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    itemProcessed = false;
                }
                break;
            }

            // Shuffle choices take effect here but report not processed, so super also gets the
            // item.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemProcessed = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemProcessed = false;
                break;
            }

            // This choice only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Builds share text: the service's now-playing text, if a track is loaded and the text
            // is meaningful, plus the URL of a URL track. Without a service track, the playlist's
            // current track is described. An empty result falls back to naming the app.
            case R.id.share:
            {
                String shareText = "";
                // The service side is used only when it reports a track.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (null != nowPlaying && nowPlaying.length() > 0
                        && ! nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    // Example: now-playing "X" and a URL track u give the listening_to text for
                    // "X", one space, then u.
                    AudioItem track = audioService.getCurrentItem();
                    if (null != track && track.isUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Reached only when the local list has a current index other than -1.
                    AudioItem track = playlist.getCurrentItem();
                    shareText = describeTrack(track);
                }
                // With nothing found, the text names the app.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            // Saving the scroll position first lets refreshList scroll back to it when the
            // expanded list arrives.
            case R.id.refresh:
            {
                // saveListPosition runs before the list is replaced, so the saved row refers to
                // what the user was looking at.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Stop is sent only when a service reference exists; otherwise the item is consumed
            // and nothing happens.
            case R.id.stop:
            {
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                itemProcessed = false;
                break;
        }

        // Super runs only when this method did not fully handle the item.
        return itemProcessed || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the control-strip buttons. Play, pause and stop go to the service. Prev and next
     * go to the service when it plays this list and otherwise only move the local list's current
     * row. Shuffle toggles, and repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        // A null view has no id to switch on.
        if (v == null)
        {
            return;
        }
        switch (v.getId())
        {
            // Play does nothing until a service reference exists.
            case R.id.play:
                if (null != audioService)
                {
                    // The service is given this activity's list first, so play starts from this
                    // list even if the service held another.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no list.
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", track);
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Pause does nothing until a service reference exists.
            case R.id.pause:
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Prev and Next check isPlayingThisPlaylist first, so they never skip tracks of a list
            // the service got from elsewhere.
            case R.id.prev:
                // Only when the service is on this list does the skip go to the service; otherwise
                // the local list moves.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    // Without service control the row highlight moves and the rows are redrawn,
                    // but nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter cacheAdapter = recyclerView.getAdapter();
                    if (cacheAdapter != null)
                    {
                        cacheAdapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter cacheAdapter = recyclerView.getAdapter();
                    if (cacheAdapter != null)
                    {
                        cacheAdapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE; the toast text names the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; each step
            // shows a toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repmode = getRepeatMode();
                switch (repmode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker, passing "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        // The result depends on the shared ParentChecker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Used in the analytics calls in this file.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1602167269_a7e4d31d22_activity_title);
    }

    /**
     * The possible parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returning false leaves window color handling to the base class.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels any info fetch, so its callback cannot show dialogs on a destroyed activity, and
     * drops the service reference. Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        // The fetch is cancelled before super.onDestroy tears down the window.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clearing the reference makes later receiver or callback code see no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list scroll position and the playlist's current track and state each time the
     * screen leaves the foreground, so restoreListPosition can scroll back later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // saveListPosition writes into this activity's own preferences, separate from the repeat
        // and shuffle file.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the framework is retaining this instance across a configuration change; onPause
     * clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before calling super.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the UI state that onCreate reads back under the same keys. The dialog scroll offset is
     * captured only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved only when non-null, so its presence after recreation means a fetch was cut short.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The failing stream URL is saved so the skip-the-query rule survives recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only when the dialog is shown; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a bind is already pending or done, registers the three local
     * receivers if they are not registered yet, and refreshes the playback UI with whatever state
     * is known. Before the connection arrives, that refresh shows the idle state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read on every start, so a change made elsewhere takes
        // effect when the screen returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to the music service if not already bound
        if (! serviceBound && ! bindRequested)
        {
            // Set before bindService, so a second onStart before the connection arrives cannot
            // bind twice.
            bindRequested = true;
            // The START action and player type 0 are carried on the bind intent.
            Intent playIntent = new Intent("com.ixlerel.dev28802.app956785.audio.action.START", null,
                this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and keeps it alive while
            // the binding lasts.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (null == audioReceiver)
        {
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev28802.app956785.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev28802.app956785.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev28802.app956785.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev28802.app956785.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev28802.app956785.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
            {
                localBroadcast.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // The ringtone receiver listens for the two SetRingtoneService result actions.
        if (null == ringtoneReceiver)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                "com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev28802.app956785.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The playlist receiver listens for this player's manager broadcasts: loaded, not loaded,
        // saved, expanded and error.
        if (null == playlistReceiver)
        {
            IntentFilter playlistFilter = new IntentFilter(
                "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
            {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs even before the bind completes, so the controls start in a consistent idle state.
        refreshPlaybackUi();
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. It shows
     * live values only when the service is on this list; otherwise everything is reset to the idle
     * state. It also restarts the one-second progress loop while playing.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
        {
            // Live values need a service playing this list; every other case falls to the reset
            // branch below.
            if (null != audioService && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The duration sets the seek bar's range, so the positions from
                    // getCurrentPosition map onto it.
                    seekBar.setMax(audioService.getDuration());
                    // attempt to display track title if not showing
                    if (null == trackTitleView || null == statusText ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        // The now-playing text is written when no title view is cached, no status
                        // is known, or the status is the no_track placeholder.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows as 0 and "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // didn't get a valid position
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows as "0:00".
                    int totalLength = audioService.getDuration();
                    String totalTimVal;
                    if (totalLength != -1)
                    {
                        totalTimVal = TimeFormatter.format(totalLength);
                    }
                    else
                    {
                        totalTimVal = "0:00";
                    }
                    setTotalTimeText(totalTimVal);

                    // The progress loop is started only while playing; a paused track keeps its
                    // shown position.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (null == audioService)
                        {
                            return;
                        }
                        // Only user drags move playback; programmatic setProgress calls come with
                        // fromUser false and are ignored.
                        if (fromUser)
                        {
                            // Seeking reaches the service only when it plays this list; the time
                            // text follows the drag either way.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // nothing to do
                    }
                });

                // The buttons match the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: the seek bar is disabled and zeroed, the times read "0:00", the
                // title shows no_track, and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // current track flag should be removed from all items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so no row stays marked as current.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause appears only when playing is true and the service
     * is on this list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service on another list still leaves the play button visible here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Zeroes the seek bar and time text without touching the total time or the title.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the time-display blink used while paused.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking only when the time view exists, and makes the view visible again, so a stop
     * during an off phase does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // Forced visible because the last tick may have hidden it.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a title and records it in statusText, even when the view is missing, so the value
     * still reaches the saved state and the no_track comparisons.
     */
    private void setTrackTitle(String title)
    {
        // Recorded first, whether or not a view exists.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Saves the playlist if needed, cancels the cache sync, unbinds the service, unregisters every
     * receiver, drops cached view references and collapses the refresh action. onStart reverses
     * each step.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, and for lists built
        // from resources without expansion.
        if (playlistExpandable && !Audioplayer_1602167269_a7e4d31d22_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task reads this activity's fields, so it is cancelled before the service and
        // receivers go away.
        if (null != cacheSyncTask)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || bindRequested)
        {
            // A bind that is still pending is undone as well, and both flags are reset so the next
            // onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is unregistered and its field nulled, so onStart registers a fresh one.
        if (null != audioReceiver)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (null != ringtoneReceiver)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and any pending spinner request is dropped.
        hideRefreshAction();
    }

    /**
     * True when the cache service is bound, the name is non-empty, and a file exists at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service is playing. It returns whether any entry changed, and onPostExecute then redraws the
     * rows. All state comes from the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity whose playlist, services and list view the task reads.
         */
        Audioplayer_1602167269_a7e4d31d22 activity;

        /**
         * Walks every playlist item and corrects its cache entry. When a service is bound, the
         * playing or streaming marks also follow the service's current item.
         */
        @Override
        protected Boolean doInBackground(Void... taskParams)
        {
            // Set whenever an entry is corrected; the result decides whether rows are redrawn.
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, every cached file counts as unavailable below.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean keepQueuedEnabled = CacheSettings.isDownloadEnabled();
                // With a service, file checks and playback marks; without one, only the file
                // checks in the else branch.
                if (activity.audioService != null)
                {
                    // Playback marks apply only when the service holds this list.
                    boolean currentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so that comparison does not match a row here.
                    AudioItem currentItem = currentPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    // The size is read once; isCancelled is checked per item so onStop can stop
                    // the pass.
                    final int total = activity.playlist.size();
                    for (int i = 0; i < total; ++i)
                    {
                        // isCancelled is polled per item, so a cancel from onStop ends the loop at
                        // the next item.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSame(currentItem);
                            // Only items with a cache entry get the file checks.
                            if (activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A cached entry whose file is gone, or whose cache is disabled,
                                // loses its cached flag, so playback streams it.
                                if (cacheItem.cached)
                                {
                                    boolean localFileAvailable =
                                        cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!localFileAvailable)
                                    {
                                        // local file not available, fallback to streaming
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry that is not flagged is flagged when its
                                    // file exists, and reset to NONE otherwise.
                                    boolean localFileAvailable =
                                        cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (localFileAvailable)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state read here is the one from the entry fetched above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With downloads enabled, QUEUED items are enqueued again, if they
                                // are still downloadable and not live streams.
                                if (keepQueuedEnabled && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Only downloadable, non-live items are enqueued again.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // An item marked as playing or streaming that is no longer the
                                    // service's current item becomes STOPPED.
                                    if (!currentPlaylist || !isCurrentItem)
                                    {
                                        // no longer playing or streaming
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // current item will need update even if not in cache
                            if (currentPlaylist && isCurrentItem)
                            {
                                // The current item takes its mark from the service, STREAMING or
                                // PLAYING while it plays and PAUSED while paused, even when it had
                                // no cache entry before.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no audio service, just update file validation
                    final int total = activity.playlist.size();
                    // Without a service only the file checks run; the playback marks are left as
                    // they are.
                    for (int i = 0; i < total; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached)
                                {
                                    boolean localFileAvailable =
                                        cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!localFileAvailable)
                                    {
                                        // local file not available, fallback to streaming
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean localFileAvailable =
                                        cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (localFileAvailable)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws the rows when the pass changed anything.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task does not touch the views.
            if (isCancelled())
            {
                return;
            }
            // update adapter if anything changed
            if (changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // nothing to do
        }
    }

    /**
     * Supplies the audio_main layout for this screen.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Coming back from the stopped state, an expandable list is brought up to date from the
     * manager's status: EXPANDED re-expands, and SAVED reloads the file with a one-day max age.
     * Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Lists built straight from resources skip this refresh.
        if (playlistExpandable)
        {
            AdManager.resetAdState();
            // readStatus reports what the manager last did with this player's playlist file.
            PlaylistStatus playlistStatus = Audioplayer_1602167269_a7e4d31d22_PlaylistManager.readStatus(this);
            // Example: status SAVED calls loadPlaylistFile with 86,400,000 ms.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * Applies the toolbar swatch to the control strip, then recolors the controls with the swatch
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
    {
        // -1 means no swatch, so the strip keeps its background.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            // recolor audio music controls with toolbar color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Called even when swatchTextRgb is -1, in which case applyThemeColors derives the colors
        // from the toolbar theme.
        applyThemeColors(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tints the controls. With -1 the accent becomes the toolbar theme's primary text color, if
     * the theme attribute resolves; otherwise the given color is used. iconTint is the theme's
     * secondary text color derived from the accent, falling back to the accent itself. Transport
     * buttons and texts take the accent, and the shuffle and repeat icons take iconTint.
     */
    private void applyThemeColors(int color)
    {
        // When -1 is passed and the toolbar_theme attribute does not resolve, accentColor keeps
        // its previous value.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute did not resolve.
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        // The accent is the default for iconTint, used when no toolbar theme resolves.
        iconTint = accentColor;
        // The theme is resolved again so iconTint can be derived even when a real color was passed
        // in.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The secondary color is derived from the accent within the toolbar theme.
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemedContext(this, toolbarTheme), accentColor);
        }

        // Every lookup is null-checked, so layouts missing any control still work.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // These tints are the off-state look; the update*Indicator methods retint when a mode is
        // active.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save the
     * result to the playlist file. The outcome arrives as PLAYLIST_EXPANDED or ERROR. The refresh
     * spinner is shown until then.
     */
    private void expandPlaylist()
    {
        // The application context keeps the request from being tied to this activity instance.
        Intent intent = new Intent(
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audioplayer_1602167269_a7e4d31d22_PlaylistManager.class);

        // The base list carries the same id, source, modes and owner as the list onCreate builds,
        // so both kinds of list share one identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1602167269_a7e4d31d22/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // pass it to the service for further expansion
        Audioplayer_1602167269_a7e4d31d22_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets resource ids rather than arrays, and reads the arrays itself.
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1602167269_a7e4d31d22_track_files);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1602167269_a7e4d31d22_track_titles);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1602167269_a7e4d31d22_track_descriptions);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1602167269_a7e4d31d22_track_types);

        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME",
            "Audioplayer_1602167269_a7e4d31d22_playlist.json");

        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The request is handed to the manager service.
        startService(intent);

        // The spinner stays until hideRefreshAction runs for EXPANDED or ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * Reacts to the service's local broadcasts, but only while the service plays this list. State
     * changes update the buttons, title, seek bar and blink, and redraw the rows. Position,
     * now-playing text and error messages update their views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts meant for another list, or arriving with no service or playlist, are
            // ignored.
            if (! isPlayingThisPlaylist())
            {
                // intent for another player instance
                return;
            }

            // The state extra carries a PlayerState name.
            if ("com.ixlerel.dev28802.app956785.broadcast.STATE_CHANGED".equals(action))
            {
                String mode = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(mode);
                switch (state)
                {
                    // Preparing: shows pause, zeroes the seek bar and time, stops blinking and
                    // shows the now-playing text.
                    case Preparing:
                        if (null != audioService)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: resets the seek bar and buttons and stops blinking.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // only remove status if a title was previously displayed
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: a full refresh sets the range and position and restarts the
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: play is shown and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change, since row marks follow the player
                // state.
                RecyclerView.Adapter cacheAdapter = recyclerView.getAdapter();
                if (cacheAdapter != null)
                {
                    cacheAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev28802.app956785.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position update is ignored when onStop has cleared the seek bar.
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.ixlerel.dev28802.app956785.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlerel.dev28802.app956785.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text shows no_track. Non-empty text arriving while the service
                // is stopped and a real title is showing is replaced by an empty title.
                String changedText = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.NOW_PLAYING_TEXT");
                // Only a non-empty text can be shown as a title.
                if (changedText != null && changedText.length() != 0)
                {
                    // only remove status if a title was previously displayed
                    if (! (null == audioService) &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track)))
                    {
                        changedText = "";
                    }
                }
                else
                {
                    // No text means no track.
                    changedText = getString(R.string.no_track);
                }
                setTrackTitle(changedText);
            }
            else if ("com.ixlerel.dev28802.app956785.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlerel.dev28802.app956785.broadcast.ERROR".equals(action))
            {
                // An error message takes the title slot; a missing message changes nothing.
                String message = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.ERROR_MESSAGE");
                if (null != message)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! "com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlerel.dev28802.app956785.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * list while keeping the stored repeat and shuffle modes, reconcile it with the service and
     * refresh the screen. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are compared in turn; PLAYLIST_SAVED and unknown actions do nothing.
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Decided before the list is replaced: true when a service is bound and either
                // holds no list or holds one that isSame as the old list.
                boolean servicePlaying = audioService == null ? false :
                    audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist);

                // keep track of repeat and shuffle mode
                final Playlist.RepeatMode repeat = getRepeatMode();
                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back to the playlist; they are then applied to the new list.
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                // The list itself is handed over through the manager's static current-playlist
                // slot, not in the intent.
                Playlist list = Audioplayer_1602167269_a7e4d31d22_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    // The field is replaced before applyPlaylistToService runs, so inside that
                    // method the playlist field and its argument are the same list.
                    playlist = list;

                    // apply repeat and shuffle mode to new playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Carries the service's current track over to the new list and hands it to the
                    // service where the lists match.
                    applyPlaylistToService(playlist);

                    // refreshList also runs any pending auto-play now that a list exists.
                    refreshList();

                    updateModeIndicators();

                    // The loaded list is saved right away with the modes just applied.
                    savePlaylist();

                    // hand the new playlist to the service if it was using this one
                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The UI is refreshed and, if the service is paused on this list, blinking
                    // starts as in onServiceConnected.
                    refreshPlaybackUi();

                    // The blink check needs the service and the new list.
                    if (! (null == audioService) && isPlayingThisPlaylist())
                    {
                        if (AudioService.PlayerState.Paused == audioService.getState())
                        {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // A file that could not be loaded is rebuilt by a full expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same takeover as for LOADED, minus the save, since the manager already saves
                // after expanding.
                boolean servicePlaying = audioService == null ? false :
                    audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist);

                // keep track of repeat and shuffle mode
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist list = Audioplayer_1602167269_a7e4d31d22_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;

                    // apply repeat and shuffle mode to new playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    applyPlaylistToService(playlist);

                    refreshList();

                    updateModeIndicators();

                    // hand the new playlist to the service if it was using this one
                    if (servicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The expansion is over whether or not a list came back, so the spinner stops.
                hideRefreshAction();
            } else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
            } else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                // The status extra names a PlaylistStatus; valueOf throws for unknown names.
                String value = intent.getStringExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // Only ERROR_EXPANDING gets a reaction; other error statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum file age in
     * milliseconds; the result comes back as a manager broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.action.LOAD", null,
            this, Audioplayer_1602167269_a7e4d31d22_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME",
            "Audioplayer_1602167269_a7e4d31d22_playlist.json");
        // Example: TimeUnit.DAYS.toMillis(1) sends 86,400,000; onCreate sends 0 when track info
        // was showing or being fetched.
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Repeat and shuffle modes live in a preferences file with a fixed name; saveListPosition uses
     * this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlerel.dev28802.app956785.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. It returns null only when getPrefs does.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // OFF is the default when nothing is stored yet.
            String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode name.
            value = Playlist.RepeatMode.valueOf(stringValue);
        }

        return value;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws for an unknown
     * stored name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String stringValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            value = Playlist.ShuffleMode.valueOf(stringValue);
        }

        return value;
    }

    /**
     * The stored preference wins. The playlist, the service and then OFF are consulted only when
     * readSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode value = readSavedRepeatMode();
        // Only a null read reaches the fallbacks.
        if (value == null)
        {
            if (playlist != null)
            {
                value = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                value = audioService.getRepeatMode();
            }
            else
            {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the indicator, stores the
     * mode, and shows the toast when one is given. The stored value is what getRepeatMode returns
     * afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(value);
        }
        if (playlist != null)
        {
            playlist.repeatMode = value;
        }

        // The indicator is updated before the mode is stored.
        updateRepeatIndicator(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", value.name());
                // commit writes synchronously, so a read right after sees the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the repeat state. OFF uses the repeat icon in iconTint; ONE_TRACK uses the repeat-one
     * icon in the accent. ALL_TRACKS uses the repeat icon, and the final setColorFilter leaves it
     * in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
        {
            int repeatColor;
            switch (repeat)
            {
                // OFF keeps the plain icon in the muted tint.
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = iconTint;
                    break;

                // ONE_TRACK swaps in the repeat-one icon.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = accentColor;
                    break;

                // The colorPrimary filter set here is replaced by the accent filter after the
                // switch.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // The last filter applied decides the tint.
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mirrors getRepeatMode: the stored preference wins, and the playlist, the service and then
     * SEQUENTIAL apply only when the read returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode value = readSavedShuffleMode();
        if (value == null)
        {
            if (playlist != null)
            {
                value = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                value = audioService.getShuffleMode();
            }
            else
            {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, reshuffling each on
     * SHUFFLE, then updates the indicator, stores the mode and shows the toast. The service's list
     * is reshuffled only when its order differs from the local list's, so a list already shuffled
     * above is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage)
    {
        // The local list reshuffles on every switch to SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = value;
            if (Playlist.ShuffleMode.SHUFFLE == value)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the mode too, whether or not it is this screen's list.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = value;
            if (Playlist.ShuffleMode.SHUFFLE == value)
            {
                // The hasSameOrder check avoids a second shuffle when both references lead to the
                // same order.
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the shuffle state: SEQUENTIAL sets the shuffle icon in iconTint, and SHUFFLE keeps the
     * current icon and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
        {
            switch (shuffle)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE changes only the tint and keeps whatever icon is set.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Syncs both indicators with the modes getShuffleMode and getRepeatMode return.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows a short toast through one reused Toast, so quick mode changes replace the text on
     * screen instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is created once with empty text and reused afterwards.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the current playlist to the playlist file through the manager. The list goes through
     * the manager's static slot, set before startService, so the manager finds it when the SAVE
     * action arrives.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a7e4d31d22.PlaylistManager.action.SAVE", null,
            this, Audioplayer_1602167269_a7e4d31d22_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME",
            "Audioplayer_1602167269_a7e4d31d22_playlist.json");
        // The static slot must hold the list before the SAVE action is sent.
        Audioplayer_1602167269_a7e4d31d22_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // looks at the playlist only (no content info)
    private boolean isPlayingThisPlaylist()
    {
        // False when either the service reference or the playlist is null.
        boolean itIs = false;
        if (audioService != null && playlist != null)
        {
            // isSame against the service's current list decides the result.
            itIs = playlist.isSame(audioService.getPlaylist());
        }

        return itIs;
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the answer is true; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        // Build.VERSION_CODES.M is API 23.
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * True when there is no TelephonyManager, or when the phone type is not PHONE_TYPE_NONE.
     * Example: a Wi-Fi-only device reports PHONE_TYPE_NONE, gets false, and loses the ringtone
     * entry.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = -1;
        if (telephony != null)
        {
            phoneType = telephony.getPhoneType();
        }
        // A missing TelephonyManager counts as having telephony.
        return telephony == null || phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the shared storage state string.
     */
    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only and removed states
        // fail this check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view while the manager works. Before the menu exists, it
     * only records startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        // No menu item yet: the request is remembered.
        if (refreshMenuItem == null)
        {
            startProgressWhenReady = true;
        }
        else
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh action view if the item exists, and drops any pending request either
     * way.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu build does not expand it.
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current track in
     * this activity's preferences; restoreListPosition reads the row back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
            // as for an empty list, and that is saved as 0.
            int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionIndex == -1)
            {
                positionIndex = 0;
            }

            // getPreferences uses a file private to this activity.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", positionIndex);
                    if (playlist != null)
                    {
                        // The player state is stored by enum name, with the current index next to
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list to the stored row, 0 when none is stored; refreshList calls it after each
     * data change.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row 0 is used when nothing is stored.
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
    }

    /**
     * Hands a new playlist to the service and carries over the service's current track. The shown
     * callers assign the playlist field to newPlaylist before calling, so both refer to the same
     * list. When the service holds a list that neither matches nor isSame the new one, the method
     * returns and the service is untouched.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            // A service with no list just receives the new one below.
            if (serviceList != null)
            {
                Playlist.checkLoaded();
                // Lists that already match skip the index carry-over but still get the player
                // state and the handover.
                if (!serviceList.matches(playlist))
                {
                    // A service playing an unrelated list is left alone.
                    if (!serviceList.isSame(newPlaylist))
                    {
                        return;
                    }
                    // carry the service's current track over to the new list
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is reused only if its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by URI. Example: index 4 holds another item and the current
                    // item sits at 6, so index becomes 6.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // indexOf looks for the item itself; the URI lookup below catches
                            // copies with different fields.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                // A current item found by neither lookup leaves -1, and the index
                                // is not changed.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service takes the new list with its resume position cleared.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
}
