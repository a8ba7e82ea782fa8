/*
 * Gives every screen a common lifecycle. onCreate sets the subclass's content view, wires the
 * toolbar and the Up arrow, and posts a main-thread task that calls onDelayedAdLoad; onPostCreate
 * then colours the status bar and calls onToolbarSwatchReady. Subclasses override the boolean and
 * string hooks to switch features on, since the base answers false, null or an empty list. Up
 * presses go through ParentChecker, which turns getParentClassNamesArray into the first loadable
 * activity class other than the screen itself.
 */
package com.ixlerel.dev28802.app956785;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: the content view hook, the toolbar with its title and colours,
 * Up navigation to the parent screen, and the point at which ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be in place before findViewById can find R.id.toolbar below.
        setContentView();

        // Only when the subclass enables it; a layout without R.id.toolbar keeps whatever action
        // bar the theme gives.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shows for detail screens or when the subclass reports a reachable
            // parent; both hooks default to false.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }

        // Ads load once the screen is up.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The task runs after the current main-thread message, so a screen that called
                // finish during creation loads no ads.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Once the screen has built its views: the toolbar's colour comes from the theme, and -1
        // lets the screen take the item colour from the toolbar theme.
        int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // Status bar colour needs API 21; screens that colour the window themselves opt out
        // through getHandleCustomWindowColor.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, -1);
    }

    /**
     * Sets the screen's content view; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int color, int itemColor) {
    }

    /**
     * Whether the screen colours the window itself; otherwise the base gives the status bar the
     * toolbar's colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The screen's options menu hook. The base has no menu of its own, so inflate asks for
     * nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The class names of the screens this one may go Up to, in order of preference.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called when ads may load.
     */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's Up arrow.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and closes
                // the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // The screen closes even when no parent class was found, so Up always leaves it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the parent screen named in the screen's parent class names.
     */
    public static class ParentChecker {

        /**
         * Whether a parent screen other than the activity itself exists. The theme name does not
         * change the answer.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            // Only AndromoActivity screens carry parent names; any other activity has no parent
            // here.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            // Names are tried in array order and the first usable one wins; e.g. {"a.Missing",
            // "a.Main"} skips the first on ClassNotFoundException and returns a.Main.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // The screen's own class and classes that are not activities are skipped, so
                    // Up never restarts the same screen.
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this app; try the next name
                }
            }
            // Also the result for an empty array, so callers must handle null.
            return null;
        }
    }
}
