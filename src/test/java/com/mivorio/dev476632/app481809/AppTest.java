/*
 * Base class for the app's Robolectric tests. Before each test it starts a FeedServer and a Host
 * and makes every media source report a 95000 ms length; after each test it closes the server.
 * Tests start the episode list through launch, then read the laid-out rows and drive context and
 * toolbar menus the way a user would.
 */
package com.mivorio.dev476632.app481809;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

/** The machine's feed server, the host, and a media decoder that knows every source. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String EPISODE_1 = FeedServer.BASE + "/episode1.mp3";
    static final String EPISODE_2 = FeedServer.BASE + "/episode2.mp3";

    FeedServer server;
    Host host;

    @Before
    public void startHost() throws IOException {
        server = new FeedServer();
        host = new Host();
        // MediaInfo(95000, 0) gives every source a 95000 ms duration and no preparation delay, so
        // playback never depends on real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
    }

    @After
    public void stopHost() {
        server.close();
    }

    Podcast13121 launch() {
        // setup() takes the activity through create, start, resume and visible. settle then lets
        // the work the activity started finish before the test reads the screen.
        Podcast13121 activity = Robolectric.buildActivity(Podcast13121.class).setup().get();
        host.settle();
        return activity;
    }

    static RecyclerView rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates no row views until it is measured and laid out, so this forces a
        // 1080 by 1920 pass. After it, getChildAt returns the rows that fit in that space.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String rowText(Activity activity, int row, int viewId) {
        return ((TextView) rows(activity).getChildAt(row).findViewById(viewId)).getText().toString();
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The context menu a long press on the row opens. */
    static ContextMenu contextMenu(Activity activity, int row) {
        // createContextMenu fills the builder through the row's registered listener, as a long
        // press would, without showing any menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows(activity).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** The menu's item of the group, or null. */
    static MenuItem group(Menu menu, int groupId) {
        // Returns the first item whose group id matches; the tests pick actions by group ids such
        // as DOWNLOAD.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }
}
