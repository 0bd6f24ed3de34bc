/*
 * Screens extend this class and fill in the abstract hooks. onCreate calls setContentView first,
 * so the toolbar lookup and later subclass view lookups find the layout in place. The subclass
 * decides through isParentReachable whether a parent exists, and both the Up arrow setup and
 * onOptionsItemSelected check it. The delayed callback is posted on the main looper and removed in
 * onDestroy, so it cannot fire after the screen is destroyed.
 */
package com.prideno.a_zaman;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the screen's content view and its toolbar as the action
 * bar, offers Up to the parent screen the subclass names, hands the toolbar colour to
 * onToolbarSwatchReady once the subclass has built its views, and calls onDelayedAdLoad a moment
 * after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * One second, counted from the post at the end of onCreate.
     */
    private static final long AD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single field so onDestroy can remove exactly the callback that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached: one of its parent class names is an activity
     * of this app.
     */
    public static class ParentChecker {
        /**
         * Returns true at the first class name the package manager resolves as an activity of this
         * app. Returns false for an empty array or when no name resolves.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // For a class that is not declared as an activity the lookup throws
                    // NameNotFoundException, and the loop moves on to the next name.
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Try the next one
                }
            }

            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up leads to, the first reachable one taken. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; it must hold R.id.toolbar when isToolbarEnabled. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before the toolbar lookup below.
        setContentView();

        if (isToolbarEnabled()) {
            // A layout without R.id.toolbar gives null here, and then no toolbar is installed.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        // With no action bar, or with an unreachable parent, the Up arrow is not turned on here.
        ActionBar actionBar = getActionBar();

        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Posted last, so the ad load always comes after the views and the toolbar are set up.
        adHandler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    /**
     * The toolbar colour is the theme's colorPrimary, -1 when it has none; the text colour is left
     * to the screen's theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // resolveAttribute with resolveRefs set to true follows references, so a colorPrimary that
        // points to a colour resource still puts the ARGB int in value.data.
        TypedValue value = new TypedValue();
        onToolbarSwatchReady(
                getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1, -1);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so that a pending ad load cannot run on a destroyed
        // screen.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called with the screen's menu already inflated; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // Hands the menu to the one-argument onCreateOptionsMenu and returns its result.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up returns to the first parent that is an activity of this app. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, and only while isParentReachable is true; every
        // other item goes to super.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                // Builds one explicit intent per class name. resolveActivity gives null for a name
                // that is not found, so the loop tries the next one.
                Intent intent = new Intent().setClassName(this, className);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    // CLEAR_TOP brings an existing parent to the front by closing the screens
                    // above it, and finish closes this one.
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }

        // Reached when no parent resolved, or for any other item, so the default handling applies.
        return super.onOptionsItemSelected(item);
    }

    /** Runs a moment after onCreate; the screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /** Colours for the screen's own views; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }
}
