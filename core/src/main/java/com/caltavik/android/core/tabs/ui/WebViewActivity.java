package com.caltavik.android.core.tabs.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.ActivityStack;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * Base class for activities that provide a web-browser interface.
 * <P>
 * This Activity reads the <Intent>'s string extra 'url', an URL to a web page
 * that this web browser will visualize upon the activity's onResume() call.
 */
public class WebViewActivity extends Activity {
	protected boolean loadingLocalFile;

	protected static final String MSG_NO_NETWORK = "We could not establish a network connection. Please ensure you are connected to the Internet and try again.";
	/**
	 * Layout, that contains instance of {@link WebView} with <b>
	 * android:id="@+id/webview"</b>.
	 */
	protected int layoutId = -1;

	/**
	 * Id of the {@link WebView} inside the layout.
	 */
	protected int webViewId = -1;

	/**
	 * Instance of {@link WebView}, that will implement everything required to
	 * 'browse the web'.
	 */
	protected WebView webView = null;

	/**
	 * A URL to the web page that will be displayed when {@link #onResume()}
	 * is called.
	 */
	protected String url = null;

	/**
	 * Message to prompt user about connection delay.
	 */
	protected ProgressDialog progressDialog;

	/**
	 * @inheritDoc
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (layoutId < 0) {
			// If this is a sub-activity, inflate layout into parent
			// instead of sub-activity's GUI
			if (getParent() != null
					&& getParent().getClass() == ActivityStack.class) {
				View contentView = LayoutInflater
						.from(getParent())
						.inflate(R.layout.webviewactivity, null);
				setContentView(contentView);
			} else {
				setContentView(R.layout.webviewactivity);
			}
		} else {
			// If this is a sub-activity, inflate layout into parent
			// instead of sub-activity's GUI
			if (getParent() != null
					&& getParent().getClass() == ActivityStack.class) {
				View contentView = LayoutInflater.from(getParent()).inflate(
						layoutId, null);
				setContentView(contentView);
			} else {
				setContentView(layoutId);
			}
		}

		if (webViewId < 0) {
			webView = (WebView) findViewById(R.id.webview);
		} else {
			webView = (WebView) findViewById(webViewId);
		}

		// Enable JavaScript and plugins, and ask the user before a page gets the location.
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				Activity context = getParent() != null
						&& getParent().getClass() == ActivityStack.class ? getParent() : WebViewActivity.this;
				new AlertDialog.Builder(context)
						.setMessage(origin + " wants to use your location.")
						.setCancelable(false)
						.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.invoke(origin, false, false);
							}
						}).show();
			}
		});

		verify2_0features(webView);

		if (has_2_0_features) {
			webSettings.setDomStorageEnabled(true);
		}

		// conventional web view client will open any link you click on inside
		// this web view component, but it has no ways of window visibility or
		// handling failed resource requests; so lets extend it.
		webView.setWebViewClient(new WebViewClient() {
			/**
			 * @inheritDoc
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
					}
					super.onPageFinished(view, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Handle (ifc://xxx) and (tel:xxx) links locally
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(intent);
				} else if (url.equalsIgnoreCase("ifc://outageMap")) {
					TabHost th = TabsActivity.tabHost;
					th.setCurrentTabByTag(WebViewActivity.this.getString(R.string.outages_tab_lbl));
					// Remove the current activity from the view hierarchy.
					WebViewActivity.this.finish();

				} else if (url.equalsIgnoreCase("ifc://outageReporting")) {
					view.loadUrl(CfgMgr.getInstance().reportURL);
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}

				return true;
			}

			/**
			 * @inheritDoc
			 */
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// A certificate error stops the load in every build
				if (Settings.isProduction) {
					// If we're in PROD, notify the user about an SSL error
					super.onReceivedSslError(view, handler, error);
				} else {
					// DEV code stops the load too
					handler.cancel();
				}
			}

			/**
			 * Show an empty page and a toast when a load error is reported.
			 */
			@Override
			public void onReceivedError(WebView view, int errorCod,
					String description, String failingUrl) {
				/* Display empty html document. */
				String html = "<html><body></body></html>";
				String encodedHtml = URLEncoder.encode(html);

				// URLEncoder encodes spaces as "+" characters; turn them
				// back into spaces.
				view.loadData(
						encodedHtml.replaceAll("\\+", " "),
						"text/html",
						"utf-8");

				Util.showToast(getApplicationContext(), MSG_NO_NETWORK);
			}
		});

		int scrollBarStyle = getIntent().getIntExtra("scrollBarStyle", View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setScrollBarStyle(scrollBarStyle);

		/*
		 * ===== OK, done with initialization of the WebView and its WebSettings;
		 * now we have to "browse the web": =======
		 */
		url = getIntent().getStringExtra("url");
		if (url != null && url.startsWith("file://")) {
			loadingLocalFile = true;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (url != null) {
			if (ConnectivityStatus.isCoverageSufficient(App.getContext())) {
				// load url immediately
				webView.loadUrl(url);
				showLoadingDialog();
			} else {
				try {
					// if we have a network connectivity problem, load
					// "webview_error.html" page from assets.
					String weberror = LoadFile("webview_error.html");
					webView.loadDataWithBaseURL(
							"fake://error/",
							weberror,
							"text/html",
							"UTF-8",
							null);
				} catch (Exception e) {
				}
			}
		}
	}

	public void loadUrl(String url) {
		loadingLocalFile = url != null && url.startsWith("file://");
		webView.loadUrl(url);
		showLoadingDialog();
	}

	private void showLoadingDialog() {
		Log.d("ifactor", "showLoadingDialog() called");
		// Local files need no loading dialog
		if (loadingLocalFile == false) {
			// dismiss any dialog that is still open
			if (progressDialog != null) {
				Log.d("ifactor", "dismissing progressDialog in showLoadingDialog()");
				progressDialog.dismiss();
			}

			// If this is a sub-activity, launch dialog with parent as context
			if (getParent() != null
					&& getParent().getClass() == ActivityStack.class) {
				progressDialog = ProgressDialog.show(
						getParent(),
						null,
						"Loading...",
						true,
						true);
			} else {
				progressDialog = ProgressDialog.show(
						this,
						null,
						"Loading...",
						true,
						true);
			}
		}
	}

	public void loadData(String data, String mimeType, String encoding) {
		webView.loadData(data, mimeType, encoding);
	}

	protected static boolean has_2_0_features = false;

	// Checks via reflection whether WebSettings supports setDomStorageEnabled.
	private static void verify2_0features(WebView wv) {
		WebSettings webSettings = wv.getSettings();
		try {
			Class<?>[] setDomStorageEnabledSignature = new Class[1];
			setDomStorageEnabledSignature[0] = boolean.class;
			Method setDomStorageEnabled = webSettings.getClass().getMethod(
					"setDomStorageEnabled",
					setDomStorageEnabledSignature);

			setDomStorageEnabled.invoke(webSettings, true);
			has_2_0_features = true;
		} catch (NoSuchMethodException e) {
			has_2_0_features = false;
		} catch (InvocationTargetException e) {
			// should never happen.
		} catch (IllegalAccessException e) {
			// should never happen.
		}
	}

	public String LoadFile(String fileName) throws IOException {
		InputStream iS = getResources().getAssets().open(fileName);

		byte[] buffer = new byte[iS.available()];

		iS.read(buffer);

		ByteArrayOutputStream oS = new ByteArrayOutputStream();

		oS.write(buffer);

		oS.close();
		iS.close();

		return oS.toString();
	}
}
