/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar, and elapsed and total times. Playback lives in AudioService, which
 * the activity binds in onStart and unbinds in onStop. Its playlist is reconciled with the
 * activity's own playlist on connect, and again whenever the playlist manager service reports a
 * loaded or expanded list through local broadcasts. The controls follow the service through
 * AudioServiceReceiver and a once-a-second progress poll started from updatePlaybackUi. Row
 * context menus lead to track info dialogs filled by background loader tasks, to ringtone setting
 * behind write-settings and storage permission steps, to sharing, and to cache downloads through
 * AudioCacheService.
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
import android.support.v4.content.ContextCompat;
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

/**
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's row click
 * and row context menu listener, so row events arrive in onItemClick and onCreateRowContextMenu.
 * Shared state lives in fields that are touched from lifecycle methods, service and broadcast
 * callbacks, loader listeners and the background pass of CacheSyncTask.
 */
public class Audioplayer_1602167269_21e9f2a9fa extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Background colour of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that colour is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track placeholder to decide
     * whether newer text may replace it, and it is saved and restored as StatusText so the title
     * survives recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. Methods
     * null-check it because clicks and broadcasts can arrive before the connection is up.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. Null
     * means not registered, which lets onStart register a fresh receiver on the next start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * send DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. Receivers are registered with it rather than with the context, so they
     * hear only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop, so a pass over the playlist does not
     * outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills its views, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is reset to 0 for fresh content and restored by
     * a posted scrollTo in onPrepareDialog once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings carry the content of the track info dialog from loading to display.
     * They are written before showDialog(2), read by onPrepareDialog, and saved and restored under
     * TrackInfo keys so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value is saved as
     * a parcelable. On restore it marks track info as pending, which makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info loader, or null. It is cancelled by the progress dialog's cancel listener and
     * by onDestroy, and the loaders clear it when they report back.
     */
    TrackInfoTask trackInfoLoaderTask;
    /**
     * Uri of the last live stream whose info came back empty. hasNewHtml compares against it so
     * that stream is not queried again, and it is saved across recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads or builds the playlist, whether onStop saves it and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available.
     * onServiceConnected and refreshList clear it after acting, and onCreate starts it at false.
     */
    private boolean startPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Found in onCreate. refreshList, playTrack, updatePlaybackUi and the receivers call
     * getAdapter on it without a null check, so it must be set before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu. It is null when the menu is not built yet or when
     * the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed. onCreateOptionsMenu
     * replays the request once refreshMenuItem is known, and the flag is also kept in instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The OK and cancel listeners of
     * that dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. On connect it can be replaced by the service's instance when both
     * are the same list, and after a load or expand broadcast by the manager's last playlist.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    /**
     * These views are looked up lazily on first use. onStop sets titleView and seekBar back to
     * null, and playTrack does the same for titleView; the next lookup then starts fresh, and for
     * titleView this also triggers a title rewrite in updatePlaybackUi.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id used for the app name; -1 means it is not resolved yet, and onCreate fills it
     * from AppInfo.getThemeId. Share text falls back to the app name built from it.
     */
    int appNameRes = -1;
    /**
     * Ringtone flow state kept across permission prompts and the write-settings screen.
     * pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm. pendingRingtoneType,
     * despite its name, holds the playlist position that is passed to setRingtoneFromItem. Both
     * are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the main controls and texts. applyThemeColors replaces this starting value in
     * onCreate when the toolbar theme resolves, and again when a toolbar swatch colour arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive mode indicators. It is derived from primaryColor as a secondary text
     * colour when the toolbar theme resolves, and otherwise equals primaryColor.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bind already sent, so
     * onStart does not bind twice while the connection is pending. onStop unbinds when either flag
     * is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected, so a menu item cannot act once its flag is false.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Keeps the share action pinned in the app bar; when it is false, onCreateOptionsMenu removes
     * the share item.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the elapsed-time blink, flipped by titleBlinker on each tick.
     */
    private boolean timeVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread. Loader listeners post their dialog changes through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected and refreshList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, and serviceReference.get() yields the
            // service object. The null checks below guard the case where it yields null.
            Audioplayer_1602167269_21e9f2a9fa.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audioplayer_1602167269_21e9f2a9fa.this.serviceBound = true;
            // The UI is refreshed first from whatever the service holds now; the playlist
            // reconciliation below may then change what it shows.
            Audioplayer_1602167269_21e9f2a9fa.this.updatePlaybackUi();
            // When the service is paused on this playlist, the blinking elapsed time that signals
            // pause starts again.
            if (Audioplayer_1602167269_21e9f2a9fa.this.audioService != null && Audioplayer_1602167269_21e9f2a9fa.this.isCurrentPlaylistPlaying()
                    && Audioplayer_1602167269_21e9f2a9fa.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audioplayer_1602167269_21e9f2a9fa.this.startTimeBlink();
            }
            // Reconciles the playlists. If the service holds a non-empty list that isSame as this
            // one, the service's instance is adopted so its current index and state show in the
            // list. If the service holds nothing, this list is pushed to it. A different non-empty
            // service list is left alone.
            if (Audioplayer_1602167269_21e9f2a9fa.this.playlist != null && Audioplayer_1602167269_21e9f2a9fa.this.audioService != null) {
                Playlist playlist = Audioplayer_1602167269_21e9f2a9fa.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audioplayer_1602167269_21e9f2a9fa.this.playlist.isSame(playlist)) {
                        Audioplayer_1602167269_21e9f2a9fa.this.playlist = playlist;
                        // Resume state is reset together with adopting the service's list.
                        Audioplayer_1602167269_21e9f2a9fa.this.audioService.resumePosition = 0;
                        Audioplayer_1602167269_21e9f2a9fa.this.audioService.setResumePlayback(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audioplayer_1602167269_21e9f2a9fa.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audioplayer_1602167269_21e9f2a9fa.this.audioService.setPlaylist(Audioplayer_1602167269_21e9f2a9fa.this.playlist);
                    Audioplayer_1602167269_21e9f2a9fa.this.audioService.resumePosition = 0;
                    Audioplayer_1602167269_21e9f2a9fa.this.audioService.setResumePlayback(false);
                }
                // An explicit auto-play track wins over a pending start at track 0, and both are
                // cleared so playback starts once. Example: AutoPlayTrack 4 plays track 4 and sets
                // autoPlayTrack back to -1.
                if (Audioplayer_1602167269_21e9f2a9fa.this.autoPlayTrack >= 0) {
                    Audioplayer_1602167269_21e9f2a9fa.this.playTrack(Audioplayer_1602167269_21e9f2a9fa.this.autoPlayTrack);
                    Audioplayer_1602167269_21e9f2a9fa.this.autoPlayTrack = -1;
                    Audioplayer_1602167269_21e9f2a9fa.this.startPending = false;
                } else if (Audioplayer_1602167269_21e9f2a9fa.this.startPending) {
                    Audioplayer_1602167269_21e9f2a9fa.this.playTrack(0);
                    Audioplayer_1602167269_21e9f2a9fa.this.startPending = false;
                }
            }
            // The icons refresh here because getShuffleMode and getRepeatMode can fall back to the
            // service's modes.
            Audioplayer_1602167269_21e9f2a9fa.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared, so the next playTrack call binds again.
            Audioplayer_1602167269_21e9f2a9fa.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Uses the same binder pattern as playerConnection, here for the cache service.
            Audioplayer_1602167269_21e9f2a9fa.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audioplayer_1602167269_21e9f2a9fa.this.cacheServiceBound = true;
            // The shared file name is set before mergeAndDeleteFile is called with this activity's
            // own cache file name.
            Audioplayer_1602167269_21e9f2a9fa.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audioplayer_1602167269_21e9f2a9fa.this.audioCacheService.mergeAndDeleteFile("Audioplayer_1602167269_21e9f2a9fa_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audioplayer_1602167269_21e9f2a9fa.this.cacheServiceBound = false;
            // Any request made over the old connection is dropped together with it.
            Audioplayer_1602167269_21e9f2a9fa.this.cacheRequest = null;
        }
    };
    // Toggles the elapsed-time view on every tick.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeVisible is applied and then flipped, so the view is VISIBLE on one tick and
            // INVISIBLE on the next. INVISIBLE keeps its layout space, so nothing shifts.
            if (Audioplayer_1602167269_21e9f2a9fa.this.currentTimeView != null) {
                if (Audioplayer_1602167269_21e9f2a9fa.this.timeVisible) {
                    Audioplayer_1602167269_21e9f2a9fa.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audioplayer_1602167269_21e9f2a9fa.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audioplayer_1602167269_21e9f2a9fa.this.timeVisible = !Audioplayer_1602167269_21e9f2a9fa.this.timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second through seekBar.postDelayed. It reposts itself only while
     * the service reports playing, so the loop stops on its own after a pause or stop, and
     * updatePlaybackUi starts it again. A position of -1 means the service has none, and the text
     * then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1602167269_21e9f2a9fa.this.audioService != null && Audioplayer_1602167269_21e9f2a9fa.this.seekBar != null) {
                int position = Audioplayer_1602167269_21e9f2a9fa.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audioplayer_1602167269_21e9f2a9fa.this.seekBar.setProgress(position);
                    Audioplayer_1602167269_21e9f2a9fa.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audioplayer_1602167269_21e9f2a9fa.this.seekBar.setProgress(position);
                    Audioplayer_1602167269_21e9f2a9fa.this.setCurrentTimeText("0:00");
                }
                if (Audioplayer_1602167269_21e9f2a9fa.this.audioService.isPlaying()) {
                    Audioplayer_1602167269_21e9f2a9fa.this.seekBar.postDelayed(Audioplayer_1602167269_21e9f2a9fa.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, plus any of artist, album and year in parentheses,
     * joined with a comma and a space. Example: title Song, artist A and year 1999 with no album
     * give Song (A, 1999), and the year alone gives Song (1999). URL items add a space and the
     * uri. Without a title the uri is used, and with neither the text is empty before it is
     * wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String newTitle = title + " (";
                    if (hasArtist) {
                        newTitle = newTitle + artist;
                        if (hasAlbum) {
                            newTitle = newTitle + ", " + album;
                        }
                        if (hasYear) {
                            newTitle = newTitle + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            newTitle = newTitle + year;
                        }
                    } else {
                        newTitle = newTitle + album;
                        if (hasYear) {
                            newTitle = newTitle + ", " + year;
                        }
                    }
                    title = newTitle + ")";
                }
                // Example: a URL item titled Radio with no tags gives Radio, then a space, then
                // its uri.
                text = audioItem.isUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow, run once write-settings access is settled. Both values are
     * stored first so the permission callbacks can finish the job. Without storage permission, it
     * either shows a rationale dialog or asks directly, and the outcome arrives in
     * onRequestPermissionsResult. With permission already granted, it sets the sound at once and
     * clears the pending state.
     */
    private void requestRingtonePermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request code doubles as the permission request code,
                                // which is how onRequestPermissionsResult knows the sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1602167269_21e9f2a9fa.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audioplayer_1602167269_21e9f2a9fa.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining clears the pending state, so a later onActivityResult
                                // cannot resume a stale request.
                                Audioplayer_1602167269_21e9f2a9fa.this.pendingRequestCode = -1;
                                Audioplayer_1602167269_21e9f2a9fa.this.pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audioplayer_1602167269_21e9f2a9fa.this.pendingRequestCode = -1;
                        Audioplayer_1602167269_21e9f2a9fa.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly, with the type code
            // as its request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            return;
        }
        // Permission is already granted, so the request code maps straight to a type. Code 3
        // becomes TYPE_ALARM, which getRingtoneTypeName calls the alarm sound.
        switch (pendingRequestCode) {
            case 1: {
                this.setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // Reached after the immediate set or for an unknown code; in both cases nothing stays
        // pending.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * maxAge is the maximum age in milliseconds passed to the manager's LOAD request. The outcome
     * arrives in PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        // The playlist file name matches the one used by savePlaylist and expandPlaylist, so a
        // load reads the file they write.
        final Intent intent = new Intent("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.action.LOAD", null, this, Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", "Audioplayer_1602167269_21e9f2a9fa_playlist.json");
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void showTrackInfo(final AudioItem audioItem, final PlaylistResult audioInfoContent) {
        // Loader state is cleared before posting, so a late cancel of the progress dialog finds no
        // task to cancel.
        this.trackInfoLoaderTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            // Dialog calls run on the handler's thread because the result can arrive from a loader
            // listener. Progress dialog 3 is removed before info dialog 2 is shown.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1602167269_21e9f2a9fa.this.removeDialog(3);
                    Audioplayer_1602167269_21e9f2a9fa.this.fillTrackInfo(audioItem, audioInfoContent);
                    Audioplayer_1602167269_21e9f2a9fa.this.trackInfoScrollY = 0;
                    Audioplayer_1602167269_21e9f2a9fa.this.showingTrackInfo = true;
                    Audioplayer_1602167269_21e9f2a9fa.this.showDialog(2);
                    Audioplayer_1602167269_21e9f2a9fa.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both null and PlaylistResult.empty(), compared by reference, mean there is no stream info.
     * Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
     * With a song title, the title reads item title, two line separators, then the song title.
     */
    private void fillTrackInfo(final AudioItem audioItem, final PlaylistResult audioInfoContent) {
        String shoutcast;
        if (audioInfoContent != null && audioInfoContent != PlaylistResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = audioInfoContent.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + audioInfoContent.getSongTitle() : audioItem.title;
            // Builds five lines of stream statistics: online or offline by whether serverStatus is
            // non-zero, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate. onPrepareDialog shows this block only when it is non-empty.
            shoutcast = this.getString(audioInfoContent.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, audioInfoContent.currentListeners, audioInfoContent.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, audioInfoContent.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, audioInfoContent.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, audioInfoContent.bitrate);
        } else {
            // With no stream info, the dialog gets the plain item title and no statistics block.
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description always comes from the item, whether or not stream info arrived.
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Shows the active mode by tint. SEQUENTIAL resets the shuffle drawable and uses the dim
     * indicatorColor; SHUFFLE keeps the drawable and uses primaryColor. Any other value takes the
     * dim look and returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * persists the choice and optionally shows a toast. Switching to SHUFFLE reorders the lists.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service list is shuffled unless it already has the same order as the freshly
            // shuffled local list. That covers the case where both are the same instance after
            // onServiceConnected adopted it. With no local list, the service list is shuffled
            // regardless.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE and read back with valueOf by
                // getSavedShuffleMode, so renaming an enum constant makes older stored values
                // unreadable. commit writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the dim indicator colour. ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in primaryColor. For these three modes, the final
     * setColorFilter sets the tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then updates the icon, persists
     * REPEAT_MODE and shows a toast only for a non-empty message. The options menu passes null, so
     * it changes the mode without a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissal by
     * back or by an outside touch goes to the cancel listener instead, so callers clear pending
     * state in both.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause shows only when the caller says playing and
     * this playlist is the service's; the other is GONE.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Example: isPlaying true while the service plays another screen's playlist gives playing
        // false, so the play button is shown.
        final boolean playing = isPlaying && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * checks the file at the path that the cache service builds for the name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of the ringtone flow, used when canWriteSettings is false. The pending values are
     * stored and a rationale is shown. A positive answer opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev28802.app956785"));
                        Audioplayer_1602167269_21e9f2a9fa.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audioplayer_1602167269_21e9f2a9fa.this.pendingRequestCode = -1;
                        Audioplayer_1602167269_21e9f2a9fa.this.pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audioplayer_1602167269_21e9f2a9fa.this.pendingRequestCode = -1;
                Audioplayer_1602167269_21e9f2a9fa.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping what is playing. If the service's
     * list does not match the local one and is not the same list as the new one, the method
     * returns without touching the service. If it is the same list, the current index is carried
     * over and the player state copied before the new list replaces the service's.
     */
    private void syncWithAudioService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the item is searched for in the new list, first as an
                    // item and then by uri. Example: service index 3 with the current item found
                    // at 5 in the new list sets the new list's index to 5; if it is not found, the
                    // index is -1 and nothing changes.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service holds no list; resumePosition is reset to 0 along with
            // the hand-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast instance is reused and only its text replaced; null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the control colours and tints the controls. With -1, the primary colour comes from
     * the toolbar theme's primary text colour; if that theme does not resolve, primaryColor keeps
     * its value. Main buttons, title and times take primaryColor, while shuffle and repeat take
     * indicatorColor, which their icon updates later adjust per mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // Starts equal to primaryColor so it still has a value when the toolbar theme does not
        // resolve.
        this.indicatorColor = this.primaryColor;
        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemedContext(this, themeRes), this.primaryColor);
        }
        final ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        final ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * position is a playlist position and ringtoneType a RingtoneManager type. The checks run in
     * order: external storage mounted, playlist present, item at position, not a live stream, and
     * for TYPE_RINGTONE a phone radio. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices where hasTelephony is false cannot take a ringtone, but notification
                    // and alarm sounds still go ahead.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    // AudioItem travels as a Parcelable extra, the same way onSaveInstanceState
                    // stores it, together with the playlist folder and the RingtoneManager type.
                    intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and does nothing when the layout has no time_total view.
     */
    private void setTotalTimeText(final String value) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(value);
        }
    }

    /**
     * Moves the local current index to trackIndex, then sends a play request only if the adapter
     * has an item there and audioService is set. If the connection is not up, bindService is also
     * requested with the same intent. The UI refresh then waits for onServiceConnected.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            // The index is moved even when no request is sent, so the list's current row changes
            // regardless.
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            // The service gets this playlist and a cleared resume state before the play request,
            // so the TRACK_INDEX extra refers to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Forgetting titleView makes the next updatePlaybackUi look the view up again and
            // rewrite the title with the service's now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the UI is refreshed at once.
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(final String value) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(value);
        }
    }

    /**
     * Lower-cases the activity type and appends _event, giving audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name, with TYPE_ALARM checked before the switch.
     * Any type other than the three throws IllegalArgumentException with the value in its message,
     * so callers pass only these constants.
     */
    private String getRingtoneTypeName(final int value) {
        int nameRes;
        if (value != RingtoneManager.TYPE_ALARM) {
            switch (value) {
                case RingtoneManager.TYPE_RINGTONE: {
                    nameRes = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    nameRes = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(value)));
                }
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return this.getString(nameRes);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the placeholder
     * checks see the latest text.
     */
    private void setTrackTitle(final String value) {
        this.statusText = value;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(value);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. Before the request, the manager's last playlist is set to one built with this
     * id, the current modes and this class as owner, but without the resource arrays. Refresh
     * progress starts here and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1602167269_21e9f2a9fa/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602167269_21e9f2a9fa_track_files);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602167269_21e9f2a9fa_track_titles);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602167269_21e9f2a9fa_track_descriptions);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602167269_21e9f2a9fa_track_types);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", "Audioplayer_1602167269_21e9f2a9fa_playlist.json");
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Binds the playlist to the list. On the first call it creates the adapter with this activity
     * as all three listeners; later calls swap the playlist into the existing adapter. It then
     * restores the saved scroll and, when a service is present, handles a pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1602167269_21e9f2a9fa));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSame(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts music that is playing. Example: a service
                // paused on this same list stays paused, and autoPlayTrack is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending start there is nothing to do, and startPending is already
                // false.
                if (!this.startPending) {
                    return;
                }
                final boolean matches2 = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches2) {
                    this.playTrack(0);
                }
            }
            this.startPending = false;
        }
    }

    /**
     * Mode preferences live in this named private store. The scroll position uses getPreferences
     * instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev28802.app956785.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence is saved preference, then local playlist, then service, then OFF.
     * getSavedRepeatMode returns null only when getPrefs does.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the enum by its stored name and defaults to OFF when the key is missing. A stored name
     * that no longer matches a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same pattern as getSavedRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex, defaulting to 0, and scrolls the list there. refreshList calls it each time
     * the playlist is bound.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1 and 0 is
     * stored instead. The player state and current index are saved alongside when a playlist
     * exists.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists;
                        // listIndex is written in either case.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Rewinds the bar and the elapsed text, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Despite its name, this does not test for playback. It is true when the service is bound and
     * holds a playlist that isSame as this screen's, in any player state. Playback UI updates and
     * AudioServiceReceiver are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     * Without it, ringtone items are neither offered nor set.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the pause blink; resetTitleBlink stops it.
     */
    private void startTimeBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Compares with the string value of Environment.MEDIA_MOUNTED, so read-only and other storage
     * states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Collapses the action view when there is one and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-syncs the seek bar, times, title and play/pause buttons with the service. When the
     * service holds this playlist, the bar is enabled and filled from the current track, and the
     * progress poll starts if the service is playing. Otherwise the controls fall back to the idle
     * state with the no_track title.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop may have cleared it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was not yet looked up, no text was
                    // set, or the text is the no_track placeholder. A message set by
                    // AudioServiceReceiver therefore stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    // A duration of -1 from the service shows as 0:00.
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only when this
                // playlist is the service's. Programmatic setProgress calls from the poll arrive
                // with fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audioplayer_1602167269_21e9f2a9fa.this.audioService != null) {
                            if (Audioplayer_1602167269_21e9f2a9fa.this.isCurrentPlaylistPlaying()) {
                                Audioplayer_1602167269_21e9f2a9fa.this.audioService.seekTo(progress);
                            }
                            Audioplayer_1602167269_21e9f2a9fa.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: a disabled bar at 0, the play button, zero times, the placeholder title
            // and no blinking. The list then redraws against it.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the playlist through the manager's static holder, then asks the manager to SAVE it to
     * the shared playlist file. PLAYLIST_SAVED comes back through PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.action.SAVE", null, this, Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", "Audioplayer_1602167269_21e9f2a9fa_playlist.json");
        Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Stopping the timer mid-cycle could leave the time hidden, so it is made visible again.
     * Nothing happens before currentTimeView has been looked up.
     */
    private void resetTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as -1 for a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each context menu item encodes the action in its group id and the playlist position in its
     * item id, and onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. An item that cannot be read still gets the
     * sound and share entries, under a generic header.
     */
    @Override
    public final void onCreateRowContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when hasTelephony is true, matching the check in
            // setRingtoneFromItem.
            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1602167269_21e9f2a9fa_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If access is now granted and a request is still pending, the flow continues to the
        // storage permission step; otherwise the pending state is cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Previous and next go to the service when it holds this playlist;
     * otherwise they move the local index and redraw the list. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts the current track, or
                    // track 0 when there is no playlist, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                    if (adapter3 != null) {
                        adapter3.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Dispatches context menu choices by group id, using the item id as the playlist position.
        // An item id of -1 and unknown groups go to the superclass, and handled groups return
        // true.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info remembers the item and shows progress dialog 3; onPrepareDialog then starts
        // the loader for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.gettingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 start the ringtone flow: write-settings access first, then storage
        // permission. The code 1, 2 or 3 travels with the position so the later steps know the
        // sound type.
        switch (groupId) {
            case 1:
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String shareText = this.buildNowPlayingText(audioItem);
                            // When the built text is empty, the share text names the app instead,
                            // through the same listening_to format.
                            final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : shareText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a non-live item and plays it when the download is done. A play
            // intent carrying this track, the playlist id, the manager prefix and the title is
            // wrapped in a PendingIntent that travels with the download. Without a bound cache
            // service, the request goes out as a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep the PendingIntents
                        // apart, because the system hands back an existing PendingIntent when both
                        // the request code and the intent match.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.ixlerel.dev28802.app956785.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.createLoadIntent(this, "Audioplayer_1602167269_21e9f2a9fa_playlist.json");
                        // A PendingIntent for the playlist LOAD request rides along inside the
                        // play intent.
                        playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download without auto-play.
            case 12:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, and does so only through a bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                this.playTrack(itemId);
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the row is the service's current track in
            // this playlist, and they clear the resume state first.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 resets progress. The current track also seeks to 0, while other rows only
            // have their cached progress cleared, which needs the cache service. The list redraws
            // when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, either directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Setup runs in order: the controls are inflated and wired, the list is created, saved state
     * is restored, and then the playlist is loaded, built or waited for. Binding to the playback
     * service is left to onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1602167269_21e9f2a9fa_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout declares, which lets
            // onToolbarSwatchReady find the controls root by that id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView has to exist before refreshList, playTrack and the receivers use it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getThemeId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing, or a load was in progress, at
        // save time.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra from the launching intent, -1 when absent; refreshList or
            // onServiceConnected consumes it later.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPending = false;
        // There are three cases. If the manager is not loading and the list is expandable, the
        // saved playlist is loaded, accepting a file up to 86400000 ms (24 hours) old, or with max
        // age 0 when track info is showing or pending. If the manager is not loading and the list
        // is not expandable, the list is built straight from the resource arrays. If the manager
        // is loading, the screen waits for its broadcast and shows progress while it expands.
        if (!Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602167269_21e9f2a9fa_track_types, R.array.Audioplayer_1602167269_21e9f2a9fa_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1602167269_21e9f2a9fa/playlist_2";
                final Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audioplayer_1602167269_21e9f2a9fa_track_files, R.array.Audioplayer_1602167269_21e9f2a9fa_track_titles, R.array.Audioplayer_1602167269_21e9f2a9fa_track_descriptions, R.array.Audioplayer_1602167269_21e9f2a9fa_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                // The chained assignment makes the refresh action appear exactly when the list is
                // expandable. It is skipped on recreation, where the saved flags were already
                // restored.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602167269_21e9f2a9fa_track_types, R.array.Audioplayer_1602167269_21e9f2a9fa_track_files);
            }
            if (Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // First tint from the toolbar theme; onToolbarSwatchReady may tint again later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // Managed dialogs: 2 is the track info dialog built on trackInfoView, and 3 is an
        // indeterminate progress dialog. Both ways of leaving dialog 2 clear showingTrackInfo.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audioplayer_1602167269_21e9f2a9fa.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audioplayer_1602167269_21e9f2a9fa.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog, so the
                // next showDialog(3) builds a fresh one. With no loader running, the dialog is
                // simply left as the system dismissed it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audioplayer_1602167269_21e9f2a9fa.this.trackInfoLoaderTask != null) {
                            Audioplayer_1602167269_21e9f2a9fa.this.trackInfoLoaderTask.cancel(true);
                            Audioplayer_1602167269_21e9f2a9fa.this.trackInfoLoaderTask = null;
                            Audioplayer_1602167269_21e9f2a9fa.this.gettingTrackItem = null;
                            Audioplayer_1602167269_21e9f2a9fa.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned with its icon when enabled and removed otherwise. Refresh is kept only
        // when needRefreshAction is set, and a progress request made before the menu existed is
        // replayed here.
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled and the references dropped before the superclass tears down.
        if (this.trackInfoLoaderTask != null) {
            this.trackInfoLoaderTask.cancel(true);
            this.trackInfoLoaderTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Shows the no_current_track toast without moving the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first, so refreshList returns to it once the expanded
            // list arrives.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes from the service's now-playing text, plus the uri for URL items,
            // when the service has a track; otherwise from the local current item; otherwise from
            // the app name. Example: now-playing text Song on a URL item gives the listening_to
            // text for Song, a space and the uri.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : shareText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on each pause so restoreScrollPosition can return to it.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // For dialog 2 it fills the title and the artist, album, year, statistics and description
        // sections, hiding each section whose text is null or empty. For dialog 3 it starts the
        // loader that fits the remembered item.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out, when the full content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audioplayer_1602167269_21e9f2a9fa.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // There are three loaders. Live streams use StreamInfoTask unless their uri is known
            // to return nothing; assets use AssetInfoTask on an opened file descriptor; other
            // items use FileInfoTask on the uri. Each reports back through a listener that posts
            // its result to the handler.
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final PlaylistResult result) {
                                // A stream without info is not asked again.
                                if (result == PlaylistResult.empty())
                                    Audioplayer_1602167269_21e9f2a9fa.this.lastBadHtml = audioItem.uri;
                                Audioplayer_1602167269_21e9f2a9fa.this.showTrackInfo(audioItem, (PlaylistResult) result);
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoLoaderTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    // A stream known to have no info shows the item's own data without a request.
                    this.showTrackInfo(audioItem, PlaylistResult.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                final InfoCallback tagListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        // If the loader yields no tags, the requested item's own tags are shown.
                        final AudioItem tags = result == null ? audioItem
                                : new AudioItem(audioItem.uri, result.title, audioItem.description, audioItem.type);
                        if (result != null) {
                            tags.artist = result.artist;
                            tags.album = result.album;
                            tags.year = result.year;
                        }
                        // Loader state is cleared before the post, so the progress cancel listener
                        // has nothing left to cancel.
                        Audioplayer_1602167269_21e9f2a9fa.this.trackInfoLoaderTask = null;
                        Audioplayer_1602167269_21e9f2a9fa.this.gettingTrackItem = null;
                        if (Audioplayer_1602167269_21e9f2a9fa.this.handler != null) {
                            Audioplayer_1602167269_21e9f2a9fa.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // On the main thread: drop the progress dialog, copy the tags
                                    // into the dialog fields with no statistics block, reset the
                                    // scroll and show dialog 2.
                                    Audioplayer_1602167269_21e9f2a9fa.this.removeDialog(3);
                                    Audioplayer_1602167269_21e9f2a9fa.this.trackInfoTitle = tags.title;
                                    Audioplayer_1602167269_21e9f2a9fa.this.trackInfoArtist = tags.artist;
                                    Audioplayer_1602167269_21e9f2a9fa.this.trackInfoAlbum = tags.album;
                                    Audioplayer_1602167269_21e9f2a9fa.this.trackInfoYear = tags.year;
                                    Audioplayer_1602167269_21e9f2a9fa.this.trackInfoShoutcast = "";
                                    Audioplayer_1602167269_21e9f2a9fa.this.trackInfoDescription = audioItem.description;
                                    Audioplayer_1602167269_21e9f2a9fa.this.trackInfoScrollY = 0;
                                    Audioplayer_1602167269_21e9f2a9fa.this.showingTrackInfo = true;
                                    Audioplayer_1602167269_21e9f2a9fa.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
                    this.trackInfoLoaderTask = assetInfoTask;
                    try {
                        final String uri = audioItem.uri;
                        final String folder = this.playlist.folder;
                        // Example: folder music with uri a.mp3 opens music/a.mp3, while a null or
                        // empty folder opens a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoaderTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audioplayer_1602167269_21e9f2a9fa.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final FileInfoTask audioInfoTask = new FileInfoTask(tagListener);
                this.trackInfoLoaderTask = audioInfoTask;
                audioInfoTask.execute(new String[] { audioItem.uri });
                return;
            }
            // With no item remembered, the progress dialog is removed, posted so it happens after
            // preparation finishes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audioplayer_1602167269_21e9f2a9fa.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu items that match the current modes; repeat defaults to the off item.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleSubMenuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatMenuId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes match requestRingtonePermission: 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION,
     * 3 TYPE_ALARM. grantResults can be empty when the prompt is interrupted, hence the length
     * check. The pending fields are cleared on every path, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When a stopped screen with an expandable list comes back, status EXPANDED triggers a new
        // expansion and SAVED a reload accepting a file up to 24 hours old. Other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdManager.resetAdState();
            final PlaylistStatus status = Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Mirrors the keys read in onCreate. The track info scroll offset is captured only while
        // the dialog is showing and its scroll view exists.
        super.onSaveInstanceState(savedInstanceState);
        if (this.gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Binds to AudioService with the START action and player type 0 unless a bind is already
        // pending or done. It then registers the three receivers that are not yet registered and
        // refreshes the playback UI; onStop releases both the binding and the receivers.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.ixlerel.dev28802.app956785.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Five service broadcasts, each with the DEFAULT category. AudioServiceReceiver
            // ignores them unless the service holds this playlist.
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev28802.app956785.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev28802.app956785.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.ixlerel.dev28802.app956785.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // This refresh can run before the connection is up; onServiceConnected refreshes again
        // once it is.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist when the manager is idle, cancels the cache pass, unbinds,
        // and unregisters the receivers. It also forgets the cached title and seek bar views so
        // the next start looks them up again.
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int accentColor) {
        // -1 means there is no swatch background, but the colour pass still runs with accentColor.
        if (color != -1) {
            this.controlsBackgroundColor = color;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev28802.app956785.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's last playlist
     * with the current modes and sync it to the service, and LOADED also saves it and refreshes
     * the playback UI. NOT_LOADED starts an expansion, an ERROR with status ERROR_EXPANDING stops
     * the refresh progress, and PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares with the previous
                // local list. The service is updated unless it is unbound or holds a different
                // list. Example: if the service plays another screen's list, updateService is
                // false and that list keeps playing.
                if (Audioplayer_1602167269_21e9f2a9fa.this.audioService == null || Audioplayer_1602167269_21e9f2a9fa.this.audioService.getPlaylist() != null
                        && !Audioplayer_1602167269_21e9f2a9fa.this.audioService.getPlaylist().isSame(Audioplayer_1602167269_21e9f2a9fa.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audioplayer_1602167269_21e9f2a9fa.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audioplayer_1602167269_21e9f2a9fa.this.getShuffleMode();
                final Playlist lastPlaylist = Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Audioplayer_1602167269_21e9f2a9fa.this.playlist = lastPlaylist;
                    Audioplayer_1602167269_21e9f2a9fa.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1602167269_21e9f2a9fa.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1602167269_21e9f2a9fa.this.syncWithAudioService(Audioplayer_1602167269_21e9f2a9fa.this.playlist);
                    Audioplayer_1602167269_21e9f2a9fa.this.refreshList();
                    Audioplayer_1602167269_21e9f2a9fa.this.updateModeIcons();
                    // The loaded list is saved back through the manager.
                    Audioplayer_1602167269_21e9f2a9fa.this.savePlaylist();
                    if (updateService) {
                        Audioplayer_1602167269_21e9f2a9fa.this.audioService.setPlaylist(Audioplayer_1602167269_21e9f2a9fa.this.playlist);
                        Audioplayer_1602167269_21e9f2a9fa.this.audioService.resumePosition = 0;
                    }
                    Audioplayer_1602167269_21e9f2a9fa.this.updatePlaybackUi();
                    if (Audioplayer_1602167269_21e9f2a9fa.this.audioService != null && Audioplayer_1602167269_21e9f2a9fa.this.isCurrentPlaylistPlaying()
                            && Audioplayer_1602167269_21e9f2a9fa.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audioplayer_1602167269_21e9f2a9fa.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audioplayer_1602167269_21e9f2a9fa.this.expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audioplayer_1602167269_21e9f2a9fa.this.audioService == null || Audioplayer_1602167269_21e9f2a9fa.this.audioService.getPlaylist() != null
                        && !Audioplayer_1602167269_21e9f2a9fa.this.audioService.getPlaylist().isSame(Audioplayer_1602167269_21e9f2a9fa.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audioplayer_1602167269_21e9f2a9fa.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audioplayer_1602167269_21e9f2a9fa.this.getShuffleMode();
                final Playlist lastPlaylist2 = Audioplayer_1602167269_21e9f2a9fa_PlaylistManager.getLastPlaylist();
                if (lastPlaylist2 != null) {
                    Audioplayer_1602167269_21e9f2a9fa.this.playlist = lastPlaylist2;
                    Audioplayer_1602167269_21e9f2a9fa.this.playlist.repeatMode = repeatMode2;
                    Audioplayer_1602167269_21e9f2a9fa.this.playlist.shuffleMode = shuffleMode2;
                    Audioplayer_1602167269_21e9f2a9fa.this.syncWithAudioService(Audioplayer_1602167269_21e9f2a9fa.this.playlist);
                    Audioplayer_1602167269_21e9f2a9fa.this.refreshList();
                    Audioplayer_1602167269_21e9f2a9fa.this.updateModeIcons();
                    if (updateService) {
                        Audioplayer_1602167269_21e9f2a9fa.this.audioService.setPlaylist(Audioplayer_1602167269_21e9f2a9fa.this.playlist);
                        Audioplayer_1602167269_21e9f2a9fa.this.audioService.resumePosition = 0;
                    }
                }
                // Progress stops whether or not a playlist came back.
                Audioplayer_1602167269_21e9f2a9fa.this.stopRefreshProgress();
                return;
            }
            if (!"com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev28802.app956785.Audioplayer_1602167269_21e9f2a9fa.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audioplayer_1602167269_21e9f2a9fa.this.stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts and ignores them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audioplayer_1602167269_21e9f2a9fa.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev28802.app956785.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and rewinds the display.
                // Stopped resets the bar and blanks a real title. Playing does a full refresh, and
                // Paused shows play and starts the blink. The list redraws after every state
                // change broadcast.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if (Audioplayer_1602167269_21e9f2a9fa.this.audioService != null) {
                            Audioplayer_1602167269_21e9f2a9fa.this.setTrackTitle(Audioplayer_1602167269_21e9f2a9fa.this.audioService.getNowPlayingText());
                        }
                        Audioplayer_1602167269_21e9f2a9fa.this.updatePlayPauseButtons(true);
                        Audioplayer_1602167269_21e9f2a9fa.this.resetTitleBlink();
                        if (Audioplayer_1602167269_21e9f2a9fa.this.seekBar != null) {
                            Audioplayer_1602167269_21e9f2a9fa.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1602167269_21e9f2a9fa.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audioplayer_1602167269_21e9f2a9fa.this.resetSeekBar();
                        Audioplayer_1602167269_21e9f2a9fa.this.updatePlayPauseButtons(false);
                        Audioplayer_1602167269_21e9f2a9fa.this.resetTitleBlink();
                        // A placeholder title is left as it is; any other title is blanked.
                        if (Audioplayer_1602167269_21e9f2a9fa.this.statusText != null && !Audioplayer_1602167269_21e9f2a9fa.this.statusText.equals(Audioplayer_1602167269_21e9f2a9fa.this.getString(R.string.no_track))) {
                            Audioplayer_1602167269_21e9f2a9fa.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audioplayer_1602167269_21e9f2a9fa.this.updatePlaybackUi();
                        Audioplayer_1602167269_21e9f2a9fa.this.updatePlayPauseButtons(true);
                        Audioplayer_1602167269_21e9f2a9fa.this.resetTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audioplayer_1602167269_21e9f2a9fa.this.updatePlayPauseButtons(false);
                        Audioplayer_1602167269_21e9f2a9fa.this.startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audioplayer_1602167269_21e9f2a9fa.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev28802.app956785.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audioplayer_1602167269_21e9f2a9fa.this.seekBar != null) {
                    // The position is read from SEEK_POSITION, defaulting to 0 when absent.
                    final int position = intent.getIntExtra("com.ixlerel.dev28802.app956785.extra.SEEK_POSITION", 0);
                    Audioplayer_1602167269_21e9f2a9fa.this.seekBar.setProgress(position);
                    Audioplayer_1602167269_21e9f2a9fa.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlerel.dev28802.app956785.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked when the
                // service is stopped and a real title is shown, which keeps a stopped screen's
                // title empty.
                if (text != null && text.length() != 0) {
                    if (Audioplayer_1602167269_21e9f2a9fa.this.audioService != null
                            && Audioplayer_1602167269_21e9f2a9fa.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audioplayer_1602167269_21e9f2a9fa.this.statusText != null
                            && !Audioplayer_1602167269_21e9f2a9fa.this.statusText.equals(Audioplayer_1602167269_21e9f2a9fa.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audioplayer_1602167269_21e9f2a9fa.this.getString(R.string.no_track);
                }
                Audioplayer_1602167269_21e9f2a9fa.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED takes no action; ERROR puts the message in the title.
            if (!"com.ixlerel.dev28802.app956785.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev28802.app956785.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audioplayer_1602167269_21e9f2a9fa.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of the playlist's items with files on disk
     * and with what the service is doing. It returns whether any record changed, and onPostExecute
     * redraws the list only in that case. The loops check isCancelled before each item, so the
     * cancel from onStop ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1602167269_21e9f2a9fa activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared against
                    // instead; isCurrent is also combined with samePlaylist below.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSame(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record flagged as cached loses the flag when caching is off or
                                // its file is gone. A DOWNLOADED record whose file exists becomes
                                // cached; without the file, its state resets to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, QUEUED items that are downloadable and
                                // not live are queued again. PLAYING or STREAMING on an item that
                                // is not the service's current one is set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // state as it is, through continue.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and no playback states are
                    // touched.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // No redraw happens when the pass was cancelled, changed nothing, or the list view is
            // gone.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
