/*
 * Tests the navigation drawer shared by the three top-level screens: its labels, that choosing the
 * screen already shown starts nothing, that choosing another screen starts it, and that back
 * finishes the screen. choose() clicks a drawer entry and returns the intent that click started,
 * or null when it started nothing.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class NavigationTest extends AppTest {

    private static Intent choose(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.navigation_list);
        // Passes the position as the item id too, and no view.
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theDrawerReachesEveryOtherTopLevelScreenAndBackLeaves() {
        Podcast13121 podcast = launch();
        ListView list = podcast.findViewById(R.id.navigation_list);
        assertEquals("Podcast", list.getAdapter().getItem(0).toString());
        assertEquals("Website", list.getAdapter().getItem(1).toString());
        assertEquals("Archive", list.getAdapter().getItem(2).toString());
        // The drawer's scrim comes from the layout's insetForeground attribute.
        assertNotNull(ReflectionHelpers.getField(podcast.findViewById(R.id.navigation_drawer), "scrimDrawable"));
        DrawerLayout drawer = podcast.findViewById(R.id.drawer_layout);
        // Opens without animation so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Choosing the current screen must start no activity, only close the drawer.
        assertNull(choose(podcast, 0));
        // Closing animates, so the main looper is stepped in 16 ms frames and computeScroll()
        // drives the drawer's scroller, for at most 100 frames, 1.6 seconds in all.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        Intent website = choose(podcast, 1);
        assertEquals(Website_1587546818_a83fcac2c2.class.getName(), website.getComponent().getClassName());
        Website_1587546818_a83fcac2c2 site = Robolectric.buildActivity(Website_1587546818_a83fcac2c2.class, website).setup().get();
        // On the website screen, its own entry likewise starts nothing.
        assertNull(choose(site, 1));
        Intent archive = choose(site, 2);
        assertEquals(Html27688.class.getName(), archive.getComponent().getClassName());
        Html27688 html = Robolectric.buildActivity(Html27688.class, archive).setup().get();
        assertNull(choose(html, 2));
        // The archive screen's first entry leads back to the podcast list.
        assertEquals(Podcast13121.class.getName(), choose(html, 0).getComponent().getClassName());

        html.onBackPressed();
        assertTrue(html.isFinishing());
    }
}
