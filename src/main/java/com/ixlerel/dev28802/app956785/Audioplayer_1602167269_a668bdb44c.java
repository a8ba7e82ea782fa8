/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and mirrors player events onto a seek bar,
 * two time labels and a title line. The playlist is built straight from resource arrays, or, when
 * it is expandable, it comes back from the PlaylistManager service, whose LOADED and EXPANDED
 * broadcasts swap in a new Playlist object and hand it to the player. onStart binds the player
 * service and registers the local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so callbacks must cope with a null audioService, adapter or view. Shuffle and
 * repeat modes are kept in shared preferences and are read again on every query. Context-menu
 * actions cover track info dialogs, ringtone, notification and alarm sounds gated by
 * write-settings and storage permissions, sharing, and cache downloads.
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

import com.ixlerel.dev28802.app956785.AudioService.PlayerState;
import com.ixlerel.dev28802.app956785.CacheItem.CacheState;
import com.ixlerel.dev28802.app956785.Playlist.RepeatMode;
import com.ixlerel.dev28802.app956785.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1602167269_a668bdb44c extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Receives the local broadcasts that AudioService sends and turns them into control updates;
	 * it is registered in onStart and unregistered in onStop, so it only acts while the screen is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// isCurrentPlaylistPlaying compares playlist identity, not player state, so while the
			// service holds another screen's playlist every action here is dropped, including
			// errors and position ticks.
			if (!Audioplayer_1602167269_a668bdb44c.this.isCurrentPlaylistPlaying())
				return;				// broadcast is for a different playlist
			
			// The state extra must be the name of a PlayerState constant: valueOf throws
			// IllegalArgumentException for an unknown name and NullPointerException when the extra
			// is missing.
			if ("com.ixlerel.dev28802.app956785.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.STATE");

				intent.getIntExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
				
				switch (PlayerState.valueOf(stateName)) {
				// On stop the position goes back to zero and the play button returns; the title is
				// blanked only when it is not already the no-track text, so that message stays
				// visible.
				case Stopped :
					resetProgress();
					updatePlayPauseButtons(false);
					startTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
					
				// A pause keeps the seek position and starts the blink timer, which toggles the
				// current-time label every tick until startTitleBlink stops it.
				case Paused :
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
					
				// updatePlaybackUi re-reads duration and position from the service and schedules
				// progressUpdater; startTitleBlink then stops any pause blinking and forces the
				// time label visible.
				case Playing :
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;
					
				// While preparing, the pause button is already shown (isPlaying true), the title
				// comes from the service's now-playing text, and the position reads 0:00 until the
				// first progress update.
				case Preparing :
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					
					updatePlayPauseButtons(true);
					startTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					
					setCurrentTime("0:00");
					break;

				default :
					break;
				}
					
				// Every state change redraws the whole list so per-row play indicators follow the
				// player; recyclerView is assumed set, since onCreate assigns it before any
				// receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			} else if ("com.ixlerel.dev28802.app956785.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same unit as the seek bar maximum, which
					// updatePlaybackUi sets from getDuration; a missing extra reads as 0 and shows
					// 0:00.
					int position = intent.getIntExtra("com.ixlerel.dev28802.app956785.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.ixlerel.dev28802.app956785.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string. When the player is stopped
				// and the title already shows something else, the new text is replaced by an empty
				// string; for example, stopped with title "Song A" and incoming "Song B" gives a
				// blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.ixlerel.dev28802.app956785.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev28802.app956785.broadcast.ERROR".equals(action)) {
				// An error message takes the title slot, replacing the track name; a broadcast
				// without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev28802.app956785.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
			
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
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
	 * Handles PlaylistManager results. LOADED and EXPANDED both replace the playlist with the
	 * manager's current one while keeping the shuffle and repeat modes the screen already uses;
	 * NOT_LOADED falls back to expansion and ERROR may stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service against the
				// old playlist; it is also true when the service has no playlist yet, which lets
				// the new list be handed over in that case too.
				boolean audioIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				
				// Modes are captured before the swap because getRepeatMode and getShuffleMode fall
				// back to the playlist field; the new playlist then inherits them instead of
				// whatever values it was saved with.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				
				Playlist updatedPlaylist = Audioplayer_1602167269_a668bdb44c_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					// updatePlaylistForService moves the new playlist's current index onto the
					// item the service is actually playing and passes the list to the service,
					// before the view rebinds to it.
					updatePlaylistForService(playlist);									
					refreshPlaylistView();
					updateModeIcons();
					
					// Only the LOADED path writes the playlist back; the EXPANDED path relies on
					// expandPlaylist having asked the manager to save after expanding.
					savePlaylistAsync();
					
					// resumePosition is zeroed whenever the service is handed a playlist, matching
					// every other place in this class that calls setPlaylist.
					if (audioIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					updatePlaybackUi();
					
					// updatePlaybackUi does not start blinking on its own, so a paused player on
					// this playlist needs the time blink restarted after the refresh.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == PlayerState.Paused)
							startTimeBlink();
					}
				}
				
			} else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no stored playlist was loaded, the screen asks it
				// to build one from the resource arrays, which also starts the refresh animation.
				expandPlaylist();
				
			} else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the LOADED case but without saving; the refresh animation is
				// stopped even when the manager has no playlist to return.
				boolean audioIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				
				Playlist updatedPlaylist = Audioplayer_1602167269_a668bdb44c_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					
					updatePlaylistForService(playlist);									
					refreshPlaylistView();
					updateModeIcons();
					
					if (audioIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
				
			} else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name or valueOf throws; only
				// ERROR_EXPANDING stops the spinner, and every other status leaves it running.
				String status = intent.getStringExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the live player state, off the main thread. The activity field must be assigned before
	 * execute; the Boolean result says whether any record changed, and onPostExecute then redraws
	 * the list. Each loop checks isCancelled, so onStop's cancel ends the scan early.
	 */
	@SuppressWarnings("unchecked")
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1602167269_a668bdb44c activity;

		@Override
		protected final Object doInBackground(final Object[] parameters) {
			Playlist playlist = activity.playlist;
			boolean cacheDirectoryUpdated = false;
			
			if (playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change made during the scan takes
				// effect on the next run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isDownloadEnabled();
				
				if (activity.audioService != null) {
					// isSame is called with the service's playlist, which may be null when the
					// service has none yet.
					boolean currentPlaylistPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder from AudioItem.empty() stands
					// in for the current item. The current-item branch below also requires
					// currentPlaylistPlaying, so that branch never runs in that case.
					AudioItem currentItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String itemUri = item.uri;
						
						boolean isCurrentItem = item.isSame(currentItem);
						
						// Fix state
						if (activity.cacheService.hasItem(itemUri)) {
							CacheItem cachedItem = activity.cacheService.getItem(itemUri);
							// The cached flag and the file must agree. A flagged item whose file
							// is gone, or whose caching is disabled, loses the flag; an unflagged
							// DOWNLOADED item gains the flag if its file exists, otherwise its
							// state drops to NONE. Both DOWNLOADED outcomes count as a change.
							if (cachedItem.cached) {
								if (!(cacheEnabled && activity.isCachedFile(cachedItem.fileName))) {
									activity.cacheService.setItemFlag(itemUri, false);
									cacheDirectoryUpdated = true;
								}
							} else if (cachedItem.state == CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFile(cachedItem.fileName)) {
									activity.cacheService.setItemFlag(itemUri, true);
								} else {
									// cached file is missing
									activity.cacheService.setItemStatus(itemUri, CacheState.NONE);
								}
								
								cacheDirectoryUpdated = true;
							}
							
							CacheState state = cachedItem.state;
							
							// Items still QUEUED are queued again when downloads are allowed,
							// unless they are not downloadable or are live streams.
							if (downloadQueued && state == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!currentPlaylistPlaying || !isCurrentItem)) {
								// A PLAYING or STREAMING status left on an item the player is not
								// on becomes STOPPED; for example, item 3 marked PLAYING while the
								// player is on item 5 ends as STOPPED.
								activity.cacheService.setItemStatus(itemUri, CacheState.STOPPED);
								cacheDirectoryUpdated = true;
							}
						}
						
						// The current item's status follows the live player: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other player state leaves the
						// record as it is.
						if (currentPlaylistPlaying && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setItemStatus(itemUri, activity.audioService.isStreaming() ?
										CacheState.STREAMING : CacheState.PLAYING);
								cacheDirectoryUpdated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(itemUri, CacheState.PAUSED);
								cacheDirectoryUpdated = true;
							}
						}
					}
				} else {
					// With no player bound only the flag-versus-file check runs; the continue
					// statements skip the change flag when a record already agrees with the disk.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String itemUri = item.uri;
						
						// Fix state
						if (activity.cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							if (cacheItem.cached) {
								if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
									continue;
								activity.cacheService.setItemFlag(itemUri, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUri, true);
								} else {
									// cached file is missing
									activity.cacheService.setItemStatus(itemUri, CacheState.NONE);
								}
							}
							cacheDirectoryUpdated = true;
						}
					}
				}
			}
			
			return cacheDirectoryUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// doInBackground always returns a Boolean, so this cast holds for every completed run.
			Boolean cacheDirectoryUpdated = (Boolean) result;
			
			// A cancelled task skips the redraw even if records changed, because the activity may
			// already be stopping.
			if (!isCancelled() && cacheDirectoryUpdated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
	/**
	 * One static ParentChecker is shared by every instance of this screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	private static boolean firstRun = true;
	
	@Override
	public String[] getParentClassNamesArray() {
		// The names come from a string-array resource and are used by the base activity in its
		// parent checks.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1602167269_a668bdb44c_activity_title);
	}	

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		// audio_main holds the ViewStub for the player controls, the RecyclerView and the content
		// ad area looked up in onCreate.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Request code for the system write-settings screen; it is used for every sound type, and the
	 * pending fields say which one to finish.
	 */
	private static final int RESULT_SELECT_ALARM = 50;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	
	/**
	 * The file name is passed to PlaylistManager on load, save and expand; the path becomes the
	 * playlist id for both resource-built and expanded playlists.
	 */
	private static final String AF_PLAYLIST_FILENAME = "Audioplayer_1602167269_a668bdb44c_playlist.json";
	private static final String AF_PLAYLIST_PATH = "Audioplayer_1602167269_a668bdb44c/playlist_3";
	
	/**
	 * Keys in the player preferences file; the values are enum constant names read back with
	 * valueOf.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Bundle keys that carry the track info dialog, the running lookup, the refresh state and the
	 * title across recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_SHOUTCAST_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * pendingPermissionCode holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRingtoneType holds the playlist position of the chosen row; -1 in either means
	 * nothing is waiting on a permission.
	 */
	private int toolbarColor, pendingPermissionCode = -1, pendingRingtoneType = -1;
	
	/**
	 * Stays -1 until onCreate asks AppInfo for the theme; it is later passed when looking up the
	 * app name for share text.
	 */
	int themeIndex = -1;
	
	int trackInfoScrollY;
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Filled by the info callbacks, read by onPrepareDialog when the info dialog is shown, and
	 * saved in the bundle so a recreated dialog shows the same text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	
	/**
	 * Mirrors the last text given to setTrackTitle even when no view exists, and is compared with
	 * the no-track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private Toast toast = null;
	
	/**
	 * Both colors are replaced by applyThemeColors in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int activeColor = -536870913, inactiveColor = -536870913;
	
	/**
	 * serviceBound is true from connection until disconnect or onStop; bindPending is set as soon
	 * as bindService is asked for, so onStop can undo a bind still in flight.
	 */
	private boolean serviceBound = false, bindPending = false, ringtoneEnabled = true, notificationEnabled = true,
			alarmEnabled = true, shareTrackEnabled = true, showShareAction = true,
			needRefreshAction, startProgressWhenReady, playlistExpandable, retainingInstance, startPlaybackPending, titleVisible = false;
	
	boolean showingTrackInfo;
	
	private View trackInfoView;
	
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	private MenuItem refreshMenuItem;
	
	private CacheRequest cacheCallback;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	/**
	 * Created on the main thread, so runnables posted from lookup callbacks change dialogs on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Audioplayer_1602167269_a668bdb44c.CacheSyncTask cacheSyncTask;
	
	/**
	 * autoPlayTrack is the track index from the launch intent, or -1; it is consumed once, either
	 * on service connection or in refreshPlaylistView.
	 */
	private int autoPlayTrack = -1, displayRotation = -1;
	
	/**
	 * infoTask is the running info lookup, cancelled from the progress dialog or onDestroy;
	 * pendingInfoItem is the item being looked up and is saved so the lookup restarts after
	 * recreation; lastBadHtml is the last value recorded as having no stream metadata.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingInfoItem;
	volatile String lastBadHtml;
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service whose get may yield null, which is why
			// the linking step below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null) {
				if (isCurrentPlaylistPlaying() && audioService.getState() == PlayerState.Paused)
					startTimeBlink();
			}
			
			// Link player to playlist and verify that they are linked properly
			if (playlist != null && audioService != null) {
				// If the service has no tracks it takes this playlist; if it already holds the
				// same playlist, this screen adopts the service's object so both share one current
				// index and state; a different playlist is left playing untouched.
				Playlist serviceTracks = audioService.getPlaylist();
				if (serviceTracks == null || serviceTracks.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSame(serviceTracks)) {
					playlist = serviceTracks;
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceTracks);
				}
				
				// An explicit auto-play index wins over a pending start from track 0; both flags
				// are cleared so playback is started only once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at the shared cache file and folds this screen's own cache
			// file into it, deleting that file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audioplayer_1602167269_a668bdb44c_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheCallback = null;
		}

	};
	
	private boolean cacheServiceBound;
	
	// Makes the current time blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}

	});
	
	/**
	 * Polls the service once a second while playing; when playback stops it is not posted again. A
	 * position of -1 is passed to the seek bar as is while the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				// Posted on the seek bar; onStop nulls seekBar, so a run after that skips its body
				// and the loop ends.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1602167269_a668bdb44c_activity_title);
		
		// With the inflated id set to NO_ID the controls layout keeps the id from its own root,
		// which onToolbarSwatchReady later finds as R.id.music_controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		// Buttons are found after the stub inflates; every click goes to onClick, which dispatches
		// on the view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeIndex == -1)
			themeIndex = AppInfo.getThemeId(this);
		
		boolean trackInfoPending;
		// A saved pendingInfoItem means a lookup was running, so it counts as pending even when
		// the info dialog itself was not open; trackInfoPending then changes the max age used for
		// loading.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_SHOUTCAST_HTML);
			pendingInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingInfoItem != null)
				trackInfoPending = true;
			
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else
			trackInfoPending = false;
		
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is only stored here and is acted on later, once the service is
			// bound or the playlist view refreshes.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startPlaybackPending = false;
		
		// When the manager is not already loading, an expandable playlist is requested from it,
		// while a fixed one is built synchronously from the four resource arrays with the stored
		// modes.
		if (!Audioplayer_1602167269_a668bdb44c_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1602167269_a668bdb44c_track_types,
					R.array.Audioplayer_1602167269_a668bdb44c_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86,400,000 ms (24 × 60 × 60 × 1000, one day) on a plain start,
				// and 0 when the info dialog is showing or a lookup is pending.
				loadPlaylistService(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = AF_PLAYLIST_PATH;
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audioplayer_1602167269_a668bdb44c_track_files,
						R.array.Audioplayer_1602167269_a668bdb44c_track_titles,
						R.array.Audioplayer_1602167269_a668bdb44c_track_descriptions,
						R.array.Audioplayer_1602167269_a668bdb44c_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, as after recreation: a fresh start recomputes
			// expandability, while a restored state keeps the saved flags; a running expansion
			// resumes the spinner.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1602167269_a668bdb44c_track_types,
						R.array.Audioplayer_1602167269_a668bdb44c_track_files);
			if (Audioplayer_1602167269_a668bdb44c_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		
		// -1 resolves colors from the toolbar theme until onToolbarSwatchReady supplies a palette
		// color.
		applyThemeColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		
		int id = view.getId();
		// Play hands the playlist to the service and starts it with the playlist's current index,
		// or 0 without a playlist; nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local cursor moves and the list redraws, with no playback started.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes, each with its own toast.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the
			// new mode.
			switch (getRepeatMode()) {
			case OFF :
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK :
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS :
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default :
				break;
			}
		}
	}
	
	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the row position, both read back in onContextItemSelected.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only when the device reports telephony support.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		// Each optional section (artist, album, year, stream status, description) has a heading, a
		// divider line and a text view, all shown only when its value is non-empty and hidden
		// otherwise.
		case TRACK_INFO_DIALOG_ID :
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description has been laid
						// out; scrolling earlier would be clamped to the old content height.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {

								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		// Preparing the progress dialog starts the lookup, so a recreated dialog restarts from the
		// saved item. Live streams use StreamInfoTask unless their URI matches lastBadHtml, assets
		// use AssetInfoTask on an opened descriptor, and other items use FileInfoTask.
		case TRACK_INFO_PROGRESS_DIALOG_ID :
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream already recorded as having no metadata skips the network query and
					// goes straight to basic info.
					if (isNewBadHtml(item.uri)) {
						pendingInfoItem = item;
						
						StreamInfoTask.PlaylistListener listener = new StreamInfoTask.PlaylistListener() {
							
							@Override
							public void onResult(PlaylistResult result) {
								// Remember streams without metadata so they are not queried again
								if (result == null || result == PlaylistResult.empty())
									lastBadHtml = item.uri;
								// Both an empty and a filled result go to startTrackInfoLoad,
								// which picks the title and stream status from it.
								startTrackInfoLoad(item, result);
							}

							@Override
							public void onError(String html, int result) {
								if (result == -3 || result == -1) {
									// save last bad html
									lastBadHtml = html;
								}
							}
						};
						
						StreamInfoTask t = new StreamInfoTask(listener);
						infoTask = t;
						t.execute(new String[] { item.uri });
					} else {
						startTrackInfoLoad(item, PlaylistResult.empty());
					}
				} else {
					pendingInfoItem = item;
					
					InfoCallback listener = new InfoCallback() {
						
						@Override
						public void onTrackInfo(TrackInfo infoData) {
							// The progress dialog is removed before the info fields are filled and
							// the info dialog is shown.
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
							// Clearing both fields first means a later rotation will not restart a
							// lookup that has finished.
							infoTask = null;
							pendingInfoItem = null;
							trackInfoTitle = item.title; // set item title regardless, not from response
							if (infoData != null) {
								trackInfoArtist = infoData.artist;
								trackInfoAlbum = infoData.album;
								trackInfoYear = infoData.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG_ID);
						}
					};
					
					// Assets are opened under the playlist folder when it is non-empty; folder
					// "music" and uri "a.mp3" give "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask t = new AssetInfoTask(listener);
						infoTask = t;
						
						try {
							String trackUri = item.uri;
							String folder = playlist.folder;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
							t.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {

									@Override
									public void run() {
										// Fills the same fields as the InfoCallback with blank
										// info.
										removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
									
								});
						}
					} else {
						FileInfoTask t = new FileInfoTask(listener);
						infoTask = t;
						t.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed on the next handler turn
				// and a toast reports the failure.
				if (handler != null)
					handler.post(new Runnable() {

						@Override
						public void run() {
							// The progress dialog is removed first, so a failure leaves only the
							// toast.
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
							Toast.makeText(Audioplayer_1602167269_a668bdb44c.this,
									R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
			}
			break;
		default :
			break;
		}
	}

	/**
	 * Clears the lookup state at once and posts the dialog swap, so it may be called from a task
	 * callback.
	 */
	private void startTrackInfoLoad(final AudioItem item, final PlaylistResult result) {
		// Dismiss progress dialog
		infoTask = null;
		// Clearing pendingInfoItem keeps onSaveInstanceState from saving a lookup that has
		// finished.
		pendingInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					
					// With metadata, the song title follows the item title after a blank line,
					// e.g. "Radio X", blank line, "Tune"; the stream block lists server status,
					// listeners, peak, maximum and bitrate on separate lines.
					if (result != null && result != PlaylistResult.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + newLine + newLine + result.getSongTitle()) : item.title;
						trackInfoShoutcast = getString(result.serverStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
							newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) +
							newLine + getString(R.string.metadata_max_listeners, result.maxListeners) +
							newLine + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
				
			});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		
		int menuItemIndex = item.getItemId();
		
		// An item id of -1 carries no row position, so it goes to the base handler.
		if (menuItemIndex == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
		case 1 :
			// Ringtone
			if (ringtoneEnabled) {
				// Each sound type first needs write-settings access; without it the group and
				// position are stored and the user is sent to the system settings page, resuming
				// in onActivityResult.
				if (canWriteSettings())
					setSoundAfterPermission(1, menuItemIndex);
				else
					promptWriteSettingsPermission(1, menuItemIndex);
			}
			break;
		case 2 :
			// Notification
			if (notificationEnabled) {
				if (canWriteSettings())
					setSoundAfterPermission(2, menuItemIndex);
				else
					promptWriteSettingsPermission(2, menuItemIndex);
			}
			break;
		case 3 :
			// Alarm
			if (alarmEnabled) {
				if (canWriteSettings())
					setSoundAfterPermission(3, menuItemIndex);
				else
					promptWriteSettingsPermission(3, menuItemIndex);
			}
			break;
		case 4 :
			// Share track
			if (shareTrackEnabled) {
				// Share text comes from formatListeningText, falling back to the app name when the
				// result is empty.
				String share = null;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						share = formatListeningText(audioItem);
						if (share.length() == 0)
							share = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				if (share != null) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, share);
					startActivity(intent);
				}
			}
			break;
		case 6 :
			// Get Track Info
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(menuItemIndex);
				if (item1 != null) {
					// The item is stored before showing the dialog because onPrepareDialog reads
					// pendingInfoItem to start the lookup.
					pendingInfoItem = item1;
					showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
				}
			}
			break;
		// Download-then-play: builds a PendingIntent for AudioService PLAY carrying the track
		// index, playlist id, manager prefix, title and a second PendingIntent that reloads the
		// playlist file, then hands it to the cache service, or to a DOWNLOAD intent with AUTOPLAY
		// true when the cache service is not bound.
		case 11 :
			// Download now and play
			if (playlist != null) {
				AudioItem caching = playlist.getItem(menuItemIndex);
				if (caching != null && caching.isDownloadable() && !caching.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next, so the
					// play and load intents are kept apart.
					int playPendingIntentRequestCode = RequestCodes.next();
					
					String playlistId = playlist.id;
					String title = caching.title;
					Intent playIntent = new Intent("com.ixlerel.dev28802.app956785.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", menuItemIndex);
					playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
					playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_ID", playlistId);
					playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1602167269_a668bdb44c_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.TITLE", title);
					Intent playlistLoadIntent = Audioplayer_1602167269_a668bdb44c_PlaylistManager.createLoadIntent(this, AF_PLAYLIST_FILENAME);
					playIntent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							RequestCodes.next(), playlistLoadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this,
							playPendingIntentRequestCode, playIntent, 0);
					
					if (playPendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(caching.uri, false, true, playPendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", caching.uri);
							
							cacheIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY_INTENT", playPendingIntent);
							
							startService(cacheIntent);
						}
						getAudioEventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12 :
			// Download later
			if (playlist != null) {
				AudioItem caching12 = playlist.getItem(menuItemIndex);
				// Queue for later: live streams and non-downloadable items are skipped; without a
				// bound cache service the request goes through a DOWNLOAD intent with AUTOPLAY
				// false.
				if (caching12 != null && caching12.isDownloadable()) {
					if (!caching12.type.isLiveStream()) {
						if (cacheService != null)
							cacheService.enqueueDownload(caching12.uri);
						else {
							Intent cacheIntent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", caching12.uri);
							
							cacheIntent.putExtra("com.ixlerel.dev28802.app956785.extra.AUTOPLAY", false);
							
							startService(cacheIntent);
						}
					}
				}
			}
			break;
		case 13 :
			// Turn off caching of item
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.getItem(menuItemIndex);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}
			break;
		case 14 :
		// Both groups simply play the chosen row.
		case 15 :
			playTrack(menuItemIndex);
			getAudioEventName();
			getActivityTitleForAnalytics();
			break;
		case 16 :
			// Pause track
			if (audioService != null && playlist != null) {
				// Pause and stop act only on the row that is current in this playlist while the
				// service holds it; any other row is ignored.
				boolean success = playlist.isSame(audioService.getPlaylist()) ? playlist.isCurrentIndex(menuItemIndex) : false;
				if (success) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17 :
			// Stop track
			if (audioService != null && playlist != null) {
				boolean success = playlist.isSame(audioService.getPlaylist()) ? playlist.isCurrentIndex(menuItemIndex) : false;
				if (success) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18 :
			// Reset track
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Reset: on the current row it also seeks the player to 0; in both branches the
				// stored progress is zeroed only when the cache service is bound, and the list
				// redraws only if something changed.
				boolean success = playlist.isSame(audioService.getPlaylist()) ? playlist.isCurrentIndex(menuItemIndex) : false;
				if (success) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
					changed = true;
				}
				
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19 :
			// Remove from cache
			if (playlist != null) {
				AudioItem removing = playlist.getItem(menuItemIndex);
				if (removing != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(removing.uri);
					} else {
						Intent cacheIntent = new Intent("com.ixlerel.dev28802.app956785.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ixlerel.dev28802.app956785.extra.FROM_URI", removing.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default :
			// Groups not listed here go to the base handler; the listed ones return true even when
			// their guards made them do nothing.
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG_ID :
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
			// children; OK and cancel both clear showingTrackInfo so the dialog is not shown again
			// after recreation.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		case TRACK_INFO_PROGRESS_DIALOG_ID :
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling drops the task and the pending item so a later recreation does
					// not restart the lookup; with no task running, the cancel leaves the fields
					// as they are.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						
						pendingInfoItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
			});
			
			dialog = progressDialog;
			break;
		default :
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being retained across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
		
		outState.putString(KEY_LAST_SHOUTCAST_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is captured only while the info dialog is open; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The player type is read from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The guard prevents a second bind when onStart runs while a bind is already pending or
		// connected.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.ixlerel.dev28802.app956785.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if null, and onStop unregisters and nulls it, so every
		// start and stop pair registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app956785.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev28802.app956785.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev28802.app956785.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev28802.app956785.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev28802.app956785.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev28802.app956785.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Runs before the connection arrives, so with no service yet the controls show the idle
		// no-track state.
		updatePlaybackUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable playlists the manager's stored status decides the refresh: EXPANDED
		// re-expands, SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.resetAdState();
			PlaylistStatus status = Audioplayer_1602167269_a668bdb44c_PlaylistManager.getStoredStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// The playlist is saved unless the manager is already saving it.
			if (!Audioplayer_1602167269_a668bdb44c_PlaylistManager.isSaving(this))
				savePlaylistAsync();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still waiting for its connection is undone too.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulling the views makes the lazy setters look them up again; a null seekBar also ends
		// the progress polling loop.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onDestroy() {
		
		// A running lookup is cancelled so its callback does not show dialogs on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		
		audioService = null;
				
		super.onDestroy();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int itemColor) {
		// -1 means no swatch color, so the controls keep their background while the item color is
		// still applied.
		if (color != -1) {
			toolbarColor = color;
			
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null)
				llControls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(itemColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeOption != null) {
			SubMenu shuffleMenu = shuffleModeOption.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entry matching the current mode so the menu reflects
				// preferences changed from the buttons.
				MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}
		
		MenuItem repeatModeOption = menu.findItem(R.id.repeat_mode);
		if (repeatModeOption != null) {
			SubMenu repeatMenu = repeatModeOption.getSubMenu();
			
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				int destinationRepeatOptionId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
				case OFF :
					destinationRepeatOptionId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK :
					destinationRepeatOptionId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					destinationRepeatOptionId = R.id.repeat_mode_all;
					break;
				default :
					break;
				}
				
				MenuItem repeatModeItem = repeatMenu.findItem(destinationRepeatOptionId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track :
			// This entry always shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off :
			// Shuffle entries leave handled false, so the base class also receives them and
			// decides the return value.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on :
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off :
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all :
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.refresh :
			// The scroll position is saved before expanding so refreshPlaylistView can return to
			// it once the new list arrives.
			saveScrollPosition();
			expandPlaylist();

			getAudioEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share :
			// Share text prefers the service's now-playing title plus the current item's URL when
			// it is one, then the playlist's current item, then the app name.
			String share = "";
			
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					share = getString(R.string.listening_to, trackTitle);
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (share.length() > 0)
						share = share + " ";
					share = share + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
				share = formatListeningText(playlist.getCurrentItem());
				
			if (share.length() == 0)
				share = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, share);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop :
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default :
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is pinned to the toolbar with its own icon, or removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		
		// The refresh item is kept only when the playlist can be refreshed; if a spinner was
		// requested before the menu existed, startProgressWhenReady starts it now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen resumes the stored sound request when access
		// was granted, and clears it otherwise.
		if (requestCode == RESULT_SELECT_ALARM) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingRingtoneType != -1)
					setSoundAfterPermission(pendingPermissionCode, pendingRingtoneType);
			} else {
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group (1, 2 or 3) and pendingRingtoneType holds the
        // row position; the pending pair is cleared after any result.
        switch (requestCode) {
        case 1 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
        case 2 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
        case 3 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
        }
        
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the first fully visible row so the list returns there when it is rebuilt.
		saveScrollPosition();
		
		retainingInstance = false;
	}
	
	/**
	 * The pause button shows only when playing and the service holds this playlist; otherwise the
	 * play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = false;
		
		if (isPlaying)
			showPauseButton = isCurrentPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}
	
	private boolean isNewBadHtml(String newHtml) {
		// True for any non-null value that differs from the last recorded bad one, including when
		// nothing has been recorded yet.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}
	
	private boolean isCachedFile(String fileName) {
		// A file counts as cached only with a bound cache service, a non-empty name and an
		// existing file at the service's path.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		// Maps a RingtoneManager type to its label for toasts; any other type throws.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE :
			name = getString(R.string.ringtone); 
			break;
		case RingtoneManager.TYPE_NOTIFICATION :
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM :
			name = getString(R.string.alarm_sound);
			break;
		default :
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	/**
	 * Prepares a playlist for the service. If the service holds a list that does not match the
	 * field but is the same playlist, the current index is found by item, then by URI; a different
	 * playlist returns early without handing anything over. For example, service on item X at
	 * index 4 while the new list holds X at 2 gives index 2.
	 */
	private void updatePlaylistForService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist serviceTracks = audioService.getPlaylist();
			if (serviceTracks != null) {
				Playlist.checkLoaded();
				if (!serviceTracks.matches(this.playlist)) {
					if (!serviceTracks.isSame(playlist))
						return;
					
					int currentTrack = serviceTracks.getCurrentIndex();
					// Recomputed when the service's list has no current index or its current item
					// is not what the player reports.
					if (currentTrack == -1 || !AudioItem.areSame(serviceTracks.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = playlist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = playlist.indexOfUri(currentItem.uri);
						} else
							currentTrack = -1;
					}
					if (playlist.isValidIndex(currentTrack))
						playlist.setCurrentIndex(currentTrack);
				}
				
				// Copies the player state into the playlist so saveScrollPosition stores the
				// current state.
				playlist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}
	
	private void updatePlaybackUi() {
		// The seek bar is found again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					int currentPosition;

					// The title is taken from the service only when there is no title view yet, no
					// status text, or the no-track text, so an error message stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					// The variable is reused for the duration, and -1 shows 0:00.
					currentPosition = audioService.getDuration();
					setTotalTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				
				// A new listener is set on each call; user drags seek the player only when it
				// holds this playlist, while the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}						
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				boolean audioServicePlaying = audioService.isPlaying();
				updatePlayPauseButtons(audioServicePlaying);
				
			} else {
				// No service or another playlist: the bar is disabled, times and title reset, and
				// the list redrawn to clear row indicators.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);				
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}
	
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is missing, so the title survives into the
		// saved state.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	private void expandPlaylist() {
		// Hands the manager an empty playlist carrying the id, source, modes and owner, then asks
		// it to expand from the four resource arrays and save to the playlist file afterwards.
		Intent intent = new Intent("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.action.EXPAND",
				null, Audioplayer_1602167269_a668bdb44c.this.getApplicationContext(), Audioplayer_1602167269_a668bdb44c_PlaylistManager.class); 
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = AF_PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		final Playlist localPlaylist = expander.build();
		Audioplayer_1602167269_a668bdb44c_PlaylistManager.setCurrentPlaylist(localPlaylist);
		
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602167269_a668bdb44c_track_files);
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602167269_a668bdb44c_track_titles);
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602167269_a668bdb44c_track_descriptions);
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602167269_a668bdb44c_track_types);
		
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", Audioplayer_1602167269_a668bdb44c.AF_PLAYLIST_FILENAME);
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
	 * position.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (this.recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(
	        	this,
	        	this,
	        	this,
	        	playlist,
	        	R.layout.audio_list_row_audioplayer_1602167269_a668bdb44c));
	    } else {
	    	PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
	    	if (adapter != null)
	    		adapter.setPlaylist(playlist);
	    }
	    
	    restoreScrollPosition();
	    
	    if (playlist != null && audioService != null) {
			// Auto-play starts only if the player is stopped, or paused on another playlist; the
			// index is cleared even when playback was not started.
			if (autoPlayTrack >= 0) {
				boolean currentPlaylistIsTheActivityPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsTheActivityPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// With nothing to start the method returns early, leaving startPlaybackPending as
				// it is.
				if (!startPlaybackPending)
					return;
				
				boolean currentPlaylistIsTheActivityPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsTheActivityPlaylist))
					playTrack(0);
			}
			
			startPlaybackPending = false;
	    }
	}
	
	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences("com.ixlerel.dev28802.app956785.AudioActivity", Context.MODE_PRIVATE);
	}	
	
	private ShuffleMode getShuffleMode() {
		// loadShuffleModePref falls back to SEQUENTIAL when nothing is stored, so the playlist and
		// service fallbacks run only if getPlayerPreferences returns null.
		ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Sets the mode on both playlists. The service's list is shuffled only when hasSameOrder
	 * reports a different order from the local one, so a list that already matches is not
	 * reshuffled; the mode is then stored.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean mismatch = true;
				if (playlist != null)
					mismatch = !servicePlaylist.hasSameOrder(playlist);
				if (mismatch)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getShuffleMode sees the new value.
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// The service gets the mode through its setter, the local playlist through its field.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	private RepeatMode loadRepeatModePref() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
		return repeatMode;
	}
	
	private ShuffleMode loadShuffleModePref() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
			shuffleMode = ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}
	
	private void restoreScrollPosition() {
		// Uses the activity's own preferences file, not the player preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 (no row fully visible) is stored as 0; the player state and current index are
			// written alongside it.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE only recolors the existing drawable; the other cases also reset it to the
			// plain shuffle icon.
			switch (shuffleMode) {
			case SEQUENTIAL :
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE :
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default :
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// ONE_TRACK switches to the repeat-one drawable; in ALL_TRACKS the second
			// setColorFilter call replaces the first, so the button ends in activeColor.
			switch (repeatMode) {
			case OFF :
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK :
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS :
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default :
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the playlist cursor, then reads the item through the adapter, so nothing plays before
	 * refreshPlaylistView has set an adapter or while the service is unbound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(trackIndex);
		
		if (item != null && audioService != null) {
			
			// Connect player to playlist
			audioService.setPlaylist(playlist);
			// A new track always starts from the beginning.
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);
			
			// Start the service in play mode
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", trackIndex);
	        
	        startService(intent);
	        
	        // Nulling the title view makes updatePlaybackUi treat the title as unset and load the
	        // new track's text from the service.
	        trackTitleView = null;

	        // Bind to service if not already
	        if (!serviceBound) {
	        	// If not yet bound, the play intent itself is used to bind; the connection
	        	// callback then refreshes the controls.
	        	bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        } else
	        	updatePlaybackUi();
		}
	}
	
	/**
	 * Puts the playlist in the manager's shared slot before starting SAVE, since the intent
	 * carries only the file name.
	 */
	private void savePlaylistAsync() {
		Intent intent = new Intent("com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1602167269_a668bdb44c_PlaylistManager.class); 
		
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", Audioplayer_1602167269_a668bdb44c.AF_PLAYLIST_FILENAME);
		
		Audioplayer_1602167269_a668bdb44c_PlaylistManager.setCurrentPlaylist(playlist);
		
		this.startService(intent);
	}

	/**
	 * Asks the manager to load the playlist file; the max age travels as a long extra in
	 * milliseconds.
	 */
	private void loadPlaylistService(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.ixlerel.dev28802.app956785.Audioplayer_1602167269_a668bdb44c.PlaylistManager.action.LOAD",
				null,
				Audioplayer_1602167269_a668bdb44c.this,
				Audioplayer_1602167269_a668bdb44c_PlaylistManager.class
				);
		
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.FILENAME", Audioplayer_1602167269_a668bdb44c.AF_PLAYLIST_FILENAME);
		intent.putExtra("com.ixlerel.dev28802.app956785.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		
		startService(intent);
	}
	
	/**
	 * Stores the group and row, then offers the system write-settings page for this package; its
	 * result arrives in onActivityResult under RESULT_SELECT_ALARM, and any other answer clears
	 * the pending pair.
	 */
	private void promptWriteSettingsPermission(int permissionCode, int ringtoneType) {
		pendingPermissionCode = permissionCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE :
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev28802.app956785"));
							startActivityForResult(intent, RESULT_SELECT_ALARM);
							break;
						case DialogInterface.BUTTON_NEGATIVE :
							pendingPermissionCode = -1;
							pendingRingtoneType = -1;
							break;
						default :
							pendingPermissionCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
					}
					
				});
	}

	/**
	 * Second gate: storage write permission. If it is missing, a rationale dialog or a direct
	 * request uses the group as request code and the pending pair waits for
	 * onRequestPermissionsResult; otherwise the sound is set now and the pair is cleared.
	 */
	private void setSoundAfterPermission(int permissionCode, int ringtoneType) {
		pendingPermissionCode = permissionCode;
		pendingRingtoneType = ringtoneType;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE :
									ActivityCompat.requestPermissions(Audioplayer_1602167269_a668bdb44c.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE :
									pendingPermissionCode = -1;
									pendingRingtoneType = -1;
									break;
								default :
									pendingPermissionCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingRingtoneType = -1;
							}
							
						});
		    } else
		    	ActivityCompat.requestPermissions(
		    		Audioplayer_1602167269_a668bdb44c.this,
		    		new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
		    		permissionCode);
		    return;
		}
		
		switch (permissionCode) {
		case 1 :
			setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2 :
			setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3 :
			setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
			break;
		default :
			break;
		}
		
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * Needs mounted external storage, a valid row, an item that is not a live stream, and
	 * telephony for ringtones; it then starts SetRingtoneService with the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneFromItem(int positionInList, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(positionInList)) {
					item = playlist.getItem(positionInList);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.ixlerel.dev28802.app956785.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Joins album, artist and genre in parentheses after the title and appends the URI for URL
	 * items; title "Song", album "LP", genre "Rock" gives "Song (LP, Rock)". Without a title the
	 * URI is used instead, and the result is wrapped in the listening_to string.
	 */
	private String formatListeningText(AudioItem item) {
		String listeningText = "";
		
		if (item != null && item.title != null && item.title.length() > 0) {
			String trackTitle = item.title;
			String trackAlbum = item.album;
			String trackArtist = item.artist;
			String trackGenre = item.genre;
			
			boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			boolean hasGenre = trackGenre != null && trackGenre.length() > 0;
			
			String trackName = trackTitle;
			if (hasAlbum || hasArtist || hasGenre) {
				trackName += " (";
				if (hasAlbum) {
					trackName += trackAlbum;
					if (hasArtist)
						trackName += ", " + trackArtist;
					if (hasGenre)
						trackName += ", " + trackGenre;
				} else if (hasArtist) {
					trackName += trackArtist;
					if (hasGenre)
						trackName += ", " + trackGenre;
				} else if (hasGenre)
					trackName += trackGenre;
				
				trackName += ")";
			}
			
			if (item.isUrl()) {
				if (trackName.length() > 0)
					trackName += " ";
				trackName += item.uri;
			}
			
			listeningText += trackName;
			
		} else if (item != null)
			if (item.uri != null && item.uri.length() > 0)
				listeningText = item.uri;
		
		listeningText = getString(R.string.listening_to, listeningText);
		
		return listeningText;
	}
	
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this playlist, whatever its state.
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean canWriteSettings() {
		// Before Android M no special access is needed, so the check passes.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
		// without it.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Applies the given color, or the toolbar theme color for -1, to the player controls.
	 */
	private void applyThemeColors(int newColor) {
		// With -1 and no toolbar theme (id 0), activeColor keeps its previous value; inactiveColor
		// is derived from the theme's secondary text color, or equals activeColor without a theme.
		if (newColor == -1) {
			int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tt != 0) {
				newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainThemedContext(this, tt));
				activeColor = newColor;
			}
		} else
			activeColor = newColor;
		
		inactiveColor = activeColor;
		int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tt != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainThemedContext(this, tt), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * Stops the blink and leaves the time label visible; it only runs once the label has been
	 * looked up.
	 */
	private void startTitleBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void startTimeBlink() {
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the one showing instead of queueing.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by which.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * With a refresh item the spinner expands now; otherwise startProgressWhenReady lets
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		boolean needStartWhenReady = true;
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needStartWhenReady = false;
		}
		
		startProgressWhenReady = needStartWhenReady;
	}
	
	/**
	 * Also clears the deferred flag, so a menu built later will not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		startProgressWhenReady = false;
	}
	
}
