package com.jalsaren;

import com.caltavik.android.core.tabs.TestSupport;

/**
 * Base of the app's tests: the library's test support, and the config load that the app's
 * splash does.
 */
public abstract class AppTestSupport extends TestSupport {

    /** Waits for the load the application started, then loads the cloud config as the splash does. */
    public static void loadAppConfig(String configFile) throws Exception {
        awaitBackgroundTasks();
        System.setProperty("standin.config", configFile);
        CfgMgr.initialize();
        CfgMgr.getInstance().loadConfig();
    }
}
