/*
 * Shows the home layout and reports its visibility as analytics. onStart turns on verbose agent
 * logging, opens a session and begins a timed Home Page event, which onPause, onStop or
 * stopFlurryEvent end.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Util;

/**
 * Home tab content screen
 *
 */
public class HomeActivity extends Activity implements TabsActivity.FlurryActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.home);

    }

    @Override
    public void onStart() {
        super.onStart();
        
		// configure Flurry logging and start the session
        Log.d("ifactor", "FlurryAgent version: " + FlurryAgent.getAgentVersion());
        // Verbose agent logging is switched on each time the screen starts, before the session
        // opens.
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
        FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
		FlurryAgent.logEvent("Home Page", Util.getDeviceInfo(), true);
    }
    
    @Override
    public void onStop() {
		super.onStop();
		// The timed event is ended before the session closes.
		FlurryAgent.endTimedEvent("Home Page");
		FlurryAgent.onEndSession(this);
    }

    /**
     * Called when the activity loses focus.
     */
    @Override
    public void onPause() {
		super.onPause();
		FlurryAgent.endTimedEvent("Home Page");
    }
    
    /**
     * Flurry Activity interface implementation
     */
	@Override
	public void startFlurryEvent() {
		// Begins the same timed Home Page event as onStart, for callers holding this screen as a
		// TabsActivity.FlurryActivity.
		FlurryAgent.logEvent("Home Page", Util.getDeviceInfo(), true);
	}

	/**
     * Flurry Activity interface implementation
     */
	@Override
	public void stopFlurryEvent() {
		FlurryAgent.endTimedEvent("Home Page");
	}

}
