/*
 * Robolectric tests for two of the app's custom views. The AspectRatioImageView tests measure a
 * view that holds a 100 by 50 drawable, a 2:1 ratio, under different adjust settings and an
 * ancestor cap, then check the measured size. The DetachingRecyclerView test attaches the view to
 * a window and removes it again, then checks that it no longer holds its adapter.
 */
package com.ixlerel.dev28802.app956785;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh set-up activity to use
	 * as a context and window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The drawable's intrinsic 100 by 50 size gives the view a 2:1 width-to-height ratio, so each
	 * expected height is half the width.
	 */
	private AspectRatioImageView imageView(AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * The width is exact. The height may be at most 1000, so the cap never binds while the derived
	 * height stays at or under 1000.
	 */
	private static void measure(View view, int width) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
	}

	@Test
	public void aspectRatioImageViewKeepsWidthAndDerivesHeight() {
		AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width").build());
		// An exact 200 wide with a 2:1 ratio gives 200 / 2 = 100 tall.
		measure(view, 200);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewFitsBothInAVerticalScroll() {
		AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height").build());
		// An unspecified height, as a vertical scroll gives its child, leaves nothing to fit
		// against, so the height still follows the exact 200 width.
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewIsCappedByItsAncestor() {
		AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		FrameLayout ancestor = new FrameLayout(activity);
		// The id matches the parentId attribute. The view sits one FrameLayout below this
		// ancestor, so the ancestor is not its direct parent.
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);
		// The parent offers an exact 300, more than the ancestor cap allows.
		measure(view, 300);
		// half of the ancestor's 400 gives a 200 wide cap, so the height follows 200, not 300
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		// A one-item adapter gives the recycler something to bind, so there is a real adapter to
		// drop.
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		FrameLayout root = new FrameLayout(activity);
		// Only views under an attached root get attached to the window, so adding the recycler
		// here attaches it, and removing it detaches it.
		activity.setContentView(root);
		root.addView(recycler);
		root.removeView(recycler);
		// After detaching, getAdapter gives null.
		assertNull(recycler.getAdapter());
	}
}
