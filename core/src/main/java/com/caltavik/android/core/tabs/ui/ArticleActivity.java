/*
 * Shows one news article in a WebView, built from the headline, body and pubDate extras of the
 * starting intent. While the screen is visible it also logs a timed analytics event.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Util;

import java.net.URLEncoder;

public class ArticleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.article);

		WebView wv = (WebView) findViewById(R.id.article_webview);
		String headline = this.getIntent().getStringExtra("headline");
		String body = this.getIntent().getStringExtra("body");
		// Center tags are swapped for tt before the Html round trip and swapped back after it, so
		// the markup carries a tag that the round trip keeps. The body extra must be non-null, or
		// replaceAll throws.
		body = body.replaceAll("<center>", "<tt>");
		body = body.replaceAll("</center>", "</tt>");
		// Parsing the body to a Spannable lets Linkify turn plain web addresses, e-mail addresses,
		// phone numbers and map addresses into link spans, which toHtml then writes out as
		// anchors.
		Spannable sp = new SpannableString(Html.fromHtml(body));
		Linkify.addLinks(sp, Linkify.ALL);
		body = Html.toHtml(sp);
		body = body.replaceAll("<tt>", "<center>");
		body = body.replaceAll("</tt>", "</center>");

		// String.valueOf turns a missing extra into the text "null" instead of throwing. The
		// headline is first stripped of markup by fromHtml, then re-escaped, so it shows as plain
		// text.
		String pubDate = TextUtils.htmlEncode(String.valueOf(this.getIntent().getStringExtra("pubDate")));
		headline = TextUtils.htmlEncode(Html.fromHtml(String.valueOf(headline)).toString());
		String html = "<html><body style=\"margin: 20px\">" +
			"	<h3 style=\"margin-bottom: 10px\">" + headline + "</h3>" +
			"	<span style=\"color: gray\">" + pubDate + "</span>" +
			"<br /><hr style=\"border: 0; background: #ccc; height: 1px;\" /><br />" +
			body + "</body></html>";
		// URLEncoder turns spaces into plus signs, so these are put back as spaces. A literal plus
		// in the text was already encoded as %2B, so it is not affected.
		wv.loadData(URLEncoder.encode(html).replaceAll("\\+", " "), "text/html", "utf-8");

	}

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(true);
		// A fresh session opens on each start. The timed event begun here is ended in both onPause
		// and onStop.
		FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
		FlurryAgent.logEvent("News Article", Util.getDeviceInfo(), true);
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("News Article");
		FlurryAgent.onEndSession(this);
    }

    /**
     * Called when the activity loses focus.
     */
    @Override
    public void onPause() {
	    super.onPause();
		FlurryAgent.endTimedEvent("News Article");
    }

	public void BackOnClickListener(View v) {
		// Closes the article and returns to the previous screen.
		this.finish();
	}
}
