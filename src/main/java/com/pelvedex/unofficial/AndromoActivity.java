package com.pelvedex.unofficial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays out the subclass (setContentView()), sets up the
 * theme's action bar with an Up arrow when a parent is reachable, and reports the bar's colour
 * through onToolbarSwatchReady. The analytics getters and getHandleCustomWindowColor are hooks the
 * subclasses fill; nothing here sends analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Lays out the screen; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names, relative to the package, among which the parent screen is found. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The swatch is reported once the subclass's onCreate has finished, so the views it colours
     * (such as an inflated ViewStub) exist. The bar takes the theme's colorPrimary; -1 as the text
     * colour lets the screen take it from the theme too.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        onToolbarSwatchReady(found ? value.data : -1, -1);
    }

    /**
     * Registers a receiver for the app's own broadcasts. From Android 13 it is not exported, so
     * broadcasts from other apps don't reach it.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** Sets the action bar's title. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu once it has inflated its menu with inflater; the
     * menu is shown when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Called from onPostCreate once the bar's colour is known. color is -1 when there is none;
     * textColor -1 means the theme decides.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Hook for ads loaded after the screen; the ad stand-in loads none. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to: the first class of its
     * getParentClassNamesArray() that exists and is another screen, for a detail screen in the
     * "material" navigation style.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && activity.isDetailActivity() && findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> type = Class.forName(activity.getPackageName() + "." + name);
                        if (type != activity.getClass() && Activity.class.isAssignableFrom(type)) {
                            return type;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not a screen of this app; try the next name.
                    }
                }
            }
            return null;
        }
    }
}
