/*
 * Reads the app's label from the manifest's application info: getThemeId gives its resource id and
 * getAppName turns that id into text.
 */
package com.ixlerel.dev28802.app956785;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The resource id of the app's name as the manifest gives it, or 0 for a name given as text.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the id getThemeId gave.
     */
    public static String getAppName(Context context, int themeId) {
        // labelRes is 0 when the manifest gives the label as literal text, so loadLabel reads it
        // from the package manager instead.
        if (themeId > 0) {
            return context.getString(themeId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
