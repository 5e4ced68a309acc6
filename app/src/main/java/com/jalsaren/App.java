/*
 * Application subclass that, after the base class's own startup, registers Crashlytics crash
 * reporting through Fabric, then initializes Settings and starts an asynchronous config load. Any
 * exception from those two calls is printed and swallowed, so startup still continues.
 */
package com.jalsaren;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.caltavik.android.core.tabs.Settings;

import io.fabric.sdk.android.Fabric;

public class App extends com.caltavik.android.core.tabs.App {

    @Override
    public void onCreate() {

        super.onCreate();

        Fabric.with(this, new Crashlytics());

        Log.d("acmeapps", "App onCreate");
        Log.d("acmeapps", "Reinitializing (Application killed with Task Manager/Android)...");
        try {
            Log.d("acmeapps", "initializing Settings and CfgMgr.");
            Settings.initialize();
            CfgMgr.getInstance().loadConfigAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
