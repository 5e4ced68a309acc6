/*
 * Shows the home alert from config in a web view, building an HTML page from the banner title and
 * content on each resume. Layout and web view ids are set before the base onCreate runs. A
 * WebViewClient shows a loading dialog for each page start after the first and dismisses it when
 * the page finishes or fails, with progressDialog as the shared handle. A Flurry session runs from
 * onStart to onStop.
 */
package com.jalsaren.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalsaren.CfgMgr;
import com.jalsaren.R;
import com.flurry.android.FlurryAgent;
import com.caltavik.android.core.tabs.ActivityStack;
import com.caltavik.android.core.tabs.ui.WebViewActivity;

import java.net.URLEncoder;

public class HomeSCAlertDetailActivity extends WebViewActivity {

    /**
     * True until the first onPageStarted, so the first load of the local HTML shows no dialog;
     * later loads, such as a tapped link, do show one.
     */
    private boolean firstLoad = true;
    /**
     * Shared by showLoadingDialog and the client callbacks; reset to null once dismissed.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        layoutId = R.layout.home_alert_detail;
        webViewId = R.id.webview_homealertdetail;

        super.onCreate(savedInstanceState);
        
    }

    private void showLoadingDialog() {

        Log.d("acmeapps", "showLoadingDialog() called");

        // loadingLocalFile comes from the base class; while it is true, no dialog is shown.
        if (!loadingLocalFile) {

            // If it's already showing, dismiss it.
            if (progressDialog != null) {
                Log.d("acmeapps", "dismissing progressDialog in showLoadingDialog()");
                // Dismissed first so that at most one loading dialog is on screen.
                progressDialog.dismiss();
            }

            // When hosted in an ActivityStack parent, the dialog is attached to the parent; it is
            // indeterminate and can be cancelled with back.
            if (getParent() != null &&
                getParent().getClass() == ActivityStack.class) {
                progressDialog = ProgressDialog.show(getParent(), null, "Loading...", true, true);
            } else {
                progressDialog = ProgressDialog.show(this, null, "Loading...", true, true);
            }

        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        String title = CfgMgr.getInstance().homeAlertBanner;
        String descr = CfgMgr.getInstance().homeAlertContent;

        // Title and content are concatenated unchanged, so any markup they contain is rendered as
        // HTML.
        String html = "<html><head>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>" +
                "</head><body style='margin:20px; background: #ffffff'>" +
                "\t<h3 style='margin-bottom:10px'>" + title + "</h3>" +
                "\t<hr style='border:0; background:#ccc; height:1px;' /><br />" +
                descr + "</body></html>";

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if (!firstLoad)
                    showLoadingDialog();
                else
                    firstLoad = false;

                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // URLEncoder.encode turns spaces into +, so those are turned back into spaces before
        // loadData; a literal + was already encoded as %2B, so it survives.
        webView.loadData(URLEncoder.encode(html).replaceAll("\\+", " "), "text/html", "utf-8");
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
        FlurryAgent.setCaptureUncaughtExceptions(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * Back button click handler; closes the screen.
     */
    public void BackOnClickListener(View v) {
        finish();
    }

}
