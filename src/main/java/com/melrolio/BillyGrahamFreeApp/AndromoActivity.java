package com.melrolio.BillyGrahamFreeApp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, installs its Toolbar as the action
 * bar with the screen's title, gives a detail screen an Up arrow to its parent screen and hands
 * the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds a screen's parent: the top-level screen whose short class name, from
     * getParentClassNamesArray(), starts the detail screen's own name (Podcast38337 for
     * Podcast38337_Episode).
     */
    public static class ParentNavigator {

        public boolean isReachable(Activity activity, String style) {
            return parentOf(activity) != null;
        }

        Class<?> parentOf(Activity activity) {
            if (!(activity instanceof AndromoActivity) || !((AndromoActivity) activity).isDetailActivity()) {
                return null;
            }
            String name = activity.getClass().getSimpleName();
            for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (name.startsWith(parent + "_")) {
                    try {
                        return Class.forName(activity.getPackageName() + "." + parent);
                    } catch (ClassNotFoundException e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    private final ParentNavigator parentNavigator = new ParentNavigator();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the screen is built, with the toolbar's background and text colours; -1 for
     * a colour that is not known.
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isDetailActivity() && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
        if (getHandleCustomWindowColor() && color != -1) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * The screens inflate their own menu, then hand it on here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showProgress) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded late; the screens load theirs, the base has none.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentNavigator.parentOf(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
