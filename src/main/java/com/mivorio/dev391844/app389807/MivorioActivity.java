/*
 * Base for the app's screens: subclasses supply the layout, toolbar settings and parent activity
 * names, and this class wires them into the lifecycle. onCreate sets the content through the
 * abstract setContentView, then shows the up arrow or hides the action bar. onPostCreate hands the
 * theme's primary color to onToolbarSwatchReady and schedules onDelayedAdLoad on the UI thread;
 * onDestroy removes that callback again.
 */
package com.mivorio.dev391844.app389807;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class MivorioActivity extends AppCompatActivity {

    public static class ParentReachabilityChecker {

        /**
         * True when the activity is a MivorioActivity and at least one of its parent class names
         * is declared as an activity of this package; names that cannot be found are skipped.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof MivorioActivity))
                return false;
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    // Throws NameNotFoundException when no such activity is declared, which moves
                    // on to the next name.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    private final Runnable delayedAdLoader = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int primaryColor, int tintColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view defers onDelayedAdLoad until after onPostCreate returns, so it
        // runs on the UI thread once setup is finished.
        getWindow().getDecorView().post(delayedAdLoader);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps onDelayedAdLoad from running for an activity that was
        // destroyed before the post ran.
        getWindow().getDecorView().removeCallbacks(delayedAdLoader);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes this screen instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }
}
