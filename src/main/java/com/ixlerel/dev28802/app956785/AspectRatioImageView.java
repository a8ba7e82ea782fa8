/*
 * An ImageView that sizes itself from its drawable's aspect ratio. The adjust attribute picks
 * which side is derived: bit 1 derives height from the given width, bit 2 derives width from the
 * given height, and both bits together scale the drawable to fit the space. Before that, onMeasure
 * can shrink the space to a fraction of a chosen ancestor's size. With no drawable, or no positive
 * intrinsic size, it measures like a plain ImageView.
 */
package com.ixlerel.dev28802.app956785;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		final TypedArray typedArray =
				context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		final int mode = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// A mode of 3 sets both flags, while 0, the default, sets neither and leaves measuring
		// unchanged.
		adjustWidth = (mode & 1) == 1;
		adjustHeight = (mode & 2) == 2;
		// NO_ID means no ancestor cap. Both ratios default to 1.
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);

		final int measureWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int measureHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// This is the content space inside the padding, and it goes negative if the padding
		// exceeds the spec size.
		double suitableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double suitableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// The ancestor cap applies only when an id is set and at least one ratio differs from 1.
		if (parentViewId != View.NO_ID && !(widthRatio == 1 && heightRatio == 1)) {
			ViewParent vp = getParent();
			// Walks up from the direct parent and stops at the first ancestor whose id matches.
			while (vp != null) {
				View p = (View) vp;
				if (p.getId() == parentViewId) {
					ViewGroup.LayoutParams pLp = p.getLayoutParams();
					if (pLp != null) {
						// A positive layout size wins; match_parent and wrap_content are negative,
						// so the measured size is used instead.
						double parentWidth =
								pLp.width > 0 ? pLp.width : p.getMeasuredWidth();
						double parentHeight =
								pLp.height > 0 ? pLp.height : p.getMeasuredHeight();

						// Example: a parent width of 400, a widthRatio of 0.5 and 20 padding give
						// a cap of 180 content pixels.
						double width = parentWidth * widthRatio - (double) paddingWidth;
						double height = parentHeight * heightRatio - (double) paddingHeight;
						// The cap only shrinks the space, and a cap that is not positive, such as
						// one from an unmeasured parent of 0, is ignored.
						if (width > 0 && suitableWidth > width)
							suitableWidth = width;
						if (height > 0 && suitableHeight > height)
							suitableHeight = height;
					}
					break;
				}
				vp = vp.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale keeps both sides inside the space. Example: 300x300 space
					// and a 100x50 drawable give a scale of 3, so the result is 300x150 plus
					// padding.
					// An unspecified height (a vertical scroll) sets no bound.
					double ratio = Math.abs(suitableWidth / intrinsicWidth);

					if (hMode != MeasureSpec.UNSPECIFIED)
						ratio = Math.min(ratio, Math.abs(suitableHeight / intrinsicHeight));

					// Adding 0.5 before the int cast rounds to the nearest pixel, and then the
					// padding is added back.
					intrinsicWidth *= ratio;
					intrinsicHeight *= ratio;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (intrinsicHeight + 0.5) + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// The width stays as given and the height is made exact: a 300 content width
					// and a 100x50 drawable give 150 plus padding, and the available height is not
					// checked.
					intrinsicHeight = suitableWidth * intrinsicHeight / intrinsicWidth;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (intrinsicHeight + 0.5) + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// The height stays as given: a 200 content height and a 100x50 drawable give a
					// width of 400 plus padding, whatever the available width.
					intrinsicWidth = suitableHeight * intrinsicWidth / intrinsicHeight;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + paddingWidth,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
