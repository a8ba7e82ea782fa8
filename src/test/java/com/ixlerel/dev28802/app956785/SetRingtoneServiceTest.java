/*
 * Checks that SetRingtoneService turns an audio item into the default sound of the asked type. It
 * does this both for an asset under a playlist folder and for a file fetched from a local HTTP
 * server. A small ContentProvider is registered under the MediaStore authority and records each
 * inserted row, so the test can read the written file path, the type flag, and the id the new
 * default points to. Outcomes come from the service's local broadcasts, with the prefix removed.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "com.ixlerel.dev28802.app956785.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> outcomes = new ArrayList<>();

	/** The device's MediaStore: it keeps the rows and tells their MIME type. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because the provider instance is created by Robolectric, so the test reads the
		 * rows through the class; onCreate clears it so each test starts empty.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			rows.clear();
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids are 1-based positions in rows, so the first insert gets id 1 and the second id
			// 2; the default ringtone URIs below are compared against these ids.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Looks the row back up by the id that insert returned and answers with its MIME type
			// column.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				outcomes.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	private void set(AudioItem item, String folder, int type) {
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", folder)
				.putExtra(PREFIX + "RINGTONE_TYPE", type));
		// Delivers the start to the service and waits until its work, and any services it started,
		// are done.
		new TestSystem().deliver();
	}

	private ContentValues lastInsert() {
		return MediaProvider.rows.get(MediaProvider.rows.size() - 1);
	}

	@Test
	public void anAssetAndARemoteTrackBecomeTheDefaultOfTheAskedType() throws Exception {
		set(new AudioItem("track_1.wav", "First tone", "", AudioItem.Type.ASSET),
				"Audioplayer_1602167269_c7b6709392/playlist_1", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(List.of("RINGTONE_SET"), outcomes);
		// The DATA column holds the path of the copy the service wrote, and that copy's length
		// shows the asset's bytes were copied out.
		File copied = new File(lastInsert().getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(4044, copied.length());
		assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		// The new notification default must point at the inserted row, id 1, under the external
		// audio URI.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		try (LocalServer server = new LocalServer()) {
			// The server answers with 1234 zero bytes typed as audio/mpeg, and the item is set
			// with a null folder.
			server.serve("/bell.mp3", "audio/mpeg", new byte[1234]);
			set(new AudioItem(server.url("/bell.mp3"), "Bell", "", AudioItem.Type.FILE), null,
					RingtoneManager.TYPE_ALARM);
		}
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), outcomes);
		assertEquals(1234, new File(lastInsert().getAsString(MediaStore.MediaColumns.DATA)).length());
		assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aMissingAssetEndsInAnError() {
		set(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), "nowhere",
				RingtoneManager.TYPE_RINGTONE);
		// An asset name that is absent from its folder must end in a single ERROR broadcast and no
		// RINGTONE_SET.
		assertEquals(List.of("ERROR"), outcomes);
	}
}
