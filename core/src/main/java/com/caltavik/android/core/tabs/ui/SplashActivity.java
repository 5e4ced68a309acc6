package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;

/**
 * Splash screen displayed when an application starts up.
 * 
 *
 */
public class SplashActivity extends Activity {
	
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected boolean isFirstRun = true;
	protected boolean needsUpdate;
	protected String lastVersion;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		prefs = getApplicationContext().getSharedPreferences("settings", 0);
		isFirstRun = prefs.getBoolean("firstRun", true);
		prefsEditor = prefs.edit();
		
		// is an update needed?
		needsUpdate = prefs.getBoolean("needsUpdate", false);
		lastVersion = prefs.getString("lastVersion", "1.0");
		try {
			Settings.APP_VERSION = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// without package info, skip the version check and go straight on
			finishLoading();
			return;
		}
		final int result = CfgMgr.compareVersionStrings(Settings.APP_VERSION, lastVersion);
		// clear the update flag if the current version is newer than the last one
		// recorded in the shared prefs file
		if (result == CfgMgr.VERSION_GREATER) {
			needsUpdate = false;
			prefsEditor.putBoolean("needsUpdate", needsUpdate);
		}
		prefsEditor.putString("lastVersion", Settings.APP_VERSION);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void finishLoading() {
		if (prefsEditor != null) {
			prefsEditor.commit();
		}
		
		Intent intent = null;

		// load the main tabs activity if it exists
        try {
			intent = new Intent().setClass(this, Class.forName(App.PACKAGE_NAME + ".ui.TabsActivity"));
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, TabsActivity.class);
			return;
		} finally {
	        startActivity(intent);
	        finish();
		}
	}

	protected void finishLoading(Class<?> startingClass) {
		if (prefsEditor != null) {
			prefsEditor.commit();
		}
		
		Intent intent = null;
		
		if (startingClass != null) {
			// load the specified activity
	        intent = new Intent().setClass(this, startingClass);
	        startActivity(intent);
	        finish();
		}
	}
}
