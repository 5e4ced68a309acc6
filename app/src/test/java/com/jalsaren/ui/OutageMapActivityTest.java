/*
 * Checks the outage map screen, which loads the configured map page into a web view. The test
 * config is loaded before each test, but each test builds the screen itself with open, so one test
 * can go offline before building it again. The tests call the shadow's WebViewClient callbacks
 * directly to play out page events: a finished load, followed links and a failed load.
 */
package com.jalsaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.jalsaren.AppTestSupport;
import com.jalsaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;

@RunWith(ProjectTestRunner.class)
public class OutageMapActivityTest extends AppTestSupport {

    /**
     * Outage page address from the test config; the screen has to load exactly this URL.
     */
    private static final String MAP = "http://outages.utility.example/map.html";

    private OutageMapActivity activity;
    private WebView webView;

    @Before
    public void loadConfig() throws Exception {
        loadAppConfig("config_android_test.json");
    }

    private void open() {
        activity = Robolectric.buildActivity(OutageMapActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview_outages);
    }

    @Test
    public void loadsTheConfiguredOutagePageAndRefreshesIt() {
        open();
        assertEquals(MAP, shadowOf(webView).getLastLoadedUrl());
        // A progress dialog shows while the page loads and closes once onPageFinished is called
        // for that page.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MAP);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Menu item 0 reloads the same page and shows the dialog again.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertEquals(MAP, shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.BackOnClickListener(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksDialReportOrOpenTheReportingScreen() {
        open();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The screen handles a tel link itself: it returns true and starts a VIEW intent for the
        // number instead of loading it in the web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5555550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:5555550100", dial.getDataString());

        // The ifc scheme link loads the report page into the same web view, and the proxied outage
        // form address opens the reporting screen. An ordinary site link returns false, so the web
        // view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ifc://outageReporting"));
        assertEquals("http://report.utility.example/outage/", shadowOf(webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView,
                "https://mobile.proxyhost.example/mt/apps2.utility.example/oronline/outage/electricoutage.aspx"));
        assertEquals(OutageReportingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.utility.example/"));
    }

    @Test
    public void aLoadErrorShowsABlankPageAndOfflineTheErrorPage() throws Exception {
        open();
        // A failed host lookup makes the screen blank the page and show a toast about the
        // connection.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", MAP);
        assertEquals("<html><body></body></html>", URLDecoder.decode(shadowOf(webView).getLastLoadData().data, "UTF-8"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We could not establish a network connection."));

        // Offline, a newly built screen loads a local error page with a base URL instead of the
        // map.
        goOffline();
        open();
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("No network connection"));
    }
}
