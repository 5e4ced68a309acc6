package com.caltavik.android.core.tabs.service.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.caltavik.android.core.tabs.Settings;

/**
 * Provides network connection status.
 * 
 */
public final class ConnectivityStatus {

  /**
   * Checks to see if any of the network connections are in a connected state.
   * 
   * @param context
   *          active application or activity context
   * @return <code>true</code> if wireless coverage exists with respect to
   *         any of the networks, <code>false</code> otherwise
   */
  public static final boolean isCoverageSufficient(final Context context) {

    // Stays false when the check itself throws, so an unknown state counts as no coverage.
    boolean coverage = false;

    try {

      final ConnectivityManager connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);

      final NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

      // Any single connected network is enough, and the loop stops at the first one.
      for (int i = 0; i < networkInfo.length; i++) {

        if (networkInfo[i].isConnected()) {

          coverage = true;

          break;
        }
      }
    } catch (final Exception e) {
      // Errors are logged only outside production builds.
      if (!Settings.isProduction) {
        Log.e("ConnectivityStatus#isCoverageSufficient",
            "Could not determine network coverage.", e);
      }
    }

    return coverage;
  }

}
