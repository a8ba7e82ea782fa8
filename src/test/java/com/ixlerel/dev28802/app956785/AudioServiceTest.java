/*
 * Exercises AudioService directly, without an activity. setUp gives ShadowMediaPlayer a one-second
 * length for every source and listens to the service's local STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts. It then binds to obtain the service object and
 * loads a two-track playlist. Tests call onStartCommand with the service's own action strings and
 * idle the main looper, where the shadow player's prepare, completion and error events run.
 * States, titles and error messages are collected in order in three lists.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String BROADCAST = "com.ixlerel.dev28802.app956785.broadcast.";
	private static final String EXTRA = "com.ixlerel.dev28802.app956785.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// the device's decoder: each track lasts a second, the one named "bad" fails after 100 ms
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			// 1000 ms is the length getDuration reports below, and the 0 is the shadow player's
			// preparation delay.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			if (source.equals(DataSource.toDataSource("http://127.0.0.1:1/bad.mp3"))) {
				// The error is raised 100 ms into playback, and its two codes are passed to the
				// player's error listener as they stand.
				info.scheduleErrorAtOffset(100, 1, -1004);
			}
			return info;
		});
		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(BROADCAST + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Broadcasts are sorted by extra, not by action. One with STATE is a state change,
				// one with ERROR_MESSAGE is an error, and anything else is taken as a title
				// change.
				if (intent.hasExtra(EXTRA + "STATE")) {
					states.add(intent.getStringExtra(EXTRA + "STATE"));
				} else if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
					errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
				} else {
					texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
				}
			}
		}, filter);

		Intent bind = new Intent("com.ixlerel.dev28802.app956785.audio.action.START");
		// Only create() is run. The tests call onStartCommand themselves instead of going through
		// the controller's start step.
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) created.onBind(bind);
		service = binder.serviceReference.get();
		// The default list has two TYPE_FILE tracks on port 1, titled One and Two, with empty
		// descriptions. The shadow player only matches these URLs by source.
		service.setPlaylist(new Playlist.PlaylistExpander("list", "List").expand(
				new String[] {"http://127.0.0.1:1/one.mp3", "http://127.0.0.1:1/two.mp3"},
				new String[] {"One", "Two"}, new String[] {"", ""},
				new String[] {Playlist.TYPE_FILE, Playlist.TYPE_FILE}).build());
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		// Start id 1 is used for every call. The looper runs right after, so prepare and the state
		// broadcasts land before the caller asserts. Index -1 is passed for actions that need no
		// track.
		service.onStartCommand(intent, 0, 1);
		ShadowLooper.idleMainLooper();
	}

	private boolean notificationShown() {
		// A notification counts as shown only when one was posted and stopForeground has not been
		// called since.
		return shadowOf(service).getLastForegroundNotification() != null
				&& !shadowOf(service).isForegroundStopped();
	}

	@Test
	public void playsABundledTrackAndReportsItsStateAndTitle() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "Audioplayer_1602167269_c7b6709392/playlist_1";
		service.setPlaylist(expander.fromResources(context,
				R.array.Audioplayer_1602167269_c7b6709392_track_files,
				R.array.Audioplayer_1602167269_c7b6709392_track_titles,
				R.array.Audioplayer_1602167269_c7b6709392_track_descriptions,
				R.array.Audioplayer_1602167269_c7b6709392_track_types).build());
		// Index 1 picks the second bundled track, whose title is "Second tone".
		send(service.getPlayAction(), 1);
		// One play gives exactly two state changes, Preparing and then Playing once the shadow
		// player reports it is prepared.
		assertEquals(List.of("Preparing", "Playing"), states);
		assertEquals(List.of("Second tone"), texts);
		assertEquals(1000, service.getDuration());
		assertTrue(service.hasTrack());
		assertTrue(notificationShown());

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		assertEquals("Second tone", service.getNowPlayingText());

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// After stop, the position reads -1, not 0.
		assertEquals(-1, service.getCurrentPosition());
		assertFalse(notificationShown());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("Two", service.getNowPlayingText());
		// Next on the last track under the default repeat mode leaves the title at "Two", so there
		// is no wrap-around.
		send(service.getNextAction(), -1);
		assertEquals("Two", service.getNowPlayingText());
		// Only ALL_TRACKS wraps, so next goes from Two to One and previous goes back from One to
		// Two.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getNextAction(), -1);
		assertEquals("One", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals("Two", service.getNowPlayingText());
	}

	@Test
	public void endOfTrackMovesOnOrStopsAsTheModeSays() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// 1500 ms covers the 1000 ms track and its restart under ONE_TRACK. That gives a second
		// Preparing and Playing pair with the same title.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states);
		assertEquals("Two", service.getNowPlayingText());

		// With OFF set while track two repeats, its end within the next 1500 ms stops the service
		// and drops the notification.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());
		assertFalse(notificationShown());

		// Starting at track 0 under OFF, completion moves on to track 1, so OFF stops only after
		// the last track, as the steps above show.
		send(service.getPlayAction(), 0);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals("Two", service.getNowPlayingText());
	}

	@Test
	public void playerErrorIsBroadcastWithAMessage() {
		service.setPlaylist(new Playlist.PlaylistExpander("list", "List").expand(
				new String[] {"http://127.0.0.1:1/bad.mp3"}, new String[] {"Bad"}, new String[] {""},
				new String[] {Playlist.TYPE_FILE}).build());
		send(service.getPlayAction(), 0);
		// The error scheduled at 100 ms fires within this 500 ms idle.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(1, errors.size());
		// The message must name the track title "Bad", and the message also serves as the
		// assertion's failure text.
		assertTrue(errors.get(0), errors.get(0).contains("Bad"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayRequestForAnotherListWaitsForItsManagerToLoadIt() throws Exception {
		// This list's id names the manager's folder, not "list", and its track types are passed as
		// null.
		Playlist saved = new Playlist.PlaylistExpander("Audioplayer_1602167269_c7b6709392/playlist_1", "Saved")
				.expand(new String[] {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3"},
						new String[] {"A", "B"}, new String[] {"", ""}, null).build();
		// save writes the list under the same file name that loadIntent is given next.
		new Playlist.PlaylistLoader(saved).save(context, "Audioplayer_1602167269_c7b6709392_playlist.json");
		Intent load = Audioplayer_1602167269_c7b6709392_PlaylistManager.loadIntent(context,
				"Audioplayer_1602167269_c7b6709392_playlist.json");
		// The play intent names a different playlist id and carries a PendingIntent that starts
		// the manager with that file.
		Intent play = new Intent(service.getPlayAction())
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", saved.id)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		// The service must not play index 1 of its current list; it stays stopped until the other
		// list arrives.
		assertTrue(service.isStopped());
		new TestSystem().deliver();
		// After delivery, the service must hold the saved list and be playing its index 1, "B".
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals("B", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
