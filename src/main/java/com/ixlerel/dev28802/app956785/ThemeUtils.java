/*
 * Reads in two ways: resolveResourceId, resolveColor and isColumnAdjustmentEnabled go through
 * Theme.resolveAttribute with references followed, while the text colours and the reference width
 * read a one-entry TypedArray and recycle it in finally. A context from obtainThemedContext can be
 * passed to the getters to read another theme.
 */
package com.ixlerel.dev28802.app956785;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the app's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme leaves the attribute unset; passing true
        // follows references to the final value.
        if (!context.getTheme().resolveAttribute(attrRes, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The colour of a theme attribute, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, true)) {
            return 0;
        }
        // A colour resource, such as a colour state list, gives a non-zero resourceId and is
        // loaded through Resources; a literal colour has resourceId 0 and its ARGB value in data.
        return value.resourceId != 0
                ? context.getResources().getColor(value.resourceId, context.getTheme())
                : value.data;
    }

    /**
     * A context that wears the given theme.
     */
    public static Context obtainThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context themedContext) {
        return getTextColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context themedContext, int fallbackColor) {
        return getTextColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getTextColor(Context themedContext, int attrRes, int fallbackColor) {
        // Index 0 of the array is the single attribute asked for.
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {attrRes});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            // recycle runs after the return value is read; the array must not be used afterwards.
            a.recycle();
        }
    }

    /**
     * Whether grids adjust their column count to the width (theme attribute column_adjustment).
     */
    public static boolean isColumnAdjustmentEnabled(Context context) {
        TypedValue value = new TypedValue();
        // A true boolean resolves to non-zero data; an unset attribute counts as false.
        return context.getTheme().resolveAttribute(R.attr.column_adjustment, value, true)
                && value.data != 0;
    }

    /**
     * The width, in pixels, that a grid's given column count is made for (theme attribute
     * reference_width).
     */
    public static int getReferenceWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.reference_width});
        try {
            // Dimensions are converted to whole pixels, so 360dp at density 2 gives 720; an unset
            // attribute gives 0.
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }
}
