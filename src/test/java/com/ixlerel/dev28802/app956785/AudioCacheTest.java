/*
 * Drives AudioCacheService and FileDownloader end to end against a LocalServer on the loopback
 * address. The service is started with action intents, and results are read from local broadcasts,
 * the cache's own queries and the files on disk. setUp makes AsyncTasks run inline, registers one
 * receiver for the five cache broadcasts and takes the service instance from TestSystem. tearDown
 * destroys that instance and stops the server. Each test sends an intent, calls system.deliver(),
 * then checks the suffix of the last broadcast and the item's CacheState.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * This is the prefix of the service's action and broadcast names. send appends "action." and a
	 * name to it, and last strips "broadcast." from the received action.
	 */
	private static final String CACHE = "com.ixlerel.dev28802.app956785.AudioCache.";
	private static final String EXTRA = "com.ixlerel.dev28802.app956785.extra.";
	/**
	 * Only the length of this array is used, compared with the size of the downloaded file.
	 */
	private static final byte[] AUDIO = new byte[3000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final TestSystem system = new TestSystem();
	private final List<Intent> broadcasts = new ArrayList<>();
	private LocalServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Every AsyncTask body runs on the calling thread when the task is executed, so downloads
		// need no waiting in the tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// /page.mp3 keeps an audio extension but answers text/html. anHtmlAnswerEndsInAnError
		// relies on the content type, not the extension, deciding the outcome.
		server = new LocalServer().serve("/song.mp3", "audio/mpeg", AUDIO)
				.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
		IntentFilter filter = new IntentFilter();
		// A broadcast carrying a category the filter lacks is not delivered, so CATEGORY_DEFAULT
		// is added to let broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction(CACHE + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		cache = system.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// the broadcast manager outlives the test: the service's receivers must not
		cache.onDestroy();
		server.close();
	}

	private void send(String action, String uri) {
		// The action name and the FROM_URI extra make up the whole request. This helper is used
		// for both DOWNLOAD and DELETE.
		app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri));
		system.deliver();
	}

	private String last() {
		// Returns the suffix of the newest broadcast, for example "DOWNLOADED". It throws
		// IndexOutOfBoundsException if nothing has been broadcast yet.
		return broadcasts.get(broadcasts.size() - 1).getAction().substring((CACHE + "broadcast.").length());
	}

	@Test
	public void downloadPutsTheFileInTheCacheAndDeleteRemovesIt() {
		String uri = server.url("/song.mp3");
		send("DOWNLOAD", uri);
		assertEquals("DOWNLOADED", last());
		// getFilePath maps the URI to a file, and the next line requires that file to sit directly
		// in getCacheDirectory().
		File file = new File(cache.getFilePath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertEquals(AUDIO.length, file.length());
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
		// a request for a cached file starts no download and leaves no download notification
		send("DOWNLOAD", uri);
		// isForegroundStopped reads true once stopForeground has been called after the last
		// startForeground.
		assertTrue(shadowOf(cache).isForegroundStopped());

		send("DELETE", uri);
		assertEquals("DELETED", last());
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void anHtmlAnswerEndsInAnError() {
		String uri = server.url("/page.mp3");
		send("DOWNLOAD", uri);
		assertEquals("ERROR", last());
		// The first broadcast must carry an error message that names the rejected content type.
		assertTrue(broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
		// The rejected answer must leave no file behind, not even a partial one.
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void aCancelDuringADownloadEndsInCancelledAndTheQueueGoesOn() {
		String uri = server.url("/slow.mp3");
		String song = server.url("/song.mp3");
		// Posts through this handler run on the main looper, not on the server's thread, which is
		// the thread the other tests call the service from.
		Handler main = new Handler(Looper.getMainLooper());
		server.serve("/slow.mp3", "audio/mpeg", () -> {
			// the user queues another download and cancels this one while the server is answering
			main.post(() -> cache.enqueueDownload(song));
			main.post(() -> cache.cancelDownload(uri));
			// Both posts are queued before the 300 ms pause, and the body is sent only after it.
			Thread.sleep(300);
			return AUDIO;
		});
		send("DOWNLOAD", uri);
		// The cancelled item must end CANCELLED rather than ERROR, and with no file on disk.
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		// the queued download still runs, and the cancel request is not taken for a download
		assertTrue(cache.isCached(song));
		// No ERROR broadcast may appear anywhere in the list, so neither the cancel nor the queued
		// song may be reported as a failure.
		assertFalse(broadcasts.stream().anyMatch(intent -> intent.getAction().endsWith("ERROR")));
	}

	@Test
	public void aDownloadIntoAFolderTakesItsNameFromTheAddress() {
		// FileDownloader is started directly. TO_PATH names a directory, so the file name must
		// come from the URL, here "song.mp3".
		app.startService(new Intent(app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", server.url("/song.mp3"))
				.putExtra(EXTRA + "TO_PATH", app.getCacheDir().getPath()));
		system.deliver();
		assertEquals(AUDIO.length, new File(app.getCacheDir(), "song.mp3").length());
	}

	@Test
	public void aSavedCacheLoadsInANewServiceAndMergesAnotherFile() throws IOException {
		String uri = server.url("/song.mp3");
		// setCurrentFile names the file the map is saved to, and deliver runs whatever work that
		// call starts before the download begins.
		cache.setCurrentFile("audio_cache.dat");
		system.deliver();
		send("DOWNLOAD", uri);
		// SAVE_CACHE carries no URI. The SAVED broadcast confirms that the write finished.
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
		system.deliver();
		assertEquals("SAVED", last());

		// a new service instance, as after a restart
		cache.onDestroy();
		system.deliver();
		// registerCacheMap is static, so the entry for this file name would survive the old
		// instance. Clearing it means the restarted service's isCached result must come from the
		// saved file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// A new TestSystem yields a separate AudioCacheService instance.
		AudioCacheService restarted = new TestSystem().service(AudioCacheService.class);
		restarted.setCurrentFile("audio_cache.dat");
		new TestSystem().deliver();
		assertTrue(restarted.isCached(uri));

		// another screen's file: its items join the current map and the file goes
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFlag("http://127.0.0.1:1/other.mp3", true);
		assertTrue(AudioCacheSaver.save(app, "screen_cache.dat", other));
		restarted.mergeAndDeleteFile("screen_cache.dat");
		new TestSystem().deliver();
		assertTrue(restarted.isCached("http://127.0.0.1:1/other.mp3"));
		assertTrue(restarted.isCached(uri));
		// After the merge, the other file must be gone while both the old URI and the merged URI
		// stay cached.
		assertFalse(app.getFileStreamPath("screen_cache.dat").exists());
	}
}
