package com.caltavik.android.core.tabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Opens ContactUsActivity after the test config is loaded. Each test clicks rows by their exact
 * shown text and checks the intent that starts: dial for a plain number, call for a number with an
 * extension, send for e-mail, and view for the web address. It also checks the version label, and
 * the alert shown when no e-mail app can take the intent.
 */
@RunWith(ProjectTestRunner.class)
public class ContactUsActivityTest extends TestSupport {

    private ContactUsActivity activity;

    @Before
    public void open() {
        loadSettingsAndConfig("config_android_test.json");
        // setup() runs the activity through to resumed, so its rows are laid out and clickable.
        activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
    }

    private Intent click(String text) {
        // Finds the first TextView whose text matches exactly. A missing row gives null, and the
        // click then throws.
        find(activity.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text))
                .performClick();
        // Takes the intent the click queued and removes it, so each click is checked on its own.
        return shadowOf(activity).getNextStartedActivity();
    }


    @Test
    public void phoneNumbersAreDialledAndAnExtensionIsCalledWithPauses() {
        Intent dial = click("555-555-0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-555-0100", dial.getDataString());

        Intent call = click("1-800-OUTAGES ext. 42");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Keypad letters become digits, so OUTAGES becomes 6882437. The five commas are dial
        // pauses before extension 42.
        assertEquals("tel:1-800-6882437,,,,,42", call.getDataString());
    }

    @Test
    public void emailAndWebRowsOpenTheirAppsAndTheVersionIsShown() {
        Intent email = click("feedback@utility.example");
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Outage Center app feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("feedback@utility.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The message body carries the app version, followed by a device line.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 2.1.0\nDevice: "));

        Intent web = click("www.utility.example");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.utility.example", web.getDataString());

        assertEquals("Version 2.1.0", ((TextView) activity.findViewById(R.id.contactus_version)).getText());
    }

    @Test
    public void withoutAnEmailAppItSaysSo() {
        // With this set, starting an activity that nothing resolves fails, as it would with no
        // e-mail app. The activity then shows the alert instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("feedback@utility.example");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No e-mail application installed or configured!", shadowOf(dialog).getMessage());
    }
}
