package com.ixlerel.dev28802.app956785;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Represents a RecyclerView.LayoutManager with a column count adjusted to the width of the
 * attached recycler view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference to the recycler view this layout manager is attached to.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * The span count given by the user.
     */
    protected int spanCount;

    /**
     * Initializes a new grid layout manager.
     *
     * @param context The context.
     * @param spanCount The span count.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        // GridLayoutManager's constructor calls setSpanCount, which this class overrides. Because
        // the spanCount field has no initializer, the value stored during super() is kept.
        super(context, spanCount);
    }

    /**
     * Computes the span count to use based on the device screen.
     *
     * @param spanCount The span count given by the user.
     *
     * @return The adjusted span count based on the device screen.
     */
    protected final int computeSpanCount(final int spanCount) {
        // Width-dependent adjustment only happens while attached. Otherwise the given count is
        // returned unchanged.
        final RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // We can't determine the span count yet because the recycler view
                // hasn't been size determined.

                final ViewTreeObserver observer = recyclerView.getViewTreeObserver();

                // Layout has not measured the view yet. The listener recomputes once a width is
                // known, and the given count is used meanwhile.
                observer.addOnGlobalLayoutListener(
                        new GlobalLayoutSpanListener(recyclerView)
                );

                return spanCount;
            } else {
                final Context ctx = recyclerView.getContext();
                final boolean forceColumns = ThemeUtils.isColumnAdjustmentEnabled(ctx);
                // At most 9 column counts are tried, from spanCount to spanCount + 8.
                final int maxColumns = spanCount + 9; // Exclusive upper bound of column counts to try

                if (forceColumns) {
                    final int recyclerWidth = recyclerView.getWidth();
                    // Each column should end up about as wide as the reference width split into
                    // spanCount columns.
                    final int smallestWidthDiffTarget = ThemeUtils.getReferenceWidth(ctx) / spanCount;
                    int smallestWidthDiff = Integer.MAX_VALUE;
                    int smallestWidthDiffColumns = spanCount;
                    int lastSmallestWidthDiff = Integer.MAX_VALUE;

                    // Example: reference width 1080 and spanCount 2 give a target of 540. At width
                    // 1600, 2 columns differ by 260 and 3 by 7. At 4 columns the difference is
                    // 140, which is larger than 7, so the loop stops with 3.
                    for (int columns = spanCount; columns < maxColumns;
                         columns++) {
                        // Picks the column count whose column width is closest to the target width
                        final int widthDiff = Math.abs(recyclerWidth / columns -
                                smallestWidthDiffTarget);

                        // Column width only shrinks as columns grow, so the difference falls and
                        // then rises. The first rise ends the search; ties keep the lower count.
                        if (widthDiff < smallestWidthDiff) {
                            smallestWidthDiffColumns = columns;
                            smallestWidthDiff = widthDiff;
                        } else if (widthDiff > lastSmallestWidthDiff) {
                            // width difference no longer shrinking
                            break;
                        }

                        lastSmallestWidthDiff = widthDiff;
                    }

                    return smallestWidthDiffColumns;
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computeSpanCount, which reads the view from this reference.
        ColumnGridLayoutManager.this.recyclerRef = new WeakReference<RecyclerView>(view);

        final int spanCount = computeSpanCount(this.spanCount);

        // The adjusted count bypasses the override, so a later attach starts its search from the
        // user's count again.
        ColumnGridLayoutManager.super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        ColumnGridLayoutManager.this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Adjusts the span count to the current width after the recycler view
     * has been measured.
     */
    protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * The recycler view.
         */
        private RecyclerView recyclerView;

        /**
         * Initializes a new listener.
         *
         * @param recyclerView The recycler view.
         */
        public GlobalLayoutSpanListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            final View view = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16; older releases offer the
                // deprecated removeGlobalOnLayoutListener. Removing the listener first makes it
                // run only once.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(GlobalLayoutSpanListener.this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(GlobalLayoutSpanListener.this);
            }

            final int spanCount = ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this
                    .spanCount);

            // As on attach, the user's count stays the base of the next search.
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
