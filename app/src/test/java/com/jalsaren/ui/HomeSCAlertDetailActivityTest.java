/*
 * Checks the home alert detail screen. After the test config is loaded, the web view's HTML has to
 * hold the configured banner as an h3 heading with the content paragraph after it, and the back
 * handler has to finish the screen.
 */
package com.jalsaren.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.jalsaren.AppTestSupport;
import com.jalsaren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.URLDecoder;

@RunWith(ProjectTestRunner.class)
public class HomeSCAlertDetailActivityTest extends AppTestSupport {

    @Test
    public void showsTheBannerAsHeadingAndTheContentBelow() throws Exception {
        loadAppConfig("config_android_test.json");
        HomeSCAlertDetailActivity activity = Robolectric.buildActivity(HomeSCAlertDetailActivity.class).setup().get();
        // The loaded data can be URL-encoded, so it is decoded before the text is matched.
        String html = URLDecoder.decode(shadowOf((WebView) activity.findViewById(R.id.webview_homealertdetail))
                .getLastLoadData().data, "UTF-8");
        assertTrue(html, html.contains("<h3 style='margin-bottom:10px'>Crews are restoring power after Tuesday's storm</h3>"));
        assertTrue(html.indexOf("<p>Most customers will be restored by Thursday evening.</p>") > html.indexOf("</h3>"));
        activity.BackOnClickListener(null);
        assertTrue(activity.isFinishing());
    }
}
