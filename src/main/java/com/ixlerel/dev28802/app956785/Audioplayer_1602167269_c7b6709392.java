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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is the click listener for the transport buttons and both the item-click and row
 * context-menu listener of PlaylistAdapter, which is why refreshList hands this to the adapter
 * three times.
 */
public class Audioplayer_1602167269_c7b6709392 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean playbackEnabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when it gets a colour other than -1, and then painted onto
     * the music controls layout.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share fallbacks use
     * it to get the app name.
     */
    int themeId = -1;

    @Override
    public String[] getParentClassNamesArray() {
       // Answers the base class with the class names held in the activity_000_classes string array
       // resource.
       return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1602167269_c7b6709392_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Lowercasing the literal gives "audio", so the name is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Non-null exactly while the receiver is registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the RINGTONE_SET and ERROR actions from the ringtone service through the local
     * broadcast manager, as registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev28802.app956785.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Follows the same lifecycle as ringtoneReceiver: registered in onStart, unregistered and
     * nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * shown one, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service is bound and
                // either has no queue or is playing the playlist this screen still holds. If the
                // service is busy with another screen's queue the result is false and that queue
                // is left alone further down.
                boolean sameQueue = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist)));

                // Read before the swap so that, when preferences are unavailable and the modes
                // fall back to the old playlist's fields, the loaded playlist inherits those modes
                // instead of its stored ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the result in a static slot; when it holds nothing the whole
                // update is skipped.
                Playlist queue = Audioplayer_1602167269_c7b6709392_PlaylistManager.getCurrentPlaylist();
                if (queue != null) {
                    playlist = queue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and player state over into the new
                    // playlist when the service is playing the same list, so the highlighted row
                    // does not jump back to the stored index.
                    mergeIntoPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Written back straight away so the merged current index and the modes from
                    // preferences end up in the JSON file.
                    savePlaylist();

                    // Only when the service was idle or on this playlist is its queue repointed at
                    // the new instance, with the resume position reset to 0.
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerControls();

                    // When this playlist is the service queue and playback is paused, the blink
                    // timer restarts so the current-time label flashes as a pause marker.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable on disk, so the playlist is rebuilt from the resource arrays;
                // startPlaylistExpand also shows the refresh spinner until PLAYLIST_EXPANDED or
                // ERROR arrives.
                startPlaylistExpand();
            } else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, except that no save is requested here,
                // because the expansion was started with SAVE_AFTER_EXPANDING set to true.
                boolean sameQueue = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist queue = Audioplayer_1602167269_c7b6709392_PlaylistManager.getCurrentPlaylist();
                if (queue != null) {
                    playlist = queue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the refresh spinner never stays open
                // after an expansion finishes.
                hideRefreshProgress();
            } else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING acts, by
                // closing the spinner that startPlaylistExpand opened.
                String statusName = intent.getStringExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws IllegalArgumentException when the name matches no
                    // constant, so the sender has to use exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, so service broadcasts only
     * reach the screen while it is started.
     */
    private AudioServiceReceiver serviceReceiver;
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is dropped unless this screen's playlist is the service
            // queue, so playback of another playlist never moves these controls.
            if (!isPlaylistActive()) return;

            if ("com.ixlerel.dev28802.app956785.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold an AudioService.PlayerState constant name, which
                // valueOf turns back into the enum.
                String stateName = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing: the title takes the service's now-playing text, the pause button
                    // shows, the time label stops blinking and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here before
                        // being zeroed.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // The title is blanked only when it shows something other than the
                        // no-track text. For example "Listening to X" becomes an empty title,
                        // while "No track" stays as it is.
                        if (statusText != null) {
                            String noTrackText = getString(R.string.no_track);
                            if (!statusText.equals(noTrackText)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Playing: updatePlayerControls reloads duration, position and title and
                        // starts the one-second progress polling.
                        updatePlayerControls();

                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused: the blink timer toggles the current-time label's visibility on
                        // each tick until startTitleBlink stops it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // recyclerView is set in onCreate; redrawing all rows lets each one pick up the
                // new playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev28802.app956785.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra uses the same units as the seek bar maximum, which
                    // updatePlayerControls sets from the service duration, and TimeFormatter turns
                    // it into the label text.
                    int position = intent.getIntExtra("com.ixlerel.dev28802.app956785.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev28802.app956785.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track string instead of a blank title.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    // A non-empty text that arrives while the service is stopped blanks the title,
                    // unless the title already reads no-track; for example a stopped stream's late
                    // title update leaves the label empty.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            String noTrackText = getString(R.string.no_track);
                            if (!statusText.equals(noTrackText)) {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.ixlerel.dev28802.app956785.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev28802.app956785.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the current title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Together these carry a pending ringtone request across dialogs, the system permission prompt
     * and the settings screen: the code picks the sound type (1 ringtone, 2 notification, 3 alarm)
     * and the index picks the playlist row. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Checks the storage write permission; when it is already granted the sound is set at once,
     * otherwise the request goes through an optional explanation dialog to the system prompt,
     * whose answer comes back in onRequestPermissionsResult with the same request code.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored first because the dialog listeners and onRequestPermissionsResult read these
        // fields, not the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation only after an earlier refusal, so the first
            // request goes straight to the prompt in the else branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons: OK asks the system using the
                                // stored code, and Cancel or any other button drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1602167269_c7b6709392.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or outside the dialog clears the pending
                                // request too, so a later permission result cannot act on a stale
                                // row.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The request code doubles as the sound-type selector that
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: the code maps to a RingtoneManager type, for example 2 gives
            // TYPE_NOTIFICATION; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the immediate call so a later permission or settings result does not
            // repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Receives the AudioService binding started in onStart or playTrackAt, syncs controls, hands
     * the playlist to the service and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceReference; the null checks on
            // audioService below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first so they reflect the service before the playlist
            // handoff below.
            updatePlayerControls();

            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Handoff rules: a service with no queue or an empty one gets this playlist without
            // resuming; a service already playing the same playlist keeps its queue; a service
            // playing some other non-empty queue is left untouched.
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue == null || queue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // Same playlist: this screen switches to the service's own instance, so
                    // current index and state come from the service, and the adapter is pointed at
                    // it as well.
                    if (playlist.isSame(queue)) {
                        playlist = queue;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                }

                // autoPlayTrack comes from the AutoPlayTrack intent extra and is cleared once
                // used, so a later rebind in onStart does not play it again; autoPlayPending
                // instead starts the first track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are updated after connecting because the mode getters may fall back
            // to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind twice while a connection is
     * still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Connection for AudioCacheService: on connect the service is given a current cache file name,
     * then this screen's own cache file name for mergeAndDeleteFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audioplayer_1602167269_c7b6709392_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The request tied to the cache service is dropped along with the binding.
            cacheRequest = null;
        }
    };

    /**
     * Null while no cache service is connected; the download and delete actions then start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private CacheRequest cacheRequest;
    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onCreate and used without null checks in several receivers and handlers, so they rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Looked up lazily by setTrackTitle; playTrackAt and onStop set it back to null, which also
     * lets updatePlayerControls overwrite the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * updatePlayerControls looks this up again on every call, and onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * The item whose details are being fetched for the info dialog; it is saved under
     * "GettingTrackInfo" so a recreated activity can continue the fetch when the progress dialog
     * is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audioplayer_1602167269_c7b6709392.CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors whatever setTrackTitle last showed; it is saved as "StatusText", restored in
     * onCreate and compared with the no-track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * These fields are the contents of the track info dialog: the fetch callbacks fill them,
     * onPrepareDialog copies them into the views, and they survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment a fetch result is shown until OK or cancel closes the dialog;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the description, captured in onSaveInstanceState and applied again
     * when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * When true, the first track is played once both playlist and service are available; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Row to play automatically, taken from the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the resource arrays describe a playlist that the manager must expand; it chooses
     * between the manager's load, expand and save path and building the list directly, and it is
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; when false the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * One Toast is reused so a quick series of mode changes replaces the message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Null until the menu is built, or when the refresh item was removed; showRefreshProgress then
     * only records the request.
     */
    private MenuItem refreshMenuItem;
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Read from the default display during onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1602167269_c7b6709392_activity_title);

        // The control bar is inflated into the stub; with NO_ID the inflated view keeps the id
        // from its own layout instead of taking a replacement id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport and mode button routes to onClick; a button missing from the layout is
        // simply not wired.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Assumed present in the layout; a missing recycler would throw on the next line.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // Resolved only once per instance.
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean restoringTrackInfo = false;

        // A restored dialog, or a restored fetch still in progress, marks restoringTrackInfo,
        // which later sets the playlist load age to 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = restoringTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key "LastBad7Html" matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track info fetch was running when the old instance was
            // saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title goes straight to the view so the control bar is not blank before
            // the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner request, the refresh-item flag and expandability are restored under the
            // keys written in onSaveInstanceState.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no row to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so only an explicit auto-play request below can start playback.
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this screen decides how to get its
        // playlist; otherwise it waits for the manager's broadcasts.
        boolean managerRunning = Audioplayer_1602167269_c7b6709392_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerRunning) {
            // The decision is made from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1602167269_c7b6709392_track_types,
                    R.array.Audioplayer_1602167269_c7b6709392_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours
                // The load uses a maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms, and 0
                // instead while a track info dialog is shown or being restored.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? MAX_AGE : 0;
                startLoadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built on the spot from the four resource arrays,
                // using the same id string that startPlaylistExpand gives its expander.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1602167269_c7b6709392/playlist_1";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audioplayer_1602167269_c7b6709392_track_files,
                        R.array.Audioplayer_1602167269_c7b6709392_track_titles,
                        R.array.Audioplayer_1602167269_c7b6709392_track_descriptions,
                        R.array.Audioplayer_1602167269_c7b6709392_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                // The list is shown immediately; no manager broadcast is involved on this path.
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // With the manager busy, a fresh start computes expandability here, while a recreated
            // activity already has it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1602167269_c7b6709392_track_types,
                        R.array.Audioplayer_1602167269_c7b6709392_track_files);
                needRefreshAction = playlistExpandable;
            }

            // During an expansion the spinner shows, or is recorded as pending until the menu
            // exists.
            if (Audioplayer_1602167269_c7b6709392_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is taken from the default display at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    /**
     * Builds the share text for an item: the title plus album, artist and year in brackets, joined
     * by commas and skipping empty parts, then the URI for URL items. For example title "Song",
     * artist "Band", year "1999" and no album gives "Song (Band, 1999)"; an item with no title
     * falls back to its URI, and a null item gives an empty result.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;

                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                // The bracket is added only when at least one of album, artist or year is
                // non-empty, so a bare title stays without "()".
                if (hasAlbum || hasArtist || hasYear) {
                    String newTitle = title + " (";

                    if (hasAlbum) {
                        newTitle = newTitle + albumText;
                        if (hasArtist) {
                            newTitle = newTitle + ", " + artistText;
                        }
                        if (hasYear) {
                            newTitle = newTitle + ", " + yearText;
                        }
                    } else if (hasArtist) {
                        newTitle = newTitle + artistText;
                        if (hasYear) {
                            newTitle = newTitle + ", " + yearText;
                        }
                    } else if (hasYear) {
                        newTitle = newTitle + yearText;
                    }

                    newTitle = newTitle + ")";

                    title = newTitle;
                }

                // URL items get the address after a space, so "Song" with URI u becomes "Song u".
                if (item.isUrl()) {
                    String newTitle = title;
                    if (newTitle.length() > 0) newTitle = newTitle + " ";
                    newTitle = newTitle + item.uri;
                    title = newTitle;
                }

                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Every result goes through the listening_to format string, including an empty one.
        return getString(R.string.listening_to, result);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means the toolbar produced no swatch colour, in which case the controls keep their
        // background; the accent colour is applied either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    // -1 takes the accent colour from the toolbar theme
    private void applyThemeColors(int accentColor) {
        // With -1 the accent becomes the primary text colour of a context themed with the toolbar
        // theme; when that theme attribute does not resolve, the previous accent is kept.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemedContext(this, toolbarThemeId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // tintColor starts equal to the accent and, when the toolbar theme resolves, becomes its
        // secondary text colour derived from the accent; it marks the inactive shuffle and repeat
        // states.
        this.tintColor = this.accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainThemedContext(this, toolbarThemeId), this.accentColor);
        }

        // Play, pause, previous, next and both time labels plus the title take the accent colour,
        // each skipped when its view is missing.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the tint colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides using the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    TrackInfoTask trackInfoTask;
    View trackInfoView;
    /**
     * Holds the html passed back by a StreamInfoTask error with code -1 or -3; declared volatile
     * so a write from a callback thread is seen by later reads, and saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * False for null and for any value equal to the stored html; onPrepareDialog uses it on the
     * stream URI to choose between a network lookup and an empty result.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from stream lookup callbacks, so the dialog work is posted through handler: the
     * progress dialog goes away, the dialog fields are filled and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        // Cleared first so a saved instance state no longer restarts this finished fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // handler is created with the activity, so the posted work runs on that thread's
            // looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DB_GET_TRACK_INFO);

                    // The check is by identity against PlaylistResult.empty(), the value passed
                    // when the stream URI equals the stored html.
                    if (result != null && result != PlaylistResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // The server text is five lines joined by the platform line separator:
                        // online or offline (any non-zero serverStatus counts as online), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(result.serverStatus != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year, so those dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DB_TRACK_INFO_ID);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog: 2 is the info dialog and 3 the progress
     * dialog shown while details are fetched.
     */
    private static final int DB_TRACK_INFO_ID = 2;
    private static final int DB_GET_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            // The indeterminate progress dialog; cancelling it stops the fetch and removes the
            // dialog so the next showDialog builds and prepares a fresh one.
            case DB_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel listener acts only while a task is running; with no task it leaves
                // the dialog and pending item as they are.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DB_GET_TRACK_INFO);
                                }
                            }
                        });
                result = progressDialog;
                break;
            case DB_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not fill the dialog with old details.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs every time a managed dialog is shown, including after recreation, which is why the
        // fetch starts here and a restored pendingTrackInfoItem picks up where it stopped.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DB_GET_TRACK_INFO:
                // Set by onContextItemSelected or restored from the bundle; null ends in the error
                // toast at the bottom.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get server statistics from StreamInfoTask rather than tags from
                    // the file.
                    if (item.type.isLiveStream()) {
                        // When the URI equals the stored html the lookup is skipped and the empty
                        // result shows just title and description.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                    new StreamInfoTask.PlaylistListener() {
                                        @Override
                                        public void onResult(PlaylistResult playlistResult) {
                                            showTrackInfo(item, playlistResult);
                                        }

                                        @Override
                                        public void onError(String html, int first) {
                                            // Only these error codes keep the returned html.
                                            switch (first) {
                                                case -3:
                                                case -1:
                                                    lastBadHtml = html;
                                                    break;
                                            }
                                        }
                                    });
                            // Kept in trackInfoTask so cancelling the progress dialog or onDestroy
                            // can stop it.
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // The info dialog still opens, with the track title and description
                            // only.
                            showTrackInfo(item, PlaylistResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        // Shared by the asset path; results are posted through handler so the
                        // dialogs are handled on the activity's thread.
                        TrackInfoTask.Listener infoListener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(final String title, final String album,
                                                            final String artist, final String year) {
                                        // Cleared before posting so the finished fetch is not
                                        // saved and restarted on recreation.
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DB_GET_TRACK_INFO);

                                                    // An empty or missing tag title falls back to the
                                                    // playlist title.
                                                    trackInfoTitle = title != null && title.length() > 0
                                                            ? title : item.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;

                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;

                                                    showDialog(DB_TRACK_INFO_ID);
                                                }
                                            });
                                        }
                                    }
                                };

                        // Bundled assets are opened as a file descriptor and handed to
                        // AssetInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                // A non-empty folder is put in front of the URI, so folder "music"
                                // and URI "a.mp3" open "music/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(filePath);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened the info dialog still shows,
                                // with title and description and no tag fields.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DB_GET_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(DB_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read by FileInfoTask from the URI; its callback
                            // removes the progress dialog and opens the info dialog directly,
                            // without going through handler.
                            FileInfoTask task = new FileInfoTask(new InfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    // The progress dialog is removed before the info dialog is
                                    // shown.
                                    removeDialog(DB_GET_TRACK_INFO);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    trackInfoTitle = item.title;
                                    // A null result leaves artist, album and year empty, so those
                                    // sections are hidden.
                                    if (trackInfo != null) {
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                    } else {
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DB_TRACK_INFO_ID);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is closed and a toast says the
                    // details are unavailable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DB_GET_TRACK_INFO);
                                // The progress dialog is closed first so it does not stay open.
                                Toast.makeText(Audioplayer_1602167269_c7b6709392.this,
                                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case DB_TRACK_INFO_ID:
                // Filled only while the flag is set and the view exists; each section's heading,
                // divider and text are shown or hidden together.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string instead.
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, server and description sections follow the same rule:
                    // null or empty hides all three views, and any text shows them with that text.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out; it
                            // is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created with the activity, so its posts run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible; titleBlinkVisible
     * holds the state for the next tick, and startTitleBlink stops the timer and leaves the label
     * visible.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /**
     * Polls the service position once a second while it plays: each run reschedules itself through
     * seekBar.postDelayed, and the chain ends when playback stops, the service is gone or the seek
     * bar is null.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int progress = audioService.getCurrentPosition();
                            // A position of -1 sets the bar to -1 and the label to "0:00".
                            if (progress != -1) {
                                seekBar.setProgress(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            } else {
                                seekBar.setProgress(progress);
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                // Rescheduled only while playing, so the chain ends on pause or
                                // stop.
                                seekBar.postDelayed(progressRunnable, 1000L);
                            }
                        }
                    }
                }
            };

    private boolean titleBlinkVisible = false;

    /**
     * Syncs the seek bar, time labels, title and buttons with the service when this playlist is
     * its queue; otherwise resets everything to the no-track state.
     */
    private void updatePlayerControls() {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view has not been looked up, no text
                    // has been shown or the text is the no-track string, so an error message stays
                    // until the view is looked up again.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position yet and shows "0:00"; the duration
                    // below follows the same rule.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The duration also became the seek bar maximum above, so the position
                    // broadcasts and the bar share one scale.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only drags by the user seek,
                // and only while the playlist is the service queue.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                // Progress set from code, such as by progressRunnable, must not
                                // send a seek back to the service.
                                if (!fromUser) return;

                                if (audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });

                // Returns here so the inactive reset below is skipped.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Inactive or unbound: the bar is disabled and zeroed, times show "0:00" and the title
            // shows the no-track string.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and this playlist is the service queue;
        // otherwise the play button shows.
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the current playlist in the recycler, reusing the adapter when there is one, restores
     * the saved scroll position and then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1602167269_c7b6709392));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first row saved by saveScrollPosition.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another queue, so
            // running playback is not cut off; for example a service paused on this same playlist
            // plays nothing, yet the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isCurrentQueue = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentQueue)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started.
                autoPlayTrack = -1;
            } else {
                // Returns before the final line, so autoPlayPending stays as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentQueue = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentQueue)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts the given row: moves the playlist index, gives the service the queue without resume,
     * sends a play intent with TRACK_INDEX and binds if the service is not bound yet.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            // The index moves even when no item is found below.
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, no item or no service, nothing is
        // sent.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, trackIndex);
            startService(intent);

            // Cleared so updatePlayerControls reloads the view and takes the service's now-playing
            // text as title.
            trackTitleView = null;

            // Binds with the same intent; the connection callback then refreshes the controls,
            // which is why this returns early.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    // Takes over the current track and state of the service's queue when it shows the same playlist
    private void mergeIntoPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; otherwise the service ends up with
        // newPlaylist as its queue unless the early return below is taken.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkLoaded();
                // Compares with the playlist field, which both callers have already set to
                // newPlaylist; when the service queue does not match it and is not the same list
                // either, nothing is handed over.
                if (!current.matches(playlist)) {
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    // The queue's own index is trusted when its item equals the service's current
                    // item; otherwise the service's current item is searched in the new list,
                    // first as an item and then by URI. For example an item at index 4 that moved
                    // to index 2 gives 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a queue.
                newPlaylist.playerState = audioService.getState();
            }
            // The resume position resets so the service does not resume from an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Private preferences file that keeps PLAYLIST_MODE and REPEAT_MODE for this screen.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.ixlerel.dev28802.app956785.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences come first; loadShuffleMode returns SEQUENTIAL when nothing is stored, so the
     * playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored name and converts it back to the enum.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String name = preferences
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that no longer matches a constant makes valueOf throw
            // IllegalArgumentException.
            result = Playlist.ShuffleMode.valueOf(name);
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        return result;
    }

    /**
     * SHUFFLE keeps the current icon and uses the accent colour; SEQUENTIAL and any other mode set
     * the shuffle icon in the tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor;
            switch (mode) {
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = tintColor;
                }
                break;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent
     * colour; OFF shows the repeat icon in the tint colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int repeatColor;
            switch (mode) {
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = accentColor;
                }
                break;
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = accentColor;
                }
                break;
                case OFF:
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatColor = tintColor;
                }
                break;
            }
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        // Playback starts right away; the analytics name lookups after it have no other effect.
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int sender = view.getId();
        // Play gives the service this playlist and the current row, or row 0 without a playlist,
        // and starts it with player type 0.
        if (sender == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (sender == R.id.pause) {
            if (audioService != null) {
                // Pause and stop only send intents; the state broadcasts that follow update the
                // controls.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (sender == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (sender == R.id.prev) {
            // When the service plays this playlist the service moves; otherwise only the local
            // index moves and the rows redraw, with nothing played.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (sender == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (sender == R.id.indicator_shuffle) {
            // The shuffle button switches between the two modes and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (sender == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
        }
    }

    /**
     * Each entry uses its action as group id and the row position as item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        // An invalid position returns above; a valid one without an item gets the generic header
        // and no track info entry.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices reporting a phone type.
        if (ringtoneMenuEnabled && isTelephonyAvailable()) {
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE_AUDIO, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True when no TelephonyManager is returned; otherwise true unless the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position from onCreateRowContextMenu; -1 marks items not built
        // there and goes to the base class.
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only stores the item and shows the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DB_GET_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        Intent intent;
        AudioItem audioItem;
        switch (groupId) {
            // Setting a sound checks the system write-settings permission first (needed from API
            // 23) and then the storage permission, carrying codes 1, 2 or 3 for ringtone,
            // notification or alarm.
            case GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // With write-settings already allowed the flow goes straight to the storage
                    // check; otherwise the settings screen comes first and onActivityResult
                    // continues.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case GROUP_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the row's now-playing text as plain text through ACTION_SEND.
            case GROUP_SHARE_AUDIO:
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareMessage = buildNowPlayingText(audioItem);
                            // An empty text falls back to the listening_to string with the app
                            // name.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only downloadable, non-live items: a play intent is wrapped in a PendingIntent and
            // handed to the cache download with auto-play on, so the track starts once the file is
            // ready.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps it from matching an earlier
                        // one that differs only in extras.
                        int requestCode = RequestCodes.next();
                        Playlist queue = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.ixlerel.dev28802.app956785.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra(TRACK_INDEX, trackIndex);
                        intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_ID", queue.id);
                        }
                        intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1602167269_c7b6709392_PlaylistManager.getNamespace());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlerel.dev28802.app956785.extra.TITLE", title);
                        }

                        // Also carries a PendingIntent that reloads the playlist file, under its
                        // own request code.
                        Intent loadIntent = Audioplayer_1602167269_c7b6709392_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);

                        intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        // A null PendingIntent skips the download and shows the unable-to-start
                        // toast.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode,
                                        intent, 0);

                        if (pendingIntent != null) {
                            // A connected cache service takes the call directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent holding the same
                            // data.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play, through the connected service or a DOWNLOAD
            // intent.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; otherwise nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_PLAY_TRACK:
            case GROUP_CONTINUE_TRACK:
                playTrackAt(trackIndex);
                trackEvent = true;
                break;
            // Pause and stop act only when this row is the current track of the service queue, and
            // the resume position resets first.
            case GROUP_PAUSE:
                if (audioService != null &&
                        playlist != null &&
                        (playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null &&
                        playlist != null &&
                        (playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex))) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track the service seeks to 0 and the cached progress resets; for any
            // other row only the cached progress resets, which needs the cache service. The rows
            // redraw only when something changed.
            case GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the row's cached file, directly or through a DELETE intent when no cache
            // service is connected.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Menu group ids for the row context menu; onContextItemSelected switches on them.
     */
    final static int GROUP_SET_RINGTONE = 1;
    final static int GROUP_SET_NOTIFICATION_SOUND = 2;
    final static int GROUP_SET_ALARM_SOUND = 3;
    final static int GROUP_SHARE_AUDIO = 4;
    final static int GROUP_TRACK_INFO = 6;
    final static int GROUP_DOWNLOAD_AND_PLAY = 11;
    final static int GROUP_DOWNLOAD = 12;
    final static int GROUP_CANCEL_DOWNLOAD = 13;
    final static int GROUP_PLAY_TRACK = 14;
    final static int GROUP_CONTINUE_TRACK = 15;
    final static int GROUP_PAUSE = 16;
    final static int GROUP_STOP = 17;
    final static int GROUP_RESET_PROGRESS = 18;
    final static int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the write-settings screen, separate from the ringtone codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Below API 23 no runtime write-settings grant exists, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, explains it in a dialog, and on OK opens the system screen for
     * this package's write-settings permission; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // A package URI makes the settings screen open for this app directly.
                            intent.setData(Uri.parse("package:com.ixlerel.dev28802.app956785"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read through canWriteSettings rather than resultCode; with it, the stored
        // request continues to the storage permission check, and without it the request is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the sound for the stored row when the first result is granted; any
        // other code goes to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the answer, so each permission answer is used at most once.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, stores it and
     * shows the message when one is given; menu calls pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences ss = getPreferences2();
        if (ss != null) {
            SharedPreferences.Editor se = ss.edit();
            if (se != null) {
                String modeName = mode.name();
                se.putString("REPEAT_MODE", modeName);
                // commit writes synchronously, so the next getRepeatMode read already sees the new
                // value.
                se.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies shuffle to the local playlist and the service queue, updates the icon and stores the
     * mode; the optional message works as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean currentPlaylistIsNotCreated =
                        playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                if (currentPlaylistIsNotCreated) {
                    currentPlaylist.shuffle();
                }
            }
        }
        // The service queue is reshuffled only when its order differs from the local playlist;
        // when it is the same instance it was already shuffled above and is not shuffled again.
        updateShuffleIndicator(mode);

        SharedPreferences ss = getPreferences2();
        if (ss != null) {
            SharedPreferences.Editor se = ss.edit();
            if (se != null) {
                String modeName = mode.name();
                se.putString("PLAYLIST_MODE", modeName);
                se.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stops blinkTimer and leaves the time label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void startTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reuses one Toast so the new text replaces the old; null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle; both flags are cleared in onStop so the next onStart binds
        // again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev28802.app956785.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app956785.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app956785.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app956785.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app956785.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev28802.app956785.broadcast.ERROR");
            // The ringtone and playlist filters below are built the same way, each guarded by its
            // own null field.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev28802.app956785.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    /**
     * Checks storage, playlist, row and track type, then starts SetRingtoneService with the item,
     * the playlist folder and the RingtoneManager type; each failed check shows its own toast
     * instead.
     */
    private void setRingtoneFor(int trackIndex, int type) {
        final boolean isRingtoneType = type == RingtoneManager.TYPE_RINGTONE;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams cannot be used as sounds; the toast names the requested type.
                    if (item.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && isRingtoneType) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service is known and its queue is the same playlist as this screen's; many
     * handlers gate on it so another playlist's playback is left alone.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * One listener serves both buttons and switches on which; cancelling by back or outside goes
     * to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int type) {
        int result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
            {
                result = R.string.alarm_sound;
            }
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = R.string.notification_sound;
            }
                break;
            case RingtoneManager.TYPE_RINGTONE:
            {
                result = R.string.ringtone;
            }
                break;
            default:
            {
                // Only the alarm, notification and ringtone types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(result);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audioplayer_1602167269_c7b6709392_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Any running cache sync stops with the screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again. A bind still waiting for its
        // connection is undone too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner closes; a running expansion shows it again when its broadcast arrives or on
        // restart.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callbacks do not show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Cleared so nothing holds the service after destruction.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first visible row and the playlist state are stored each time the screen leaves the
        // foreground.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the base class returns its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running fetch is saved so onPrepareDialog can restart it after recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Written even when null, under the same "LastBad7Html" key that onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is taken only while it is shown and its scroll view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request is saved under "StartProgressWhenActionReady", the key onCreate
        // reads back.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart, and the ad state resets with them.
        if (playlistExpandable) {
            AdManager.resetAdState();

            PlaylistStatus status = Audioplayer_1602167269_c7b6709392_PlaylistManager.readStatus(this);
            // An EXPANDED status runs a new expansion; SAVED loads the file with the 86,400,000 ms
            // (24-hour) maximum age; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long MAX_AGE = 24 * 60 * 60 * 1000;
                startLoadPlaylist(MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share and refresh come from the inflated menu and are then kept or removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is always shown as an action with the share icon.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload receives the inflater and menu together with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode, then does the same for
        // repeat.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatMenuId = R.id.repeat_mode_off;
                // OFF and any unlisted mode check the repeat-off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(repeatMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success decides whether the base class also handles the item.
        int menuId = item.getItemId();
        boolean success = false;

        switch (menuId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audioplayer_1602167269_c7b6709392.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave success false, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                {
                    // The text prefers the service's now-playing title plus the URI for URL items;
                    // without a track it uses the playlist's current item; with neither it names
                    // the app.
                    String shareMessage = "";

                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                shareMessage = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isUrl()) {
                                if (shareMessage.length() > 0) {
                                    shareMessage = shareMessage + " ";
                                }
                                shareMessage = shareMessage + audioItem.uri;
                            }
                        }
                    } else if (playlist != null) {
                        // An index of -1 means no current item, so the app-name fallback applies.
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareMessage = buildNowPlayingText(audioItem);
                        }
                    }

                    // An empty message falls back to the listening_to string with the app name.
                    if (shareMessage.length() == 0) {
                        shareMessage = getString(R.string.listening_to,
                                AppInfo.getAppName(Audioplayer_1602167269_c7b6709392.this, themeId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    startActivity(shareIntent);
                }
                success = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh so it can be restored when the
                // expanded list arrives.
                saveScrollPosition();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            default:
                break;
        }

        // Entries handled here return true; everything else goes to the base class.
        return success || super.onOptionsItemSelected(item);
    }

    private void showRefreshProgress() {
        // With a refresh item the action view expands and the request is settled; otherwise the
        // request waits for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Collapses the item if present and always drops any waiting request.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void startPlaylistExpand() {
        // Asks the playlist manager to expand the playlist from the resource arrays and save the
        // result to the JSON file.
        Intent intent = new Intent("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1602167269_c7b6709392_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1602167269_c7b6709392/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The manager receives a playlist built from an expander with only id, source, modes and
        // owner set; the resource array ids travel in the intent.
        Audioplayer_1602167269_c7b6709392_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1602167269_c7b6709392_track_files);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1602167269_c7b6709392_track_titles);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1602167269_c7b6709392_track_descriptions);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1602167269_c7b6709392_track_types);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * File shared by load, save, expansion and the reload intent sent with downloads.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1602167269_c7b6709392_playlist.json";

    private void startLoadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; files older than maxAge
        // are its concern.
        Intent intent = new Intent("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1602167269_c7b6709392_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_c7b6709392.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1602167269_c7b6709392_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is handed over through the manager's static slot before the SAVE action
        // starts.
        Audioplayer_1602167269_c7b6709392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String value) {
        // statusText is updated even when the view is missing, so the saved title stays right.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private void saveScrollPosition() {
        if (listLayoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int firstVisibleItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            // getPreferences is this activity's own file, separate from the modes file of
            // getPreferences2; player state and current track are stored only with a playlist.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Only the first visible row is read back; a missing value scrolls to row 0.
            int firstVisibleItem = sharedPreferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name; otherwise asks the cache
        // service for the path and checks the file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Intent extra key for the row to play.
     */
    final static String TRACK_INDEX = "com.ixlerel.dev28802.app956785.extra.TRACK_INDEX";

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * doInBackground reads the activity's playlist and services through this reference, so it
         * must be set before execute.
         */
        Audioplayer_1602167269_c7b6709392 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true when any cache entry was changed, which makes onPostExecute redraw the
            // rows.
            boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    // The current item is compared only when the service plays this playlist;
                    // otherwise it compares against AudioItem.empty().
                    boolean isCurrentQueue = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentQueue ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    // Each loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentItem = item.isSame(currentItem);

                            // A cached flag whose file is gone or whose cache is disabled is
                            // cleared; a DOWNLOADED entry gets the flag when its file exists and
                            // caching is on, and is reset to NONE otherwise.
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With downloads enabled, QUEUED items are queued again if
                                // downloadable and not live; entries marked PLAYING or STREAMING
                                // that are not the current track become STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentQueue || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uriString,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentQueue && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, so the status is left and result
                                    // stays unchanged for this item.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uriString, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked, since no player state
                    // is known.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;

                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Entries already consistent are skipped, so result stays
                                        // false for them.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uriString, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED need no
                                    // change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uriString,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows redraw only after an uncancelled run that changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
