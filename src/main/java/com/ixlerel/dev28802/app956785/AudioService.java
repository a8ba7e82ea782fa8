/*
 * Plays one Playlist at a time with a MediaPlayer. Requests arrive as start intents through
 * onStartCommand, or as calls from bound screens. A play for another list id stores the request
 * and fires the list's load PendingIntent, and onPlaylistLoaded later installs that list and
 * plays. play prepares asynchronously, onPrepared starts playback, and onCompletion asks the
 * playlist for the next track. Every state change is mirrored into the playlist and sent as a
 * local broadcast, with position updates every 500 ms while playing. The static instance links the
 * loaders to the running service, and the notification stays up from the first play until stop.
 */
package com.ixlerel.dev28802.app956785;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The app's player. The screens bind it, hand it their playlist and send it the play, pause,
 * stop, next and previous actions; it reports its state, position and now-playing text as local
 * broadcasts, and runs in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.ixlerel.dev28802.app956785.audio.action.";
    private static final String EXTRA = "com.ixlerel.dev28802.app956785.extra.";
    private static final String BROADCAST = "com.ixlerel.dev28802.app956785.broadcast.";
    static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 500;

    // The running service, which the playlist managers hand their lists to.
    private static AudioService instance;

    /**
     * Where playback resumes when setResumePlayback(true) is set.
     */
    public int resumePosition;

    /**
     * onPrepared seeks to resumePosition only when this flag is set.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next release; position, duration and seek give -1 or do
     * nothing while it is false.
     */
    private boolean prepared;
    private String nowPlayingText = "";
    // A play request waiting for its playlist to be loaded: the list's id and the track.
    private String pendingPlaylistId;
    /**
     * -1 means no track was chosen, which play treats as the list's current track.
     */
    private int pendingTrackIndex = -1;
    /**
     * Tells stop whether there is a notification to remove.
     */
    private boolean foreground;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the state leaves Playing.
            if (state == PlayerState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The last created service; onDestroy clears it only if it still points here.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releases the player and the notification before the reference is dropped.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A play without a list id, or for the list already set, is handled at once below.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list is asked for: its manager loads it and hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    try {
                        // Playback waits until onPlaylistLoaded gets a list with this id; without
                        // a load intent the request just waits.
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.toString());
                    }
                }
            } else if (state == PlayerState.Paused
                    && (index == -1 || playlist == null || playlist.isCurrentIndex(index))) {
                resume();
            } else {
                // From Playing, Stopped or Preparing, or for another index, the track starts from
                // the beginning.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next and previous move the list's current index; play runs only when they return
            // true.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Takes a list that a playlist manager has loaded, where a play request waits for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the posted task works on the service seen now.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main looper, so the fields change on the main thread whichever thread
            // loaded the list.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A list without tracks, such as one seeded for expanding, leaves the request
                    // waiting.
                    if (loaded.size() > 0 && loaded.id != null
                            && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Takes a list that a playlist manager has expanded, where a play request waits for it.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        // Both events go through the same checks of size and pending id.
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlayerState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, -1 when unknown.
     */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, as releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Sends the new position at once instead of waiting for the next tick.
            broadcastPosition();
        }
    }

    public boolean hasTrack() {
        return prepared && getCurrentItem() != null;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Stopped never counts as streaming, even with a STREAM item current.
        return state != PlayerState.Stopped && item != null && item.type.isLiveStream();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index, or the list's current track for an index that is not valid.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index such as -1 keeps the list's current index.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Any earlier player is freed first, and the position ticker stops with it.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset path is folder + "/" + uri, or the bare uri without a folder.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri
                        : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(getString(R.string.unable_to_play_track, item.title));
            return;
        }
        // Untitled tracks show their uri instead.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        sendBroadcast(BROADCAST + "TRACK_CHANGED");
        setState(PlayerState.Preparing);
        startForeground();
        // prepareAsync returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    private void resume() {
        // Before onPrepared there is nothing to resume, so the request is ignored.
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
            startForeground();
        }
    }

    private void pause() {
        // Only a playing track can pause; a track still Preparing is not paused.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (foreground) {
            // true also removes the notification.
            stopForeground(true);
            foreground = false;
        }
        setNowPlayingText("");
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // e.g. resumePosition 30000 with the flag set starts 30 s in; 0 starts at the beginning.
        if (resumePlayback && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The repeat mode decides: the same track again, the next one, or the end.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            // With no list or no next track, playback ends in a full stop and the notification is
            // removed.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        stop();
        broadcastError(getString(R.string.unable_to_play_track, item != null ? item.title : "")
                + " (" + what + ", " + extra + ")");
        // Returning true tells MediaPlayer the error was handled, so onCompletion does not also
        // run.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The list carries the state too, so whoever holds the list can see it without the
            // service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (newState == PlayerState.Playing) {
            // Removing first keeps a single ticker running however often Playing is set.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // -1 while the player is not prepared.
        intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    // The now-playing notification; a tap opens the screen that owns the playlist.
    private void startForeground() {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist from API 26; creating one that already exists only updates it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            // Needs the owner's class name; without it a tap on the notification opens nothing.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE keeps holders from changing the intent; FLAG_UPDATE_CURRENT refreshes
            // the extras of a matching pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Called again on each play or resume, which replaces the notification with the current
        // title.
        startForeground(NOTIFICATION_ID, builder.build());
        foreground = true;
    }
}
