/*
 * App-specific config manager subclass whose initialize sets the config key value and the config
 * download URL on the base class.
 */
package com.jalsaren;

public class CfgMgr extends com.caltavik.android.cfgmgr.CfgMgr {

    public static final long SPLASH_SCREEN_DELAY_MS = 1000 * 1;

    private CfgMgr() {
        // do nothing.
    }

    public static void initialize() {
        setAddConfigKeyValue("CSU");
        setConfigDownloadURL("http://config.acmeapps.example/");
    }

}
