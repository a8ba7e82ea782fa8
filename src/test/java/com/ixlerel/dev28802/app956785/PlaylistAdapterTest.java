/*
 * Builds a two-track playlist from resource arrays and shows it through PlaylistAdapter in a
 * RecyclerView inside a real activity. It then checks that each row shows its track's title and
 * description, and that only the current track's row is activated. It also checks that a tap
 * reports the row's position to the click callback, while a long press reports it to the
 * context-menu callback.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		Playlist playlist = expander.fromResources(activity,
				R.array.Audioplayer_1602167269_c7b6709392_track_files,
				R.array.Audioplayer_1602167269_c7b6709392_track_titles,
				R.array.Audioplayer_1602167269_c7b6709392_track_descriptions,
				R.array.Audioplayer_1602167269_c7b6709392_track_types).build();
		// Making index 1 current is what should leave the second row activated and the first one
		// not.
		playlist.setCurrentIndex(1);
		List<Integer> taps = new ArrayList<>();
		List<Integer> menus = new ArrayList<>();
		PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add,
				(ContextMenu menu, int position) -> {
					// The position is recorded before a menu item is added, so the long press
					// below can be checked from the list alone.
					menus.add(position);
					menu.add(0, position, 0, "Track info");
				},
				playlist, R.layout.audio_list_row_audioplayer_1602167269_c7b6709392);
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		// Runs the pending main-thread work so the layout pass creates the child rows before they
		// are read by index.
		ShadowLooper.idleMainLooper();

		View first = recycler.getChildAt(0);
		View second = recycler.getChildAt(1);
		assertEquals("First tone", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		assertEquals("A half-second tone at 660 Hz",
				((TextView) second.findViewById(R.id.row_description)).getText().toString());
		assertFalse(first.isActivated());
		assertTrue(second.isActivated());
		assertEquals(playlist.getItem(1), adapter.getItem(1));

		// The tap on the second row must reach the click callback with position 1 and nothing
		// else.
		second.performClick();
		assertEquals(List.of(1), taps);
		// A long press opens a context menu on the row, which the adapter must route to the menu
		// callback with position 0.
		first.performLongClick();
		assertEquals(List.of(0), menus);
	}
}
