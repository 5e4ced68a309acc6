/*
 * Checks OutageSummaryActivity: the totals and per-county rows, the region tab, sorting by column
 * header, the toast shown for each of unavailable data, no outages and no network, and the refresh
 * timer. open() builds the activity, and openAndLoad() also waits until the list adapter is set.
 * areaNames() reads area names in adapter order, which is how the sorting tests see the result of
 * each header click. The @After close() assumes open() ran, which holds in every test here.
 */
package com.caltavik.android.core.tabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.TestSupport;
import com.caltavik.android.core.tabs.model.Summary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(ProjectTestRunner.class)
public class OutageSummaryActivityTest extends TestSupport {

    private ActivityController<OutageSummaryActivity> controller;
    private OutageSummaryActivity activity;

    @Before
    public void loadConfig() {
        loadSettingsAndConfig("config_android_test.json");
    }

    @After
    public void close() {
        // There is no null check here: each test calls open(), and each manual close() in the
        // messages test is followed by a fresh open().
        controller.pause().stop().destroy();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(OutageSummaryActivity.class).setup();
        activity = controller.get();
    }

    private void openAndLoad() throws Exception {
        open();
        // The adapter stays null until the summaries have loaded, so this waits for the first
        // result.
        await(() -> activity.getListAdapter() != null);
    }

    private List<String> areaNames() {
        ListAdapter adapter = activity.getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a Summary; its area name is the first column of the row.
            names.add(((Summary) adapter.getItem(i)).getAreaName());
        }
        return names;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTotalsAndTheCountiesByName() throws Exception {
        openAndLoad();
        // Totals come from the test data, formatted with grouping commas.
        assertEquals("1,885", text(R.id.t_affectedtxt));
        assertEquals("6", text(R.id.t_outtxt));
        assertTrue(text(R.id.summary_timestamp).startsWith("Last updated: "));
        // Counties first appear in alphabetical order.
        assertEquals("[Birch County, Cedar County, Lake County, Maple County, River County]", areaNames().toString());
        // Index 3 in that order is Maple County; passing a null convertView makes the adapter
        // build a fresh row.
        View maple = activity.getListAdapter().getView(3, null, activity.getListView());
        assertEquals("1,655", ((TextView) maple.findViewById(R.id.affected_txt)).getText());
        assertEquals("48,200", ((TextView) maple.findViewById(R.id.served_txt)).getText());
    }

    @Test
    public void regionTabListsTheRegionsAndRelabelsTheFirstColumn() throws Exception {
        openAndLoad();
        activity.findViewById(R.id.rightTab).performClick();
        // The right tab swaps the five counties for two regions and relabels the header.
        await(() -> areaNames().size() == 2);
        assertEquals("[North Region, South Region]", areaNames().toString());
        assertEquals("Region", text(R.id.header_zip_textview));

        activity.findViewById(R.id.leftTab).performClick();
        await(() -> areaNames().size() == 5);
        assertEquals("County", text(R.id.header_zip_textview));
    }

    @Test
    public void aColumnSortsAscendingThenDescending() throws Exception {
        openAndLoad();
        View up = activity.findViewById(R.id.header_customers_affected_up_arrow);
        View down = activity.findViewById(R.id.header_customers_affected_down_arrow);
        // Neither arrow shows until a column has been sorted.
        assertEquals(View.GONE, up.getVisibility());
        assertEquals(View.GONE, down.getVisibility());

        activity.findViewById(R.id.header_customers_affected_textview).performClick();
        // The first click sorts customers affected in ascending order.
        assertEquals("fewer than five counts as four", "River County", areaNames().get(0));
        assertEquals(View.VISIBLE, up.getVisibility());

        activity.findViewById(R.id.header_customers_affected_textview).performClick();
        // A second click reverses the order, putting Maple County, with 1,655 affected, first, and
        // the arrow switches from up to down.
        assertEquals("Maple County", areaNames().get(0));
        assertEquals(View.VISIBLE, down.getVisibility());
        assertEquals(View.GONE, up.getVisibility());

        // Clicking another header sorts by name and hides the affected column's arrows.
        activity.findViewById(R.id.header_zip_textview).performClick();
        assertEquals("Birch County", areaNames().get(0));
        assertEquals(View.GONE, down.getVisibility());

        Summary a = new Summary(), b = new Summary();
        a.setTotalCustomers("900");
        b.setTotalCustomers("900");
        // The comparator is an inner class, so it is built through the activity instance; with the
        // flag true, two equal totals compare as 0.
        assertEquals("equal counts are equal", 0, activity.new SummaryCustomersServedComparator(true).compare(a, b));
    }

    @Test
    public void unavailableDataNoOutagesAndNoNetworkEachGetTheirMessage() throws Exception {
        // This static flag makes the server report the data as unavailable until it is set back
        // below.
        StandInServer.dataUnavailable = true;
        open();
        await(() -> OutageSummaryActivity.MSG_DATA_UNAVAILABLE.equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.rightTab).performClick();
        // On the region tab, unavailable data gives the no-outages message.
        await(() -> OutageSummaryActivity.MSG_NO_OUTAGES.equals(ShadowToast.getTextOfLatestToast()));
        close();

        StandInServer.dataUnavailable = false;
        // This property picks the file the server answers with for outages, here one with no
        // outages.
        System.setProperty("standin.outages", "outages_none.json");
        open();
        await(() -> OutageSummaryActivity.MSG_NO_OUTAGES.equals(ShadowToast.getTextOfLatestToast()));
        close();

        goOffline();
        open();
        // Offline, the toast is already shown during setup, so no wait is needed.
        assertEquals(OutageSummaryActivity.MSG_NO_NETWORK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshTimerReloadsTheSummary() throws Exception {
        openAndLoad();
        Field interval = Settings.class.getDeclaredField("_summaryRefreshInterval");
        interval.setAccessible(true);
        interval.setInt(null, 500);
        // Cleared so that the count below includes only loads made after the resume.
        ShadowLog.clear();
        controller.pause().resume();
        // Three or more "summaries url" log lines under the "ifactor" tag mean the shortened timer
        // has fired repeatedly.
        await(() -> ShadowLog.getLogsForTag("ifactor").stream().filter(l -> l.msg.contains("summaries url")).count() >= 3);
    }
}
