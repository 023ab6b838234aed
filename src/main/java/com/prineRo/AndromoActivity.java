/*
 * The base class of every screen. onCreate calls the screen's setContentView, then either sets the
 * action bar's Up button or hides the bar, and colours the status bar. onPostCreate passes the
 * theme's primary and accent colours to onToolbarSwatchReady and schedules onDelayedAdLoad one
 * second later on a Handler, which onDestroy cancels. onResume logs a screen view under the
 * screen's analytics type and title. Up, reported as android.R.id.home, finishes the screen.
 * ActivityHelper checks whether a declared parent screen exists in this app.
 */
package com.prineRo;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: an AppCompat activity whose action bar is its toolbar. A screen gives its
 * layout, whether it has a toolbar, its parent screens and its analytics names; the base sets the
 * screen up with them and tells it when the toolbar's colours are known and when its ad may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * The delay is counted from onPostCreate, so a screen closed sooner than this never gets
     * onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * The Handler is created with the activity on the main thread, so the posted Runnable also
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * The Runnable is kept in a field so that onDestroy can remove the exact instance that
     * onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    public static class ActivityHelper {

        /**
         * With the "material" design Up leads back to a parent screen, so it shows when the
         * activity has a parent screen declared in this app and was started from another screen.
         */
        public boolean isParentReachable(AndromoActivity activity, String design) {
            // Example: with design "material", a screen started from another one and a parent list
            // naming a class declared in this app, the result is true. Any other design, a
            // task-root screen or an empty list gives false.
            if (!"material".equals(design) || activity.isTaskRoot()) return false;
            for (String className : activity.getParentClassNamesArray()) {
                // A screen that names its own class as a parent does not count.
                if (className.equals(activity.getClass().getName())) continue;
                try {
                    // getActivityInfo throws NameNotFoundException when no activity of that class
                    // is declared under the package that ComponentName takes from the activity.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * True when the screen colours the status bar itself; otherwise the base gives it the theme's
     * colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * The toolbar's main and accent colours, once the screen's views exist.
     */
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
    }

    /**
     * Called a moment after the screen is shown, so that its ad does not slow the start.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before getSupportActionBar, so the action bar configured below is whichever
        // one the layout set up. With none, toolbar is null and the block is skipped.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            // A detail screen shows Up even without a reachable parent. A disabled toolbar is
            // hidden entirely.
            if (isToolbarEnabled())
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            else
                toolbar.hide();
        }
        // Window.setStatusBarColor exists only from API 21. On older systems the status bar keeps
        // its default colour.
        if (!getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimaryDark));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and any state restore, so the screen's views exist when
        // it receives the colours.
        onToolbarSwatchReady(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary), ThemeUtils.getAccentColor(this));
        // A recreated activity is a new instance, so it posts its own Runnable on its own handler.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to a screen counts as another view.
        Log.i("Analytics", "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before super.onDestroy, so a pending ad load never runs on a
        // destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the screen's menu; with showOverflowIcons the overflow menu shows its items' icons.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflowIcons) {
        // Only the support library's MenuBuilder has setOptionalIconsVisible. Any other Menu is
        // left as it is.
        if (showOverflowIcons && menu instanceof MenuBuilder)
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen and returns to whatever lies below it in the task. No
            // parent Intent is built.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
