/*
 * Exercises Playlist on its own. It covers moving between tracks under each repeat mode,
 * shuffling, and the three ways lists are compared. It also covers building every track type
 * through PlaylistExpander, including a playlist fetched from a local HTTP server, and the
 * save-and-load round trip through PlaylistLoader with its failure cases. The playlist(size)
 * helper gives lists of equal size the same content and id.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist playlist(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".mp3";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("folder/playlist_1", "Title");
		// The file names also serve as titles and descriptions, and the types array is passed as
		// null.
		return expander.expand(files, files, files, null).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatModeAtBothEnds() {
		Playlist list = playlist(3);
		list.setCurrentIndex(2);
		// With no repeat mode, next at the last track and previous at the first both return false
		// and leave the index unchanged.
		assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertFalse(list.previous());
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps around: previous from index 0 goes to 2, and next from 2 goes back to
		// 0.
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the track only when the advance reason is COMPLETED; a manual next
		// still moves on, from 0 to 1.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void shuffledListPlaysEveryTrackOnceInItsOwnOrder() {
		Playlist list = playlist(8);
		list.setCurrentIndex(3);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		// Shuffling must keep the current track current, so both index 3 and its uri stay the
		// same.
		assertEquals(3, list.getCurrentIndex());
		assertEquals("track3.mp3", list.getCurrentItem().uri);

		// walk back to the start of the play order, then forward to its end
		while (list.previous()) {
		}
		// HashSet.add returns false on a repeat, so any track visited twice fails the assert; 8
		// distinct indices mean every track came exactly once.
		Set<Integer> played = new HashSet<>();
		do {
			assertTrue(played.add(list.getCurrentIndex()));
		} while (list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(8, played.size());
	}

	@Test
	public void sameListIdentityAndOrderTests() {
		Playlist list = playlist(5);
		Playlist copy = playlist(5);
		// matches is true for the list itself but false for an equal copy, whereas isSame and
		// hasSameOrder both accept the copy.
		assertTrue(list.matches(list));
		assertFalse(list.matches(copy));
		assertTrue(list.isSame(copy));
		assertTrue(list.hasSameOrder(copy));

		copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		do {
			copy.shuffle();
		} while (list.hasSameOrder(copy)); // a new order differs from the list's
		assertTrue(list.isSame(copy));
		// A different size or a different id makes isSame false.
		assertFalse(list.isSame(playlist(4)));
		Playlist other = playlist(5);
		other.id = "other";
		assertFalse(list.isSame(other));
	}

	@Test
	public void expanderBuildsTheKindsAndExpandsARemotePlaylist() throws IOException {
		try (LocalServer server = new LocalServer()) {
			// The m3u has a titled relative entry, which must resolve against the list's URL, and
			// an untitled absolute one, which takes its URL as its title.
			server.serve("/list.m3u", "audio/x-mpegurl",
					"#EXTM3U\n#EXTINF:12,First song\nsongs/one.mp3\n\nhttp://127.0.0.1:1/two.mp3\n");
			Playlist list = new Playlist.PlaylistExpander("f/playlist_0", "T").expand(
					new String[] {"a.mp3", "http://127.0.0.1:1/live", server.url("/list.m3u"), "http://127.0.0.1:1/b.mp3"},
					new String[] {"A", "Live", "List", "B"},
					new String[] {"dA", "dLive", "dList", "dB"},
					new String[] {Playlist.TYPE_ASSET, Playlist.TYPE_STREAM, Playlist.TYPE_PLAYLIST, Playlist.TYPE_FILE})
					.build();
			// Four inputs give five tracks because the remote playlist entry expands in place into
			// its two entries.
			assertEquals(5, list.size());
			assertEquals("f/playlist_0", list.folder);
			assertTrue(list.getItem(0).isAsset());
			assertTrue(list.getItem(1).type.isLiveStream());
			assertFalse(list.getItem(1).isDownloadable());
			assertEquals("First song", list.getItem(2).title);
			assertEquals(server.url("/songs/one.mp3"), list.getItem(2).uri);
			// Tracks taken from a remote playlist carry the description given for the playlist
			// entry.
			assertEquals("dList", list.getItem(2).description);
			assertEquals("http://127.0.0.1:1/two.mp3", list.getItem(3).title);
			assertTrue(list.getItem(4).isDownloadable());
		}
		// a remote playlist that cannot be fetched gives no playlist
		assertNull(new Playlist.PlaylistExpander("f", "T").expand(new String[] {"http://127.0.0.1:1/x.m3u"},
				new String[] {"X"}, new String[] {""}, new String[] {Playlist.TYPE_PLAYLIST}).build());
	}

	@Test
	public void saveThenLoadKeepsTheListAndGivesTheSaveTime() throws IOException {
		Playlist list = playlist(3);
		list.getItem(1).artist = "Artist";
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		// Set after shuffling, so index 2 is saved along with the shuffled order.
		list.setCurrentIndex(2);
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(list).save(context, "saved.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "saved.json");
		assertFalse(loader.isCancelled() || loader.hasFailed());
		// The loader's timestamp is the save time, so it must fall between the time taken before
		// saving and now.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.isSame(list));
		assertTrue(loaded.hasSameOrder(list));
		assertEquals("folder/playlist_1", loaded.id);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
	}

	@Test
	public void missingAndCorruptFilesFailAsTheManagersExpect() throws IOException {
		try {
			// A missing file must surface as FileNotFoundException, which the managers tell apart
			// from other load failures.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{not json".getBytes());
		}
		try {
			new Playlist.PlaylistLoader().load(context, "bad.json");
			throw new AssertionError("no IOException");
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException expected) {
			assertNotNull(expected.getMessage());
		}
	}
}
