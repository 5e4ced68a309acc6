/*
 * Shows the outage map in the web view of the WebViewActivity base and routes some links to native
 * screens. The layout and view ids are set before the base onCreate, and webView is used right
 * after it. A custom client handles four cases: phone links go to the dialer, two ifc links switch
 * tab or load the report page, and one fixed page opens OutageReportingActivity. Other links fall
 * back to default handling. The map URL is read from CfgMgr on each resume and reused by the
 * Refresh item, while Flurry sessions run from start to stop.
 */
package com.jalsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.jalsaren.CfgMgr;
import com.jalsaren.R;
import com.flurry.android.FlurryAgent;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.ui.TabsActivity;
import com.caltavik.android.core.tabs.ui.WebViewActivity;

import java.net.URLEncoder;

public class OutageMapActivity extends WebViewActivity {
	
	// Menu item ids
	private final int MENU_ITEM_REFRESH = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.mapview;
        webViewId = R.id.webview_outages;
        super.onCreate(savedInstanceState);
       
    	// Attach custom web view client
    	webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {		      
				if (progressDialog != null) {
			    	try {
			    		progressDialog.dismiss();
			    		// Clearing the field means a later page finish skips this block until
			    		// Refresh shows a new dialog.
			    		progressDialog = null;
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
				  	super.onPageFinished(view, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// True tells the WebView not to load the URL itself, and only the last branch
				// defers to the default decision.
				boolean result = true;

				if (url.startsWith("tel:")) {
					// Hand phone links to the dialer
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else if (url.equalsIgnoreCase("ifc://outageMap")) {
					// Switches the shared tab host to the outages tab, then finishes this activity
					// so the user lands there.
					TabHost th = TabsActivity.tabHost;
					th.setCurrentTabByTag(getString(R.string.outages_tab_lbl));
					finish();
				} else if (url.equalsIgnoreCase("ifc://outageReporting")) {
					Log.d("ifactor", "Resetting URL: " + url + "to: " + CfgMgr.getInstance().reportURL);
				    view.loadUrl(CfgMgr.getInstance().reportURL);
				} else if (url.equalsIgnoreCase("https://mobile.proxyhost.example/mt/apps2.utility.example/oronline/outage/electricoutage.aspx")) {
					Intent i = new Intent(OutageMapActivity.this,OutageReportingActivity.class);
					startActivity(i);
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				
				return result; 
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {	
				super.onReceivedSslError(view, handler, error);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCod, String description, String failingUrl) {
				String data = "<html><body></body></html>";
				
				// Shows an empty page in place of the failed one. URLEncoder turns spaces into
				// '+', and the replaceAll turns them back before loadData.
				view.loadData(URLEncoder.encode(data).replaceAll("\\+", " "), "text/html", "utf-8");
				Util.showToast(getApplicationContext(), "We could not establish a network connection. Please ensure you are connected to the Internet and try again.");
			}
    	});
    	
    	webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				// Launch external intent for downloads
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});    	
    }
    
    @Override
    protected void onResume() {
    	// Read on every resume so a reloaded config is used, and set before super.onResume runs.
    	url = CfgMgr.getInstance().outageURL;
    	
    	super.onResume();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	menu.add(0, MENU_ITEM_REFRESH, 0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case MENU_ITEM_REFRESH:
	    		webView.loadUrl(url);
	    		// The last two arguments make the dialog indeterminate and cancelable.
	    		// onPageFinished dismisses it and sets it to null.
	    		progressDialog = ProgressDialog.show(this, null, "Loading...", true, true);
	    		break;
    	}
    	
    	// Returns true for any item id, not only Refresh.
    	return true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.d("ifactor", "Resetting URL: " + url + "to: " + CfgMgr.getInstance().outageURL);
    	FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Takes a View so it can serve as a click handler, and closes the map screen.
     */
    public void BackOnClickListener(View v) {
    	finish();
    }
}
