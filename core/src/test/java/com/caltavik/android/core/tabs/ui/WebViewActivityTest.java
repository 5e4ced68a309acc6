/*
 * Checks WebViewActivity and ActivityStack. For the web view: the url extra is loaded with a
 * loading dialog that closes on page finish, a certificate error cancels the load, a geolocation
 * request waits for the user's answer, and offline it loads an error page. For the stack: it hosts
 * child activities from an initial intent, pushes an article on a list click, pops back through
 * its Back view, back presses, or a destroyed top activity, forwards the options menu to the
 * current child, and finishes when back is pressed with nothing on it.
 */
package com.caltavik.android.core.tabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavik.android.core.tabs.ActivityStack;
import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(ProjectTestRunner.class)
public class WebViewActivityTest extends TestSupport {

    private static final String PAGE = "http://www.utility.example/outages/tips.html";

    private WebView open() {
        // The page address travels to the activity in the "url" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", PAGE);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webview);
    }

    @Test
    public void loadsTheUrlWithTheLoadingDialogOrTheErrorPageOffline() throws Exception {
        WebView webView = open();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The loading dialog stays up until the client reports the page finished.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // proceed() sets index 0 and cancel() sets index 1, so the check can tell which of the two
        // the client called.
        final boolean[] proceeded = new boolean[2];
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            public void proceed() {
                proceeded[0] = true;
            }

            public void cancel() {
                proceeded[1] = true;
            }
        }, null);
        assertTrue("a certificate error stops the load", !proceeded[0] && proceeded[1]);

        final Boolean[] allowed = new Boolean[1];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> allowed[0] = allow);
        // The callback only records the answer, which stays null until the user responds to the
        // dialog.
        assertEquals("the user is asked first", null, allowed[0]);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(PAGE + " wants to use your location.", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the callback has been called before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, allowed[0]);

        goOffline();
        webView = open();
        // Offline, the activity loads inline HTML under a base URL instead of fetching the page.
        assertEquals("fake://error/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("No network connection"));
    }

    @Test
    public void activityStackShowsPushesAndPopsItsChildrenAndForwardsTheMenu() throws Exception {
        loadSettingsAndConfig("config_android_test.json");
        Intent news = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class);
        // ActivityStack takes its first child from the "InitialIntent" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityStack.class).putExtra("InitialIntent", news);
        ActivityStack stack = Robolectric.buildActivity(ActivityStack.class, intent).setup().get();
        assertTrue(stack.getLocalActivityManager().getCurrentActivity() instanceof NewsActivity);
        ListView list = stack.getLocalActivityManager().getCurrentActivity().findViewById(R.id.news_list);
        // Waits until the news list holds the three test items.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        Menu menu = new RoboMenu(stack);
        // The stack hands the menu to its current child, NewsActivity, whose first item is
        // Refresh.
        assertTrue(stack.onPrepareOptionsMenu(menu));
        assertEquals("Refresh", menu.getItem(0).getTitle());

        // Clicking the first article pushes ArticleActivity onto the stack, under the id
        // "ArticleActivity".
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("ArticleActivity", stack.getTopActivityId());
        assertTrue(stack.getLocalActivityManager().getCurrentActivity() instanceof ArticleActivity);
        // With the article on top, the window's only text is the Back label.
        assertEquals("[Back]", texts(stack.getWindow().getDecorView()).toString());

        // The Back view is found by its text and clicked, which pops the article.
        find(stack.getWindow().getDecorView(), v -> v instanceof TextView && "Back".contentEquals(((TextView) v).getText())).performClick();
        assertTrue(stack.getLocalActivityManager().getCurrentActivity() instanceof NewsActivity);
        // The headline is one of the news items; waiting for it shows that the list has been drawn
        // again.
        await(() -> texts(stack.getWindow().getDecorView()).contains("Crews restore power after Tuesday's storm"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // A back press pops the article the same way.
        stack.onBackPressed();
        assertTrue(stack.getLocalActivityManager().getCurrentActivity() instanceof NewsActivity);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Destroying NewsActivity's activity and then popping leaves its id on top, as the
        // assertion message states.
        stack.destroy(NewsActivity.class.getName());
        stack.pop(true);
        assertEquals("a top without its activity stays on the stack", NewsActivity.class.getName(), stack.getTopActivityId());
    }

    @Test
    public void anEmptyStackPopsByClosing() {
        // Built with no InitialIntent, so the stack starts empty; popToRoot and pop leave the
        // activity running, and only the back press finishes it.
        ActivityStack empty = Robolectric.buildActivity(ActivityStack.class).setup().get();
        empty.popToRoot();
        empty.pop(true);
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }
}
