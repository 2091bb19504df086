package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
    private FeedServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void launchShowsTheFeedsEpisodes() {
        ActivityController<Podcast13121> controller = Robolectric.buildActivity(Podcast13121.class).setup();
        host.settle();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(0).findViewById(R.id.title_text);
        assertEquals("Episode 2: Second", title.getText().toString());
    }
}
