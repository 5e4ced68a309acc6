/*
 * Checks the home screen's buttons against two config files. Each test loads a config with
 * loadAppConfig and only then builds HomeActivity, so the screen reads that config when it is
 * created. Navigation is checked through the next started activity, and dialogs are read after
 * idling the main looper. One test covers the pay button with and without an app that can view its
 * URL, and one covers features the config turns off.
 */
package com.jalsaren.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.jalsaren.AppTestSupport;
import com.jalsaren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(ProjectTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

    private HomeActivity home;

    /**
     * Order matters: the config is loaded before the activity is built, so the screen's setup sees
     * it.
     */
    private void open(String configFile) throws Exception {
        loadAppConfig(configFile);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call consumes one start; if
     * nothing was started, the null intent makes this throw a NullPointerException.
     */
    private String opened() {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Dialogs can be posted to the main looper, so it is idled first; otherwise an older dialog or
     * null could come back.
     */
    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        open("config_android_test.json");
        // The buttons are reached both by direct handler calls and by performClick, and each
        // assertion consumes the one start its action made.
        home.leftButtonClicked(home.findViewById(R.id.home_left_button));
        assertEquals(OutageMapActivity.class.getName(), opened());
        home.findViewById(R.id.home_middle_button).performClick();
        assertEquals(OutageReportingActivity.class.getName(), opened());
        home.contactUsButtonClicked(null);
        assertEquals(ContactUsActivity.class.getName(), opened());
        home.homeAlertClicked(null);
        assertEquals(HomeSCAlertDetailActivity.class.getName(), opened());
    }

    @Test
    public void ezPayOpensTheBrowserOrSaysThereIsNone() throws Exception {
        open("config_android_test.json");
        home.rightButtonClicked(null);
        // With no activity able to view the pay URL, the screen shows an alert instead of starting
        // one.
        assertEquals("No App Found", shadowOf(dialog()).getTitle());

        // Registers a resolver for exactly this VIEW intent on the pay URL, so the package manager
        // now finds a match and the second tap starts the intent.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(home.getString(R.string.ez_pay_url)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
        home.rightButtonClicked(null);
        assertEquals("https://www.utility.example/ezpay", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void disabledFeaturesAreGreyedAndExplained() throws Exception {
        // This config turns off both the map and reporting: each button shows its disabled
        // drawable, and a tap gives an explaining alert instead of a new screen.
        open("config_disabled.json");
        ImageButton map = home.findViewById(R.id.home_left_button);
        assertEquals(R.drawable.home_map_disabled, shadowOf(map.getDrawable()).getCreatedFromResId());
        ImageButton report = home.findViewById(R.id.home_middle_button);
        assertEquals(R.drawable.home_report_disabled, shadowOf(report.getDrawable()).getCreatedFromResId());

        map.performClick();
        AlertDialog dialog = dialog();
        assertEquals("Disabled Feature", shadowOf(dialog).getTitle());
        assertEquals("The outage map is down for maintenance until 6 PM.", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The report alert has a Not Now button; its positive button leads to the app's store
        // page, which is seen only after the looper runs the click.
        report.performClick();
        dialog = dialog();
        assertEquals("Please update the app to report outages.", shadowOf(dialog).getMessage());
        assertEquals("Not Now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.jalsaren", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
