/*
 * Tests Podcast13121_PlaylistManager's static parsing of feeds and durations, and DateParser,
 * under the Robolectric runner so that Android's XmlPullParser classes are available. One test
 * reads the same feed file the test web server serves; the others pass inline documents through
 * parse(), which encodes them as UTF-8 bytes.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    private static List<AudioItem> parse(String feed) throws Exception {
        return Podcast13121_PlaylistManager.parseFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void theFeedsItemsBecomeEpisodes() throws Exception {
        List<AudioItem> episodes;
        // The path is relative to the working directory the tests run in.
        try (InputStream in = new FileInputStream("stubs/server/feed.xml")) {
            episodes = Podcast13121_PlaylistManager.parseFeed(in);
        }
        // Items keep their feed order, so the first result is the second episode.
        assertEquals(2, episodes.size());
        AudioItem second = episodes.get(0);
        assertEquals("Episode 2: Second", second.title);
        assertEquals("The second episode.", second.description);
        assertEquals("http://localhost:8765/episode2.mp3", second.url);
        assertEquals("Tue, 08 Dec 2026 10:00:00 +0000", second.date);
        // Durations are stored in whole seconds.
        assertEquals(95, second.duration);
        assertEquals("Local Podcast", second.album);
        assertEquals("Stand-in Host", second.artist);
        assertEquals(AudioItem.Type.REMOTE, second.type);
        assertEquals("Guest Host", episodes.get(1).artist);
    }

    @Test
    public void itemsWithoutAFileAreLeftOut() throws Exception {
        // An item with no enclosure is dropped, and spaces around the enclosure URL are trimmed.
        List<AudioItem> episodes = parse("<rss version=\"2.0\"><channel><title>T</title>"
                + "<item><title>Notes only</title></item>"
                + "<item><title>Audio</title><enclosure url=\" http://h/a.mp3 \"/></item></channel></rss>");
        assertEquals(1, episodes.size());
        assertEquals("http://h/a.mp3", episodes.get(0).url);
    }

    @Test
    public void aMalformedFeedOrAnotherDocumentIsRefused() throws Exception {
        // A document cut off mid-element and a well-formed non-RSS document must both throw
        // XmlPullParserException; fail(document) names whichever one got through.
        for (String document : new String[] { "<rss><channel><item><title>Cut off", "<html><body>Not a feed</body></html>" }) {
            try {
                parse(document);
                fail(document);
            } catch (XmlPullParserException expected) {
                // refused
            }
        }
    }

    @Test
    public void durationsAndDatesInTheirWrittenForms() {
        // The minutes-and-seconds form gives 60 + 35 = 95, the hours form gives 3600 + 60 + 35 =
        // 3695, and text that can't be read gives 0 rather than an error.
        assertEquals(95, Podcast13121_PlaylistManager.parseDuration("1:35"));
        assertEquals(3695, Podcast13121_PlaylistManager.parseDuration("1:01:35"));
        assertEquals(0, Podcast13121_PlaylistManager.parseDuration("about an hour"));
        // The RFC 822 form with GMT and the ISO 8601 form with Z must give the same instant;
        // unreadable text, or a date followed by more text, gives null.
        assertEquals(DateParser.parse("Tue, 08 Dec 2026 10:00:00 GMT"), DateParser.parse("2026-12-08T10:00:00Z"));
        assertNull(DateParser.parse("next Tuesday"));
        assertNull(DateParser.parse("2026-12-08 and more"));
    }
}
