/*
 * Relays every broadcast it receives, whatever its action or extras, as a fresh app-exit broadcast
 * that carries nothing from the incoming intent.
 */
package com.caltavik.android.core.tabs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateWidgetReceiver extends BroadcastReceiver {
	
	private static final String APP_EXIT_BROADCAST = "com.caltavik.app.exit";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Forward as an app exit broadcast
		Intent exitIntent = new Intent(APP_EXIT_BROADCAST);
		context.sendBroadcast(exitIntent);
		
	}
	
}
