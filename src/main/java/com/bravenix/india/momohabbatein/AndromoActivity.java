/*
 * Sets up every screen of the app in a fixed order: the subclass's setContentView() hook inflates
 * the layout, and the toolbar found in it becomes the support action bar or is hidden. Up is
 * enabled only when isParentReachable() answers true. onCreate then queues two tasks on one
 * main-looper handler: the toolbar swatch callback as the next message, and onDelayedAdLoad one
 * second later. onDestroy removes both. ParentChecker is the helper that screens call to answer
 * isParentReachable(), and a tap on Up finishes the screen.
 */
package com.bravenix.india.momohabbatein;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view through the setContentView() hook, puts
 * the layout's toolbar in place of the action bar, hands the toolbar colour to
 * onToolbarSwatchReady once the screen's onCreate is done, and loads the ad a moment later.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One second, in milliseconds, between the end of onCreate's setup and the onDelayedAdLoad
     * call.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Bound to the main looper, so both posted tasks run on the UI thread, where views may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when the layout has no view with id toolbar; setToolbarTitle checks for that.
     */
    private Toolbar toolbar;

    private final Runnable swatchTask = new Runnable() {
        @Override
        public void run() {
            // The toolbar's colour is the swatch; -1 (white) when the theme has none, so the screen
            // keeps its colours. The foreground -1 means "take it from the toolbar theme".
            onToolbarSwatchReady(ThemeAttrs.resolveColor(AndromoActivity.this, R.attr.colorPrimary), -1);
        }
    };

    private final Runnable adTask = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether Up may lead to a parent screen: the activity's theme belongs to the named
     * family and one of its parent classes is an activity of this app.
     */
    public static class ParentChecker {

        public boolean isParentReachable(Activity activity, String themeFamily) {
            // Any other family, null included, answers false, because the literal's equals handles
            // null.
            if (!"material".equals(themeFamily)) {
                return false;
            }
            // The material (AppCompat) themes are the ones that define colorPrimary.
            TypedValue value = new TypedValue();
            if (!activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
                return false;
            }
            // The parent names come from getParentClassNamesArray, so only subclasses of this base
            // can be checked.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : parents) {
                try {
                    // The ComponentName pairs this app's package with the given class name, and
                    // getActivityInfo throws when the manifest declares no such activity. Example:
                    // for names {"A", "B"}, if only B is declared, A throws and is skipped, and B
                    // answers true.
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app: try the next one
                }
            }
            // Also reached for an empty array, so a screen that lists no parent gets no Up arrow.
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Looked up only after setContentView(), so the subclass's layout is already in place.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    // Shown or not, a tap on the arrow is handled in onOptionsItemSelected.
                    bar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            } else {
                // The toolbar stays in the layout but takes no space.
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
        // Posted, so the screen's onCreate has inflated its views before the callback runs.
        handler.post(swatchTask);
        handler.postDelayed(adTask, AD_LOAD_DELAY_MS);
    }

    @Override
    public void onDestroy() {
        // Both tasks are removed before super runs, so a screen destroyed within its first second
        // never gets onDelayedAdLoad.
        handler.removeCallbacks(swatchTask);
        handler.removeCallbacks(adTask);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, which returns to whatever lies below it rather than
        // starting a named parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screens inflate their own menu and then call this. The base has no items of its own to
     * add, so it only answers true, which shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        // When the toolbar is the action bar, setTitle already reaches it. Only a toolbar that was
        // not made the action bar needs its title set directly.
        if (toolbar != null && getSupportActionBar() == null) {
            toolbar.setTitle(resId);
        }
    }

    /** Called once, a moment after onCreate. The screens load their banner here. */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * barColor -1 (white) means no swatch; fgColor -1 means the colour of the toolbar theme.
     * Screens with views to colour override it.
     */
    protected void onToolbarSwatchReady(int barColor, int fgColor) {
    }
}
