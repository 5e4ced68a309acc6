package com.caltavik.android.cfgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.TestServer;
import com.caltavik.android.core.tabs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(ProjectTestRunner.class)
public class CfgMgrTest extends TestSupport {

    /**
     * Banner of the bundled config, while CLOUD_BANNER is that of the test cloud config, so the
     * text banner() returns tells which config was applied.
     */
    private static final String BUNDLED_BANNER = "Storm season: be prepared";
    private static final String CLOUD_BANNER = "Crews are restoring power after Tuesday's storm";

    private static String banner() {
        return CfgMgr.getInstance().homeAlertBanner;
    }

    @Test
    public void loadsTheCloudConfigElseTheCachedOneElseTheBundledOne() throws Exception {
        // No settings have given a download address yet, so loadConfig can only fall back to the
        // bundled config.
        CfgMgr.getInstance().loadConfig();
        assertEquals("no address yet: the bundled config", BUNDLED_BANNER, banner());

        loadSettingsAndConfig("config_android_test.json");
        assertEquals(CLOUD_BANNER, banner());
        assertEquals("http://report.utility.example/outage/", CfgMgr.getInstance().reportURL);

        // With the server stopped the download fails, and the banner is cleared first so the
        // assertion can pass only if loadConfig sets it again from its cache.
        StandInServer.stop();
        try {
            CfgMgr.getInstance().homeAlertBanner = null;
            CfgMgr.getInstance().loadConfig();
            assertEquals("server down: the cached cloud config", CLOUD_BANNER, banner());
        } finally {
            StandInServer.start();
        }
        goOffline();
        // Cleared again for the same reason: offline, only the cached config can restore the
        // banner.
        CfgMgr.getInstance().homeAlertBanner = null;
        CfgMgr.getInstance().loadConfig();
        assertEquals("offline: the cached cloud config", CLOUD_BANNER, banner());
    }

    @Test
    public void aNewerCloudConfigReplacesTheCachedOne() throws Exception {
        loadSettingsAndConfig("config_android_test.json");
        // The second config must overwrite the cached first one: offline, loadConfig reads only
        // the cache, which must now give 2.2.0.
        loadSettingsAndConfig("config_update_available.json");
        goOffline();
        CfgMgr.getInstance().loadConfig();
        assertEquals("2.2.0", CfgMgr.getInstance().currentVersion);
    }

    @Test
    public void aCloudConfigWithoutADateIsStillApplied() throws Exception {
        loadSettingsAndConfig("config_android_test.json");
        try (TestServer server = new TestServer()) {
            // A config with curVer and utilName but no date field, served by a one-off server that
            // try-with-resources closes after the load.
            server.body = "{\"curVer\": \"2.1.0\", \"utilName\": \"Undated Utility\"}";
            CfgMgr.setConfigDownloadURL(server.url("/"));
            CfgMgr.getInstance().loadConfig();
        }
        assertEquals("Undated Utility", CfgMgr.getInstance().utilityName);
    }

    @Test
    public void aCloudConfigBelowThisVersionIsHeldBackForTheBundledOne() {
        // This cloud config is held back, so the banner stays the bundled one, while
        // currentVersion reads 2.1.0.
        loadSettingsAndConfig("config_pending.json");
        assertEquals(BUNDLED_BANNER, banner());
        assertEquals("2.1.0", CfgMgr.getInstance().currentVersion);
    }

    @Test
    public void updateTypeFollowsTheMinimumAndCurrentVersions() {
        loadSettingsAndConfig("config_android_test.json");
        // Each load replaces the config, so getAppUpdateType reflects only the config loaded last.
        assertEquals(CfgMgr.UPGRADE_NOTSET, CfgMgr.getAppUpdateType());
        loadSettingsAndConfig("config_update_available.json");
        assertEquals(CfgMgr.UPGRADE_AVAIL, CfgMgr.getAppUpdateType());
        loadSettingsAndConfig("config_update_required.json");
        assertEquals(CfgMgr.UPGRADE_REQUIRED, CfgMgr.getAppUpdateType());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, not text: 2 is less than 10, so 1.2.3 is lesser than 1.10.
        assertEquals(CfgMgr.VERSION_LESSER, CfgMgr.compareVersionStrings("1.2.3", "1.10"));
        // The second parts, 1 and 0, decide before the extra 5 is looked at.
        assertEquals(CfgMgr.VERSION_GREATER, CfgMgr.compareVersionStrings("2.1", "2.0.5"));
        assertEquals(CfgMgr.VERSION_EQUAL, CfgMgr.compareVersionStrings("2.1.0", "2.1.0"));
        // With equal parts, the shorter version counts as lesser, so a trailing zero matters.
        assertEquals(CfgMgr.VERSION_LESSER, CfgMgr.compareVersionStrings("1.2", "1.2.0"));
        // A null version compares as equal.
        assertEquals(CfgMgr.VERSION_EQUAL, CfgMgr.compareVersionStrings(null, "1.0"));
    }

    @Test
    public void featuresAreDisabledByMaintenanceOrBelowAVersion() {
        loadSettingsAndConfig("config_disabled.json");
        // In this config mapping is disabled for maintenance without needing an upgrade, and
        // outageReporting needs an upgrade.
        CfgMgrDisabledFeature mapping = CfgMgr.getInstance().getDisabledFeature("mapping");
        assertTrue(mapping.isFeatureDisabled());
        assertFalse(mapping.isUpgradeRequired());
        assertEquals("The outage map is down for maintenance until 6 PM.", mapping.getDisabledMsg());

        CfgMgrDisabledFeature reporting = CfgMgr.getInstance().getDisabledFeature("outageReporting");
        assertTrue(reporting.isUpgradeRequired());
        assertEquals("Please update the app to report outages.", reporting.getDisabledMsg());

        // news still comes back as an object, reporting that it is not disabled.
        assertFalse(CfgMgr.getInstance().getDisabledFeature("news").isFeatureDisabled());
        // Loading another config replaces the disablement, so mapping is enabled again.
        loadSettingsAndConfig("config_android_test.json");
        assertFalse(CfgMgr.getInstance().getDisabledFeature("mapping").isFeatureDisabled());
    }

    /**
     * Returns the dialog Robolectric recorded last, so it must read it straight after
     * showDisabledFeaturePrompt.
     */
    private AlertDialog prompt(Activity activity, CfgMgrDisabledFeature feature, String altMessageName) {
        CfgMgr.showDisabledFeaturePrompt(activity, feature, altMessageName);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void disabledFeaturePromptTellsTheBestMessageAndOffersTheUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CfgMgrDisabledFeature maintenance = new CfgMgrDisabledFeature();
        maintenance.setInMaintenance(true);
        maintenance.setMaintMsg("Back at noon.");
        // The maintenance message wins over the alternate message name, and a maintenance prompt
        // offers only OK.
        AlertDialog dialog = prompt(activity, maintenance, "msg_mapping_disabled");
        assertEquals("Back at noon.", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        // Without a maintenance message the text named by altMessageName is shown, and an unknown
        // name falls back to the generic text.
        assertEquals("The outage map is currently unavailable. We apologize for any inconvenience.",
                shadowOf(prompt(activity, new CfgMgrDisabledFeature(), "msg_mapping_disabled")).getMessage());
        assertEquals("This feature is currently unavailable. We apologize for any inconvenience.",
                shadowOf(prompt(activity, new CfgMgrDisabledFeature(), "no_such_message")).getMessage());

        CfgMgrDisabledFeature upgrade = new CfgMgrDisabledFeature();
        upgrade.setUpgradeRequired(true);
        // An upgrade prompt with a null name: its positive button opens the store page for the
        // package and finishes the activity.
        dialog = prompt(activity, upgrade, null);
        assertEquals("This feature requires an application upgrade.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's click reaches its handler through a posted message, so the main
        // looper must run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.caltavik.android.core.tabs", store.getDataString());
        assertTrue(activity.isFinishing());
    }
}
