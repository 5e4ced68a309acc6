package com.jalsaren.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jalsaren.CfgMgr;
import com.jalsaren.R;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Settings;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends com.caltavik.android.core.tabs.ui.SplashActivity {

	private long startMillis;
	private AppInitTask initTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);         
		setContentView(R.layout.splash);
	}   

	@Override
	public void onResume() {      
		super.onResume();
		
		// Started on the first resume only, so a return to the splash neither loads the config
		// again nor goes on twice. The minimum splash time counts from the start of config loading.
		if (initTask == null) {
			startMillis = System.currentTimeMillis(); 		
			
			// Call app initialization tasks
			initTask = new AppInitTask();
			initTask.execute();
		}
	}  
	
	private void checkAppVersion() {
		// Check if update is required or available
		final int updateType = CfgMgr.getAppUpdateType();
		
		// Any other update type skips the prompt and goes straight on.
		if ((updateType == CfgMgr.UPGRADE_REQUIRED) || (updateType == CfgMgr.UPGRADE_AVAIL)) {
			final boolean updateRequired = updateType == CfgMgr.UPGRADE_REQUIRED;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so the user has to pick a button before loading
			// continues.
			builder.setMessage(getString(updateRequired ? R.string.msg_upgrade_required : R.string.msg_upgrade_avail))
			       .setCancelable(false)
			       .setPositiveButton("Update", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + App.PACKAGE_NAME));
			                startActivity(goToMarket);
			                
			                // Closing the splash after opening the store page keeps the app from
			                // continuing.
			                finish();
			           }
			       })
			       .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                
			                checkSplashTime();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			checkSplashTime();
		}
	}
	
	protected void checkSplashTime() {	
		long endMillis = System.currentTimeMillis();
		// For example, if config loads in 300 ms, the timer waits another 700 ms so the splash
		// shows for about 1 second.
		long diff = (endMillis - startMillis);
		
		Log.d("ifactor", "Loaded config in " + (diff / 1000) + " second(s)");

		// Force minimum 1 second delay to view splash screen
		if (diff < CfgMgr.SPLASH_SCREEN_DELAY_MS) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					finishLoading(HomeActivity.class);
					// Its one task has run, so its thread ends.
					timer.cancel();
				}
				
			}, CfgMgr.SPLASH_SCREEN_DELAY_MS - diff);
		} else {
			finishLoading(HomeActivity.class);
		}
	}
	
	@Override 
	protected void finishLoading() {
		// Skip while first-run initialization is still pending
		if(!isFirstRun) {
			super.finishLoading(HomeActivity.class);
		}
	}
	
	private class AppInitTask extends AsyncTask<String, String, Boolean> {	
		@Override 
		protected Boolean doInBackground(String... params) {							
			// Config load errors are only printed. The task returns true either way.
			// Load app config
			try {		
				Settings.initialize();
				
				CfgMgr.initialize();
				CfgMgr.getInstance().loadConfig();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return true;
		}
		
		@Override 
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		
			// Clear first run flag
			isFirstRun = false;
			prefsEditor.putBoolean("firstRun", isFirstRun);
			prefsEditor.commit();
			
    		// Check if app updates are available, unless the user has left the splash meanwhile
    		if (!isFinishing()) checkAppVersion();	
		}
	}
}
