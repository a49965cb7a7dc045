package com.nortavel.songs.bryou;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens. Its onCreate sets the screen's content through the setContentView()
 * hook, keeps the theme's action bar when the toolbar is enabled, and then hands the toolbar
 * colours and the delayed ad load to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The delayed ad load runs this long after the screen comes to the front. */
    private static final long AD_LOAD_DELAY = 1000L;

    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can navigate up to one of its parents.
     */
    static class ParentNavigation {

        /**
         * A parent is reachable when one of the screen's parent class names, relative to the
         * package, names an existing class other than the screen itself. The style names the
         * navigation the caller uses; every style reaches its parents the same way.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : names) {
                String className = packagePrefix + name;
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The toolbar's colour is the theme's primary colour; the controls take the toolbar theme's
     * own colour (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(adLoader);
        super.onPause();
    }

    /** Up goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the screen's menu setup. The base adds no items of its own, whatever the flag says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called a while after the screen comes to the front, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    /** The parent screens' class names, relative to the package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Receives the toolbar's dark and light colours; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int darkRgb, int lightRgb);

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; onCreate calls it. */
    protected abstract void setContentView();
}
