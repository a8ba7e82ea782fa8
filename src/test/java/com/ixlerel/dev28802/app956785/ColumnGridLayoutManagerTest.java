/*
 * Checks that ColumnGridLayoutManager keeps the span count it was given while its RecyclerView has
 * no measured width, then replaces it with a count derived from that width. The xxhdpi qualifier
 * fixes three pixels per dp, so 1600 pixels is about 533dp against the 360dp reference. With that
 * width and a given count of 2, the test expects 3 columns, both the first time the view is laid
 * out and after it is attached again.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class ColumnGridLayoutManagerTest {

	@Test
	public void columnCountFollowsTheWidthOnceLaidOut() {
		// the theme's reference width is 360dp, 1080 pixels at this density
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		FrameLayout root = new FrameLayout(activity);
		// The recycler gets 1600 by 400 pixels, wider than the 1080-pixel reference.
		root.addView(recycler, new FrameLayout.LayoutParams(1600, 400));
		activity.setContentView(root);
		// attached, but not measured yet: the given count stays
		assertEquals(2, manager.getSpanCount());

		// Layout happens only when the looper runs. Before this call, the width is not yet known.
		ShadowLooper.idleMainLooper();
		assertEquals(1600, recycler.getWidth());
		assertEquals(3, manager.getSpanCount());

		// attached again at the same width: the count is worked out from the given 2 again
		root.removeView(recycler);
		root.addView(recycler, new FrameLayout.LayoutParams(1600, 400));
		ShadowLooper.idleMainLooper();
		assertEquals(3, manager.getSpanCount());
	}
}
