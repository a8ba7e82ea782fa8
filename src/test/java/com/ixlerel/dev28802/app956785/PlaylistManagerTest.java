/*
 * Runs the same expand, save, load and cancel scenarios against each screen's PlaylistManager
 * service, which is found by reflection from the id in each parameter row. Intents are started
 * through the application and delivered by TestSystem. Outcomes are read back from the broadcasts
 * the service sends through LocalBroadcastManager and from the STATUS string in its shared
 * preferences. The current playlist is read and written through a static setter and getter whose
 * names differ between managers, and every test starts from an empty playlist that carries the
 * screen's id.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each manager through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row gives the screen id suffix, then the names of that manager's static setter and
		// getter for its playlist; the first row's manager uses different names from the other
		// three.
		return Arrays.asList(new Object[][] {
				{"21e9f2a9fa", "setLastPlaylist", "getLastPlaylist"},
				{"a668bdb44c", "setCurrentPlaylist", "getCurrentPlaylist"},
				{"a7e4d31d22", "setCurrentPlaylist", "getCurrentPlaylist"},
				{"c7b6709392", "setCurrentPlaylist", "getCurrentPlaylist"}});
	}

	/**
	 * All managers share this one key prefix for extras, while actions and broadcasts use the
	 * per-screen prefix built in the constructor.
	 */
	private static final String EXTRA = "com.ixlerel.dev28802.app956785.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final TestSystem system = new TestSystem();
	private final List<String> broadcasts = new ArrayList<>();
	private final String screen;
	private final String setter;
	private final String getter;
	private final String prefix;
	private Class<? extends Service> manager;

	public PlaylistManagerTest(String id, String setter, String getter) {
		this.screen = "Audioplayer_1602167269_" + id;
		this.setter = setter;
		this.getter = getter;
		// The prefix ends with a dot; status() drops that dot to get the name of the shared
		// preferences file.
		this.prefix = "com.ixlerel.dev28802.app956785." + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		// The service class name is the screen name with "_PlaylistManager" appended, in the
		// test's own package.
		manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
				.asSubclass(Service.class);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix and "broadcast." so the recorded list holds only bare names
				// such as "PLAYLIST_LOADED".
				broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
			}
		}, filter);
		// Seeding the static playlist here means no test depends on what an earlier test left in
		// it, and the expand test expects this id to be kept.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.id = screen + "/playlist";
		setCurrent(seed.build());
	}

	private void setCurrent(Playlist playlist) throws Exception {
		Method method = manager.getDeclaredMethod(setter, Playlist.class);
		method.setAccessible(true);
		// The setter is static, hence the null target; setAccessible lets the test call it
		// whatever its visibility.
		method.invoke(null, playlist);
	}

	private Playlist current() throws Exception {
		Method method = manager.getDeclaredMethod(getter);
		method.setAccessible(true);
		return (Playlist) method.invoke(null);
	}

	private PlaylistStatus status() {
		// A missing STATUS reads as "UNKNOWN", so valueOf needs that constant in PlaylistStatus;
		// any string that is not a constant would throw.
		return PlaylistStatus.valueOf(app.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
				Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
	}

	private Intent intent(String action) {
		// Naming the manager class makes the intent explicit, which TestSystem needs to find the
		// service; every action gets the screen's default file name unless a test overrides that
		// extra.
		return new Intent(prefix + "action." + action, null, app, manager)
				.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
	}

	private int array(String name) throws ReflectiveOperationException {
		// Reads a resource id from R.array by field name: for the name "files" this is
		// "Audioplayer_1602167269_c7b6709392_track_files" on that screen.
		return R.array.class.getField(screen + "_track_" + name).getInt(null);
	}

	private Intent expand(boolean save) throws ReflectiveOperationException {
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	private void start(Intent intent) {
		// startService only queues the intent; deliver() hands it to the service and waits until
		// that work, and anything it starts, is done.
		app.startService(intent);
		system.deliver();
	}

	@Test
	public void expandBuildsTheListFromTheArraysAndSavesItWhenAsked() throws Exception {
		// a play request waits in the player service for the list being expanded
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		// The play request names the seeded playlist id and track 1 before the list exists; the
		// last assert checks that AudioService took the two tracks once expanding ended.
		audio.onStartCommand(new Intent(audio.getPlayAction())
				.putExtra("com.ixlerel.dev28802.app956785.extra.TRACK_INDEX", 1)
				.putExtra("com.ixlerel.dev28802.app956785.extra.PLAYLIST_ID", screen + "/playlist"), 0, 1);
		start(expand(false));
		assertEquals(PlaylistStatus.EXPANDED, status());
		assertEquals(List.of("PLAYLIST_EXPANDED"), broadcasts);
		Playlist expanded = current();
		assertEquals(2, expanded.size());
		assertEquals("First tone", expanded.getItem(0).title);
		assertTrue(expanded.getItem(1).isAsset());
		assertEquals(screen + "/playlist", expanded.id);
		assertEquals(2, audio.getPlaylist().size());

		// A second expand with saving on must end in SAVED and leave the file in the app's files
		// directory.
		start(expand(true));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
	}

	@Test
	public void saveThenLoadIsFreshAndStaleWhenOlderThanTheMaxAge() throws Exception {
		start(expand(false));
		Playlist saved = current();
		start(intent("SAVE"));
		assertEquals(PlaylistStatus.SAVED, status());
		// Clearing the current playlist makes the LOAD below the only source for current().
		setCurrent(null);

		start(intent("LOAD"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
		assertTrue(current().isSame(saved));

		// The sleep makes the saved file a few milliseconds old, so a maximum age of 1 ms counts
		// it as stale.
		Thread.sleep(5);
		start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void loadOfAMissingFileIsNotFoundAndOfOneWithoutTracksAnError() throws Exception {
		start(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);

		// A file holding "{}" parses but has no items, and this must be reported as ERROR_LOADING,
		// not NOT_FOUND.
		try (java.io.FileOutputStream out = app.openFileOutput("empty.json", Context.MODE_PRIVATE)) {
			out.write("{}".getBytes());
		}
		start(intent("LOAD").putExtra(EXTRA + "FILENAME", "empty.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
		// CANCEL goes straight to onStartCommand and onHandleIntent is then called on the test
		// thread, so the cancel is in before the expand runs; deliver() only drains what that work
		// starts.
		Service service = system.service(manager);
		service.onStartCommand(intent("CANCEL"), 0, 1);
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, expand(false));
		system.deliver();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(List.of("ERROR"), broadcasts);
	}

	@Test
	public void cancelDuringALoadEndsInTheCancelledStatus() throws Exception {
		// A pipe in place of the file holds the load until the cancel is in.
		java.io.File file = app.getFileStreamPath(screen + "_playlist.json");
		file.getParentFile().mkdirs();
		// Opening a named pipe for reading blocks until the writer thread opens it, which keeps
		// the load in LOADING; this needs a mkfifo command on the host.
		assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
		Thread writer = new Thread(() -> {
			try {
				// The delay gives the loop below time to see LOADING and send CANCEL before any
				// data arrives.
				Thread.sleep(300);
				try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
					out.write("{\"items\": []}".getBytes());
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		writer.start();
		app.startService(intent("LOAD"));
		// deliverNext hands over the LOAD without waiting, because its work stays blocked on the
		// pipe.
		system.deliverNext();
		// Polls the status from the test thread until the service's worker thread has written
		// LOADING.
		while (status() != PlaylistStatus.LOADING) {
			Thread.sleep(5);
		}
		app.startService(intent("CANCEL"));
		system.deliver();
		// Joining the writer makes sure the pipe was written and the blocked read has ended before
		// the status is checked.
		writer.join();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
	}
}
