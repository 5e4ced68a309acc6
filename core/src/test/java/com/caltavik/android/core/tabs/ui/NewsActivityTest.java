/*
 * Opens NewsActivity on the news feed from the test config, or from a local TestServer. Downloads
 * run off the main thread, so each step polls with await, which also runs the main looper so
 * posted results reach the views. Checks the listed titles and dates, opening an article, a
 * thumbnail landing on the right row after a scroll, the refresh menu item, and the messages for a
 * failed download and for no network.
 */
package com.caltavik.android.core.tabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.TestServer;
import com.caltavik.android.core.tabs.TestSupport;
import com.caltavik.android.core.tabs.model.NewsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.Map;

@RunWith(ProjectTestRunner.class)
public class NewsActivityTest extends TestSupport {

    private NewsActivity activity;
    private ListView list;

    @Before
    public void loadConfig() {
        // Loaded before open, so the activity reads the feed URL from this config.
        loadSettingsAndConfig("config_android_test.json");
    }

    private void open() {
        // setup() runs the activity to resumed, and the feed download starts from there.
        activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        list = activity.findViewById(R.id.news_list);
    }

    @Test
    public void listsTheFeedWithDatesAndThumbnailsAndOpensAnArticle() throws Exception {
        open();
        // Waits for both the three list items and the three cached thumbnails.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && activity.getThumbCache().size() == 3);
        // The screen title comes first, then each item's title and formatted date in list order.
        assertEquals("[News, Crews restore power after Tuesday's storm, December 16, 2026, "
                + "Winter savings: ten ways to cut your bill, December 10, 2026, "
                + "New crews join the north region, November 28, 2026]", texts(activity.getWindow().getDecorView()).toString());
        // Row 2's image must be the same Bitmap object that sits in the cache, not a copy.
        await(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.newsitem_image)).getDrawable() instanceof BitmapDrawable
                && activity.getThumbCache().containsValue(
                        ((BitmapDrawable) ((ImageView) list.getChildAt(2).findViewById(R.id.newsitem_image)).getDrawable()).getBitmap()));

        // Position 1 is the second feed item, the savings article.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        ArticleActivity articleActivity = Robolectric.buildActivity(ArticleActivity.class, article).setup().get();
        // The WebView data is URL-encoded, so it is decoded before searching it.
        String html = URLDecoder.decode(shadowOf((WebView) articleActivity.findViewById(R.id.article_webview))
                .getLastLoadData().data, "UTF-8");
        assertTrue(html, html.contains("<h3 style=\"margin-bottom: 10px\">Winter savings: ten ways to cut your bill</h3>"));
        assertTrue(html.contains("December 10, 2026"));
        assertTrue(html.contains("Lower your thermostat at night"));
        // Calls the back handler directly with a null view; it finishes the activity.
        articleActivity.BackOnClickListener(null);
        assertTrue(articleActivity.isFinishing());
    }

    @Test
    public void aThumbnailGoesToItsItemAfterTheListScrolls() throws Exception {
        // Twelve items share three images: item i uses images[i % 3], so item 4 uses
        // thumb_savings.png. The cache therefore ends with three entries while there are many more
        // rows.
        String[] images = { "thumb_storm.png", "thumb_savings.png", "thumb_crews.png" };
        StringBuilder feed = new StringBuilder("<rss><channel>");
        for (int i = 0; i < 12; i++) {
            feed.append("<item><title>Item ").append(i).append("</title><pubDate>soon</pubDate><description>x</description>")
                    .append("<enclosure url=\"http://news.utility.example/images/").append(images[i % 3]).append("\" /></item>");
        }
        // Only the feed comes from this local server. The image URLs still point at the news host.
        try (TestServer server = new TestServer()) {
            server.body = feed.append("</channel></rss>").toString();
            // Set after the config load but before open, so the activity downloads this feed.
            CfgMgr.getInstance().newsFeedURL = server.url("/rss.xml");
            open();
            await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
            // Scrolled by one row while the thumbnails are still downloading.
            list.setSelection(1);
            // Measure and layout are forced so the list rebinds its rows for the new position
            // while the thumbnails are still downloading.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            await(() -> activity.getThumbCache().size() == 3);
        }
        // The first visible row is item 1, so child i shows adapter item 1 + i.
        assertEquals(1, list.getFirstVisiblePosition());
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable shown = ((ImageView) list.getChildAt(i).findViewById(R.id.newsitem_image)).getDrawable();
            String url = ((NewsItem) list.getAdapter().getItem(1 + i)).getImageUrl();
            for (Map.Entry<String, Bitmap> thumb : activity.getThumbCache().entrySet()) {
                // For each row, the cache entry holding the shown bitmap must be keyed by that
                // row's own image URL. A row showing no cached bitmap is not checked.
                if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == thumb.getValue()) {
                    assertEquals("row " + i, url, thumb.getKey());
                }
            }
        }
    }

    @Test
    public void refreshReloadsTheFeed() throws Exception {
        open();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Kept so the reload can be detected by identity: refresh sets a new adapter.
        Object before = list.getAdapter();
        // Menu item 0 is refresh. A dialog shows while the feed reloads.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> list.getAdapter() != before && !ShadowDialog.getLatestDialog().isShowing());
        // The reloaded feed has the same three items.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void aFailedDownloadAndNoNetworkEachGetTheirMessage() throws Exception {
        // The download of this feed URL fails, which should bring up the error toast.
        CfgMgr.getInstance().newsFeedURL = "http://news.utility.example/archive.xml";
        open();
        await(() -> "There was an error downloading the news feed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));

        goOffline();
        // Set again so the second activity also takes the first-load path.
        NewsActivity.firstLoad = true;
        open();
        // Offline, the list stays visible and a toast explains the missing connection.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We could not establish a network connection."));
    }
}
