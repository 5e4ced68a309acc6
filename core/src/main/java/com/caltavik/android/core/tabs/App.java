/*
 * Caches the package name, display density and application context in static fields when the
 * application is created.
 */
package com.caltavik.android.core.tabs;

import android.app.Application;
import android.content.Context;

public class App extends Application {

	private static Context mContext;

	private static float screenDensity;

	public static String PACKAGE_NAME;

	@Override
	public void onCreate() {
		PACKAGE_NAME = getPackageName();
		screenDensity =getResources().getDisplayMetrics().density;
		super.onCreate();
		// Until onCreate runs, getContext returns null and getScreenDensity returns 0.
		mContext = this;
	}

	public static Context getContext() {
		return mContext;
	}

	public static float getScreenDensity() {
		return screenDensity;
	}

}
