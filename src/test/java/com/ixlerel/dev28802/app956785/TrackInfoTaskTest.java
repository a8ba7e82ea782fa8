/*
 * Tests the background lookups of track information. StreamInfoTask reads a stream server's status
 * page and parses its comma-separated line. AssetInfoTask and FileInfoTask read tags through
 * MediaMetadataRetriever, whose shadow returns the metadata registered for each data source. Every
 * listener appends to reports, so both the values and their order are checked.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/**
	 * Holds the callbacks in arrival order: PlaylistResult objects, "page code" strings from
	 * onError, tag lists, and TrackInfo or null.
	 */
	private final List<Object> reports = new ArrayList<>();

	private StreamInfoTask streamTask() {
		return new StreamInfoTask(new StreamInfoTask.PlaylistListener() {
			@Override
			public void onResult(PlaylistResult result) {
				reports.add(result);
			}

			@Override
			public void onError(String html, int code) {
				reports.add(html + " " + code);
			}
		});
	}

	@Test
	public void streamStatusLineIsParsedAndAnHtmlPageIsAnError() throws Exception {
		// Running background work on the calling thread makes each lookup finish inside execute;
		// idling the main looper then delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try (LocalServer server = new LocalServer()) {
			server.serve("/7.html", "text/html",
					"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>5,1,10,100,4,128,Band - Song, live</body></html>");
			// Only "/7.html" is served, so a result can arrive only if the task fetches that page
			// from the same server as the stream URL.
			streamTask().execute(server.url("/;stream.mp3"));
			ShadowLooper.idleMainLooper();
			PlaylistResult result = (PlaylistResult) reports.get(0);
			// The seven fields map in order to current listeners, status, peak, max, unique,
			// bitrate and title; the title keeps its own comma, so only the first six commas
			// split.
			assertEquals(5, result.currentListeners);
			assertEquals(1, result.serverStatus);
			assertEquals(10, result.peakListeners);
			assertEquals(100, result.maxListeners);
			assertEquals(4, result.uniqueListeners);
			assertEquals(128, result.bitrate);
			assertEquals("Band - Song, live", result.getSongTitle());
		}
		reports.clear();
		try (LocalServer server = new LocalServer()) {
			server.serve("/7.html", "text/html", "<html><body>Not found</body></html>");
			String stream = server.url("/live");
			streamTask().execute(stream);
			ShadowLooper.idleMainLooper();
			// A page without the status line gives onError with the stream URL and -1, followed by
			// an empty result, in that order.
			assertEquals(List.of(stream + " -1", PlaylistResult.empty()), reports);
		}
	}

	@Test
	public void cancelledLookupReportsNothing() throws Exception {
		try (LocalServer server = new LocalServer()) {
			server.serve("/7.html", "text/html", () -> {
				// The delayed response keeps the task fetching long enough for cancel(true) to
				// land while it is still busy.
				Thread.sleep(300);
				return "<body>1,1,1,1,1,1,x</body>".getBytes();
			});
			StreamInfoTask task = streamTask();
			task.execute(server.url("/"));
			task.cancel(true);
			// Waits past the server's delay, so any result the task would post has been posted
			// before the looper is idled.
			Thread.sleep(500);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertTrue(task.isCancelled());
			// A cancelled task must call neither listener method.
			assertTrue(reports.isEmpty());
		}
	}

	@Test
	public void tagLookupsReturnTheTagsOfAnAssetAndOfAUrl() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = RuntimeEnvironment.getApplication();
		AssetFileDescriptor descriptor =
				context.getAssets().openFd("Audioplayer_1602167269_c7b6709392/playlist_1/track_1.wav");
		// The shadow matches metadata by data source, so the key is built from the same
		// descriptor, offset and length the task receives.
		DataSource asset = DataSource.toDataSource(descriptor.getFileDescriptor(),
				descriptor.getStartOffset(), descriptor.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		// The asset listener gets title, album, artist and year as four separate values, stored
		// here as one list.
		new AssetInfoTask((title, album, artist, year) -> reports.add(List.of(title, album, artist, year)))
				.execute(descriptor);

		String url = "http://127.0.0.1:1/song.mp3";
		// A URL source is keyed with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		new FileInfoTask(reports::add).execute(url);
		// a file without tags gives no info
		new FileInfoTask(reports::add).execute("http://127.0.0.1:1/none.mp3");
		ShadowLooper.idleMainLooper();

		assertEquals(List.of("Tone", "Tones", "Sine", "2026"), reports.get(0));
		TrackInfo info = (TrackInfo) reports.get(1);
		assertEquals("Singer", info.artist);
		// A tag that was not registered comes back as a null field.
		assertNull(info.album);
		// The null is a real entry in reports, and assertSame checks that it is null rather than
		// some other value.
		assertSame(null, reports.get(2));
	}
}
