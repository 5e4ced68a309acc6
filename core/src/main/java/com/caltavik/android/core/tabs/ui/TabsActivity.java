/*
 * Builds the main four-tab screen (home, outages, news, contact), with each tab hosting an
 * activity launched by intent. For each tab, a class of the same simple name under
 * App.PACKAGE_NAME is tried first, and the core class is used if none exists. setUpTab then pairs
 * the intent with an indicator built by createTabView. The host is kept in a static field so other
 * screens can switch tabs. A change listener highlights the selected tab and starts or stops
 * events on tab activities that implement FlurryActivity.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.R;

public class TabsActivity extends TabActivity {
	/**
	 * Static so other activities can switch tabs; for example, WebViewActivity selects the outages
	 * tab by its label tag. It is set in onCreate, so it stays null until the first onCreate runs.
	 */
	public static TabHost tabHost;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbar);
		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost(); // The activity TabHost

		// Home tab
		Intent intent = null;
		// The catch swaps in the core HomeActivity, and the finally block adds the tab in either
		// case, so the tab order stays fixed at home, outages, news, contact.
		try {
			intent = new Intent().setClass(this,
					Class.forName(App.PACKAGE_NAME + ".ui.HomeActivity"));
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, HomeActivity.class);
		} finally {
			setUpTab(
					new TextView(this),
					getResources().getString(R.string.home_tab_lbl),
					res.getDrawable(R.drawable.tab_home),
					intent);
		}

		// Outages tab
		try {
			intent = new Intent().setClass(this,
					Class.forName(App.PACKAGE_NAME + ".ui.OutageMapActivity"));
			Log.d("ifactor", "outage URL: " + CfgMgr.getInstance().outageURL);
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, OutageMapActivity.class);
		} finally {
			setUpTab(
					new TextView(this),
					getResources().getString(R.string.outages_tab_lbl),
					res.getDrawable(R.drawable.tab_outages),
					intent);
		}

		// --------- Outage status tab ----------
		if (CfgMgr.getInstance().getDisabledFeature("mapping")
				.isFeatureDisabled()) {
			// DISABLED outage map
			View v = getTabWidget().getChildTabViewAt(1);
			// Index 1 is the outages tab, so this check must come after that tab's setUpTab call.
			// The view is restyled through the tabImage and tabText ids that createTabView filled
			// in.
			v.setEnabled(false);
			Drawable image = res.getDrawable(R.drawable.tab_outages_disabled);
			ImageView iv = (ImageView) v.findViewById(R.id.tabImage);
			iv.setImageDrawable(image);
			TextView tv = (TextView) v.findViewById(R.id.tabText);
			tv.setTextColor(0xFFFF4444);
		}

		// News tab
		try {
			intent = new Intent().setClass(this,
					Class.forName(App.PACKAGE_NAME + ".ui.NewsActivity"));
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, NewsActivity.class);
		} finally {
			setUpTab(
					new TextView(this),
					getResources().getString(R.string.news_tab_lbl),
					res.getDrawable(R.drawable.tab_news),
					intent);
		}

		// Contact us tab
		try {
			intent = new Intent().setClass(this,
					Class.forName(App.PACKAGE_NAME + ".ui.ContactUsActivity"));
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, ContactUsActivity.class);
		} finally {
			setUpTab(
					new TextView(this),
					getResources().getString(R.string.contactus_tab_lbl),
					res.getDrawable(R.drawable.tab_contactus),
					intent);
		}

		// register Flurry logging events on TAB selection
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Repaints every indicator: the selected one gets the highlight drawable, and
				// resource 0 clears the background of the rest.
				int currentTab = tabHost.getCurrentTab();
				for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
					View view = tabHost.getTabWidget().getChildTabViewAt(i);
					if (i == currentTab) {
						view.setBackgroundResource(R.drawable.tabbar_highlight);
					} else {
						view.setBackgroundResource(0);
					}
				}

				LocalActivityManager am = getLocalActivityManager();
				Activity currentActivity = am.getCurrentActivity();

				// Tab tags are the label strings (see setUpTab), so the same strings find each
				// tab's embedded activity. getActivity gives null for a tab not yet opened, hence
				// the null checks below.
				Activity home = am.getActivity(getResources().getString(
						R.string.home_tab_lbl));
				Activity outages = am.getActivity(getResources().getString(
						R.string.outages_tab_lbl));
				Activity news = am.getActivity(getResources().getString(
						R.string.news_tab_lbl));
				Activity contactus = am.getActivity(getResources().getString(
						R.string.contactus_tab_lbl));

				if (currentActivity != home && home != null
						&& home instanceof FlurryActivity) {
					((FlurryActivity) home).stopFlurryEvent();
				}

				if (currentActivity != outages && outages != null
						&& outages instanceof FlurryActivity) {
					((FlurryActivity) outages).stopFlurryEvent();
				}

				if (currentActivity != news && news != null
						&& news instanceof FlurryActivity) {
					((FlurryActivity) news).stopFlurryEvent();
				}

				if (currentActivity != contactus && contactus != null
						&& contactus instanceof FlurryActivity) {
					((FlurryActivity) contactus).stopFlurryEvent();
				}

				if (currentActivity instanceof FlurryActivity) {
					((FlurryActivity) currentActivity).startFlurryEvent();
				}
			}
		});

		tabHost.setCurrentTab(0); // Set Home as default

		// The first addTab already made tab 0 current, so the call above does not change the index
		// and the listener does not run; the initial highlight is set by hand.
		tabHost.getTabWidget().getChildTabViewAt(0).setBackgroundResource(R.drawable.tabbar_highlight);
	}

	/**
	 * The label doubles as the tab tag that onTabChanged and setCurrentTabByTag callers look up,
	 * so labels must be distinct.
	 */
	private void setUpTab(View decorator, String label, Drawable icon,
			Intent intent) {
		View tabView = createTabView(tabHost.getContext(), label, icon);
		tabHost.addTab(tabHost.newTabSpec(label).setIndicator(tabView)
				.setContent(intent));
	}

	/**
	 * Inflates the indicator from tabs_bg with no parent and fills its tabText and tabImage
	 * children.
	 */
	private static View createTabView(Context context, String text,
			Drawable image) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tabText);
		tv.setText(text);
		ImageView iv = (ImageView) view.findViewById(R.id.tabImage);
		iv.setImageDrawable(image);
		return view;
	}

	/**
	 * Lets a tab activity react to being shown or hidden; onTabChanged calls stop on the other
	 * tabs' activities and start on the current one.
	 */
	public interface FlurryActivity {
		void startFlurryEvent();
		void stopFlurryEvent();
	}
}
