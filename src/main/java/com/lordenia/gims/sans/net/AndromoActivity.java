package com.lordenia.gims.sans.net;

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

import java.util.Arrays;

/**
 * Base of the app's screens: it sets the screen's layout, installs its toolbar as the action bar,
 * reports the toolbar's colours, and adds the app's own entries to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A screen's parent is the first screen in its parent class names, the app's home screen; the
     * home screen itself has none.
     */
    static class ParentChecker {
        boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            // The class name relative to the package: "com.x.Foo" in package "com.x" gives "Foo",
            // and the + 1 drops the dot. The class must sit under the app's package.
            String ownName = activity.getClass().getName().substring(activity.getPackageName().length() + 1);
            // Index 0 is the home screen itself, so only a later position counts. A screen missing
            // from the list (index -1) or a null list has no parent.
            return names != null && Arrays.asList(names).indexOf(ownName) > 0;
        }
    }

    protected Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar.
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar view gets no support action bar here, and no Up button.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The toolbar's colours are known once the screen's own onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a gradient or image background
            // reports -1.
            int bgColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(bgColor, ThemeUtils.getControlColor(toolbar.getContext()));
        }
        // Queued on the decor view, so the ad hook runs only after onPostCreate and the rest of
        // start-up have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * @param bgColor      the toolbar's background colour, or -1 when it has none
     * @param contentColor the colour of the toolbar's title and icons, or -1
     */
    protected void onToolbarSwatchReady(int bgColor, int contentColor) {
    }

    /**
     * Stand-in for the ad service's delayed load, which is not part of this app: no ad is loaded.
     */
    public void onDelayedAdLoad() {
    }

    void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Adds the app's own entries after the screen's: About opens the about screen. A detail
     * screen leaves them to its parent.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        if (!isDetail) {
            menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY,
                    getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Up only finishes this screen, going back to whatever is below it in the back stack, and
        // only when a parent is reachable.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
