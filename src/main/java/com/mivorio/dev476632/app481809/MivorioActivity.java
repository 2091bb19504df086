/*
 * Base screen that lays out the subclass, installs the toolbar and wires navigation: a top-level
 * screen is wrapped in a drawer whose list starts the chosen screen, and a detail screen gets Up,
 * which opens its declared parent and finishes. onCreate calls the subclass setContentView; when
 * that passes a layout id, the override below builds the drawer, and only afterwards does onCreate
 * find the toolbar and attach either the drawer toggle or Up. onPostCreate then colours the status
 * bar and passes the swatch to onToolbarSwatchReady.
 */
package com.mivorio.dev476632.app481809;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

/**
 * Base of the app's screens: the subclass's layout under a toolbar, and the navigation between
 * screens. A top-level screen gets a drawer listing the screens of getParentClassNamesArray; a
 * detail screen gets Up to its parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen's theme is one whose navigation reaches the other screens. */
    public static class NavigationHelper {
        /**
         * True when the lower-cased resource entry name of the screen's theme contains theme, so
         * theme must be given in lower case to ever match; a theme id of 0 or an unknown resource
         * gives false.
         */
        public boolean isReachable(Activity activity, String theme) {
            int themeId = ColorUtils.getThemeStyle(activity);
            try {
                return themeId != 0 && activity.getResources().getResourceEntryName(themeId)
                        .toLowerCase(Locale.US).contains(theme);
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Set only by setContentView(int) on top-level screens; it stays null on detail screens and
     * when the parent is not reachable, and onCreate picks between the drawer toggle and Up from
     * it.
     */
    private DrawerLayout drawerLayout;

    /** Calls setContentView with the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return true;
    }

    /** Class names, relative to the package, of the screens the navigation offers. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /** True when the screen takes the swatch colour for its status bar. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the screen is built, with the toolbar colour, or -1, and -1 for the theme's control colour. */
    protected void onToolbarSwatchReady(int color, int controlColor) {
    }

    /** Called when an ad may be loaded after the screen has settled. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before the toolbar lookup, since the toolbar lives in the layout this
        // inflates.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (drawerLayout != null) {
                    // Puts the drawer button on the toolbar; syncState draws it for the drawer's
                    // current open or closed state.
                    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                            R.string.navigation_title, R.string.navigation_title);
                    drawerLayout.addDrawerListener(toggle);
                    toggle.syncState();
                } else if (isDetailActivity() && isParentReachable()) {
                    // The action bar is there because setSupportActionBar has just been called
                    // with a toolbar.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ColorUtils.getSwatchColor(this);
        // setStatusBarColor exists from API 21 (LOLLIPOP), and -1 means the theme has no
        // colorPrimary.
        if (getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
        // Called even when color is -1; the control colour passed is always -1.
        onToolbarSwatchReady(color, -1);
    }

    /** A top-level screen's layout goes into the navigation drawer's content. */
    @Override
    public void setContentView(int layoutResID) {
        // Detail screens, and screens whose parent is not reachable, get the plain layout without
        // a drawer.
        if (isDetailActivity() || !isParentReachable()) {
            super.setContentView(layoutResID);
            return;
        }
        // Inflated with no parent, since the drawer itself becomes the root view handed to super.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.navigation_drawer, null);
        // attachToRoot true adds the subclass's layout inside the drawer's R.id.content container.
        getLayoutInflater().inflate(layoutResID, drawerLayout.findViewById(R.id.content), true);
        super.setContentView(drawerLayout);

        final String[] classNames = getParentClassNamesArray();
        CharSequence[] labels = new CharSequence[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                // Each entry takes the label its activity declares; a name with no declared
                // activity shows as the raw class name.
                labels[i] = packageManager.getActivityInfo(new ComponentName(this, getPackageName() + "." + classNames[i]), 0)
                        .loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                labels[i] = classNames[i];
            }
        }
        ListView list = drawerLayout.findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                String className = getPackageName() + "." + classNames[position];
                // Picking the current screen only closes the drawer; any other starts a new
                // instance of the chosen screen.
                if (!className.equals(MivorioActivity.this.getClass().getName())) {
                    startActivity(new Intent().setClassName(MivorioActivity.this, className));
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        // Without an installed toolbar (disabled or absent from the layout) the window title is
        // set instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** For subclasses that inflated their own menu; returns whether the menu is to be shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when both the platform's default answer and showMenu are true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up on a detail screen opens the parent declared for it; CLEAR_TOP brings back an
        // existing parent in the task by clearing the screens above it. finish runs even when no
        // parent is declared, so Up then just closes the screen.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
