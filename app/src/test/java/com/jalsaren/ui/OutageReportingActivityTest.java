/*
 * Walks the outage reporting screen through its steps against the service named in the test
 * config. From the phone and street form, Next shows the comments step when no outage is found or
 * the status step for a known one; from comments it goes to a report step and then a success view.
 * Each test starts from a new screen built after the config loads, and the helpers fill the four
 * form fields, press Next, and wait for either an alert or a given layout. The phone and street
 * number are kept in saved settings between screens, which the remember-me tests check by
 * rebuilding the screen.
 */
package com.jalsaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.jalsaren.AppTestSupport;
import com.jalsaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(ProjectTestRunner.class)
public class OutageReportingActivityTest extends AppTestSupport {

    private OutageReportingActivity activity;

    /**
     * Runs before each test, so every test gets a new screen built after the test config is
     * loaded.
     */
    @Before
    public void loadConfig() throws Exception {
        loadAppConfig("config_android_test.json");
        open();
    }

    private void open() {
        activity = Robolectric.buildActivity(OutageReportingActivity.class).setup().get();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible, so a step layout
     * inside a hidden parent counts as not shown.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /**
     * The phone is entered as three fields, area code, next three digits and last four; an empty
     * string clears a field.
     */
    private void enter(String area, String first3, String last4, String street) {
        field(R.id.reporting_phone_area_code).setText(area);
        field(R.id.reporting_phone_first3).setText(first3);
        field(R.id.reporting_phone_last4).setText(last4);
        field(R.id.reporting_house_number).setText(street);
    }

    /**
     * Keeps the current latest alert, presses Next, and waits for a different one that is not a
     * ProgressDialog, because ProgressDialog is itself an AlertDialog and can show while the
     * service is called. The message of that newer alert is returned.
     */
    private String alertAfterNext() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.reporting_next_button).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The step change can follow a background call, so this waits until the given layout is shown.
     */
    private void next(int shownId) throws Exception {
        activity.findViewById(R.id.reporting_next_button).performClick();
        await(() -> shown(shownId));
    }

    @Test
    public void theFormIsCheckedHereAndByTheService() throws Exception {
        // The first three cases fail on the form itself: an empty middle field, a middle field of
        // two digits making 3 + 2 + 4 = 9 digits in all, and an empty house number. The last two
        // reach the service, which rejects the number or finds more than one account, and the form
        // stays on step 1.
        enter("555", "", "0123", "42");
        assertEquals(activity.getString(R.string.error_report_entry), alertAfterNext());
        enter("555", "55", "0123", "42");
        assertEquals("Please enter a 10-digit phone number.", alertAfterNext());
        enter("555", "555", "0123", "");
        assertEquals(activity.getString(R.string.error_report_missing_street_num), alertAfterNext());
        enter("555", "555", "0123", "43");
        assertEquals(activity.getString(R.string.error_report_invalidphone), alertAfterNext());
        enter("555", "555", "0199", "8");
        assertEquals(activity.getString(R.string.error_report_multipleacct), alertAfterNext());
        assertTrue(shown(R.id.reporting_step1_layout));
    }

    @Test
    public void anOutageIsReportedThenShownByItsStatus() throws Exception {
        // Clears the log so that the callback-number check below sees only this test's entries.
        ShadowLog.clear();
        enter("555", "555", "0123", "42");
        next(R.id.reporting_step3_layout);
        // With no outage found, Next goes straight to the comments step.
        assertEquals("No Outage Detected", text(R.id.reporting_header_label));

        field(R.id.reporting_step3_comments).setText("Transformer hums, lights out on the whole street");
        // The comment is 48 characters long, and 180 minus 48 leaves 132.
        assertEquals("Characters remaining: 132", text(R.id.reporting_step3_comments_counter));
        // Next from the comments step moves on to the report step, where the button reads Submit.
        next(R.id.reporting_step2_layout);
        assertEquals("Report Outage", text(R.id.reporting_navbar_title));
        assertEquals("Submit", ((Button) activity.findViewById(R.id.reporting_next_button)).getText());

        // The submission runs in the background, so the test waits for the success layout that
        // replaces the comments step.
        activity.submitOutage(null);
        await(() -> shown(R.id.reporting_success_layout));
        assertEquals("Thank you for reporting your outage.", text(R.id.reporting_header_label));
        assertFalse(shown(R.id.reporting_step3_layout));
        assertTrue("an empty callback number falls back to the service phone",
                ShadowLog.getLogsForTag("ServiceDebug").stream().anyMatch(l -> l.msg.equals("Callback number is 5555550123")));
        activity.done(null);
        assertTrue(activity.isFinishing());

        // A new screen refills the remembered digits, and the same number now reads as a confirmed
        // outage reported by one customer.
        open();
        assertEquals("remembered", "5550123", field(R.id.reporting_phone_first3).getText() + "" + field(R.id.reporting_phone_last4).getText());
        next(R.id.reporting_step2_layout);
        assertEquals("Outage Confirmed", text(R.id.reporting_header_label));
        assertEquals("Reported by customer", text(R.id.reporting_step2_cause_label));
        assertEquals("Customers Out: 1", text(R.id.est_customers_out_label));
    }

    @Test
    public void aKnownOutageShowsCustomersCauseAndRestoration() throws Exception {
        // This number and house match a known outage, so Next opens the status step with its
        // cause, customer count and restoration line; only the start and end of that line are
        // checked.
        enter("555", "555", "0188", "17");
        next(R.id.reporting_step2_layout);
        assertEquals("Storm damage", text(R.id.reporting_step2_cause_label));
        assertEquals("Customers Out: 620", text(R.id.est_customers_out_label));
        assertTrue(text(R.id.est_restoration_status_label).startsWith("Est Restoration: "));
        assertTrue(text(R.id.est_restoration_status_label).endsWith("/26 Crews on site"));

        // Moving on from a known outage, the comments step shows the header saying the outage is
        // already known.
        next(R.id.reporting_step3_layout);
        assertEquals(activity.getString(R.string.we_are_aware_of_outage), text(R.id.reporting_step3_header_label));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue("back from a later step returns to the form", shown(R.id.reporting_step1_layout));
    }

    @Test
    public void commentsAreLimitedAndBackOnTheReportStepAsksFirst() throws Exception {
        enter("555", "555", "0123", "42");
        next(R.id.reporting_step3_layout);
        next(R.id.reporting_step2_layout);
        // 181 characters is one past the 180 limit, so the counter shows 180 - 181 = -1 and an
        // alert says the maximum is reached.
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 181; i++) {
            tooLong.append('x');
        }
        field(R.id.reporting_step3_comments).setText(tooLong);
        assertEquals("Characters remaining: -1", text(R.id.reporting_step3_comments_counter));
        assertEquals("Maximum character count has been reached.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Submitting a comment that is too long gives another alert instead of sending the report.
        activity.submitOutage(null);
        assertEquals("Comments are not allowed to be more than 180 characters in length.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Back on the report step asks for confirmation; yes returns to the form, and back from
        // the form finishes the screen.
        activity.navBarBackButtonPressed(null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to cancel this outage report?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(R.id.reporting_step1_layout));
        activity.navBarBackButtonPressed(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gasOrWaterCallsCustomerService() {
        ((Spinner) activity.findViewById(R.id.spinner_outage_type)).setSelection(1);
        // Item 1 of the outage type spinner switches to the gas and water view; the selection is
        // delivered through the main looper, so it is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(R.id.gas_water_view));
        assertFalse(shown(R.id.electric_view));
        assertEquals("Call", ((Button) activity.findViewById(R.id.reporting_next_button)).getText());
        // Next, now labelled Call, opens the dialer with ACTION_DIAL and does not place the call.
        activity.findViewById(R.id.reporting_next_button).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5555550100", dial.getDataString());
    }

    @Test
    public void rememberMeCanBeTurnedOffAndPhoneFieldsMoveOn() {
        // Filling the three-digit area code moves focus on to the next phone field.
        field(R.id.reporting_phone_area_code).requestFocus();
        field(R.id.reporting_phone_area_code).setText("555");
        assertTrue(field(R.id.reporting_phone_first3).hasFocus());

        // commit writes the settings synchronously, so the screen rebuilt right after finds the
        // saved phone and street number.
        activity.getSharedPreferences("settings", 0).edit().putString("phoneNumber", "5555550123")
                .putString("streetNumber", "42").commit();
        open();
        assertEquals("42", field(R.id.reporting_house_number).getText().toString());
        CheckBox rememberMe = activity.findViewById(R.id.remember_me);
        // Unchecking remember me clears the saved values, so the next screen opens with empty
        // fields while the checkbox stays visible.
        rememberMe.performClick();
        assertFalse(rememberMe.isChecked());
        open();
        assertEquals("", field(R.id.reporting_phone_area_code).getText().toString());
        assertEquals("", field(R.id.reporting_house_number).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remember_me).getVisibility());
    }
}
