/*
 * Checks NewsManager's feed download end to end against a one-off server serving a two-item RSS
 * feed. Two listeners are registered before the download. The test thread waits in await until the
 * second listener sets downloaded, and only then reads the parsed items back. The assertions cover
 * entity decoding, date reformatting, the choice of image and HTML turned into plain text.
 */
package com.caltavik.android.core.tabs;

import static org.junit.Assert.assertEquals;

import com.caltavik.android.core.tabs.model.NewsItem;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(ProjectTestRunner.class)
public class NewsManagerTest extends TestSupport {

    /**
     * volatile so that the write from the listener callback is seen by the polling await.
     */
    private volatile boolean downloaded;

    @Test
    public void feedItemsAreReadWithTheirDatesImagesAndPlainText() throws Exception {
        try (TestServer server = new TestServer()) {
            // The title's doubly escaped ampersand decodes once as XML and must reach the item as
            // a plain ampersand. The enclosure image must win over the gravatar media:content, and
            // the CDATA HTML must come out as text.
            server.body = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>News</title>\n"
                    + "  <item><title>Crews &amp;amp; trucks</title><pubDate>Wed, 16 Dec 2026 18:30:00 GMT</pubDate>"
                    + "<enclosure url=\"http://news.utility.example/images/a.png\" />"
                    + "<media:content url=\"http://www.gravatar.example/avatar.png\" />"
                    + "<description><![CDATA[<p>Power is back.</p>]]></description></item>\n"
                    + "  <item><title>Later</title><pubDate>soon</pubDate>"
                    + "<media:content url=\"http://news.utility.example/images/b.png\" /></item>"
                    + "</channel></rss>";
            NewsManager.newsFeedUrl = server.url("/rss.xml");
            NewsManager.addNewsFeedDownloadListener(new NewsManager.NewsFeedDownloadListener() {
                public void newsFeedDownloaded() {
                    // Removing itself must not keep the next listener from being told.
                    NewsManager.removeNewsFeedDownloadListener(this);
                }

                public void newsFeedDownloadTimedOut() {
                }

                public void newsFeedDownloadFailed() {
                }
            });
            // Registered second, so it is reached only if the first listener's removal during the
            // callback does not break the walk over the listeners.
            NewsManager.addNewsFeedDownloadListener(new NewsManager.NewsFeedDownloadListener() {
                public void newsFeedDownloaded() {
                    downloaded = true;
                }

                public void newsFeedDownloadTimedOut() {
                }

                public void newsFeedDownloadFailed() {
                }
            });
            NewsManager.downloadNewsFeed();
            await(() -> downloaded);
        }
        List<NewsItem> items = NewsManager.getNewsItems();
        assertEquals(2, items.size());
        assertEquals("Crews & trucks", items.get(0).getTitle());
        // A readable pubDate is rewritten as month name, day and year.
        assertEquals("December 16, 2026", items.get(0).getPubDate());
        assertEquals("a gravatar never replaces the image", "http://news.utility.example/images/a.png",
                items.get(0).getImageUrl());
        assertEquals("Power is back.", items.get(0).getDescription().trim());
        assertEquals("a date it cannot read is kept as given", "soon", items.get(1).getPubDate());
        // With no enclosure, the media:content URL is taken as the image.
        assertEquals("http://news.utility.example/images/b.png", items.get(1).getImageUrl());
    }
}
