/*
 * Drives OutageMapActivity under Robolectric and checks what its map shows and does: the home
 * view, the outage balloon, the planned tab, search, my-location, the zoom range, the menu, the
 * refresh timer and the offline message. Each test calls open(), which tears down any earlier
 * activity, builds a new one and waits until the outage overlay holds items; the fields
 * controller, activity and map are replaced on each open. The helpers read state back from the
 * map: outages() finds the outage layer, balloon() finds the popup view, and kmlRequests() counts
 * outage loads from the app's log lines. touch() and search() feed input as a user would.
 */
package com.caltavik.android.core.tabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltavik.android.core.tabs.MapDetails;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.TestSupport;
import com.caltavik.android.core.tabs.widgets.BalloonOverlayView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(ProjectTestRunner.class)
public class OutageMapActivityTest extends TestSupport {

    /**
     * Set only by open(); it stays null in a test that never calls it, such as
     * withoutANetworkItTellsSo, which is why close() checks for null.
     */
    private ActivityController<OutageMapActivity> controller;
    private OutageMapActivity activity;
    private MapView map;

    @Before
    public void loadConfig() {
        loadSettingsAndConfig("config_android_test.json");
        // Cleared before each test so that kmlRequests() counts only the loads this test causes.
        ShadowLog.clear();
    }

    @After
    public void close() {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy, the order Android itself uses
            // when it ends an activity.
            controller.pause().stop().destroy();
        }
    }

    private void open() throws Exception {
        // Some tests call open() twice; closing first ends the earlier activity before controller,
        // activity and map are replaced.
        close();
        controller = Robolectric.buildActivity(OutageMapActivity.class).setup();
        activity = controller.get();
        map = activity.findViewById(R.id.map);
        // setup() returns before the outages have loaded, so this waits until the overlay exists
        // and holds at least one item.
        await(() -> outageCount() > 0);
    }

    private ItemizedOverlay<?> outages() {
        // Returns the first ItemizedOverlay in overlay order; the home test counts three overlays
        // in all, two of which its message calls service-area outlines.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof ItemizedOverlay) {
                return (ItemizedOverlay<?>) overlay;
            }
        }
        // Null while no outage overlay has been added yet, which outageCount() reads as zero.
        return null;
    }

    /** How many outages the map shows; none before its overlay is made. */
    private int outageCount() {
        return outages() == null ? 0 : outages().size();
    }

    private int kmlRequests(String part) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Settings.APP_NAME)) {
            // A log line counts once when it starts with the load message and contains part; an
            // empty part matches every load, so kmlRequests("") counts them all.
            n += item.msg.startsWith("Loading outages from") && item.msg.contains(part) ? 1 : 0;
        }
        return n;
    }

    private void touch(int action, Point p) {
        // Builds a single-pointer event at the given pixel, with both the down time and the event
        // time set to now, and hands it to the map as if it came from the screen.
        map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, p.x, p.y, 0));
    }

    private BalloonOverlayView balloon() {
        // The balloon is a child view of the MapView, not an overlay, so it is found among the
        // map's children; the result is null when no balloon is open.
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof BalloonOverlayView) {
                return (BalloonOverlayView) map.getChildAt(i);
            }
        }
        return null;
    }

    private void search(String place) throws Exception {
        // Opens the search dialog; the latest dialog is taken to be that one.
        activity.onSearchRequested();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText);
        input.setText(place);
        // The toast count and the map center are recorded before submitting, so the wait can end
        // on either outcome: a new toast for a place not found or outside the area, or a moved
        // center.
        int toasts = ShadowToast.shownToastCount();
        GeoPoint center = map.getMapCenter();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts || map.getMapCenter() != center);
    }


    /**
     * E6 values are whole microdegrees, so dividing by 1E6 gives degrees, which are compared
     * within 0.001; for example, 43905000 becomes 43.905.
     */
    private static void assertAt(double lat, double lng, GeoPoint point) {
        assertEquals(lat, point.getLatitudeE6() / 1E6, 0.001);
        assertEquals(lng, point.getLongitudeE6() / 1E6, 0.001);
    }

    @Test
    public void opensAtHomeWithTheServiceAreaAndTheOutagesInView() throws Exception {
        open();
        GeoPoint home = new MapDetails(activity).getHomeGeoPoint();
        assertAt(home.getLatitudeE6() / 1E6, home.getLongitudeE6() / 1E6, map.getMapCenter());
        assertEquals(9, map.getZoomLevel());
        assertEquals("two outlined service areas and the outages", 3, map.getOverlays().size());
        // Only the first load carries the zoom and osType parameters, and exactly one load so far
        // carries a bounding box.
        assertEquals("analytics go with the first load", 1, kmlRequests("&zoom=7&osType=Android"));
        assertTrue(kmlRequests("&bbox=") == 1);

        // Keeps the last item titled "Outage Information"; if no item has that title, outage stays
        // null and the toPixels call below throws.
        ItemizedOverlay<?> overlay = outages();
        OverlayItem outage = null;
        for (int i = 0; i < overlay.size(); i++) {
            if (overlay.getItem(i).getTitle().equals("Outage Information")) {
                outage = overlay.getItem(i);
            }
        }
        Point p = map.getProjection().toPixels(outage.getPoint(), null);
        // With the marker near the map's left edge, its balloon would stand partly off the map.
        map.getController().setCenter(map.getProjection().fromPixels(p.x + map.getWidth() / 2 - 10, p.y));
        p = map.getProjection().toPixels(outage.getPoint(), null);
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
        // Runs the work the tap posted to the main looper, so the balloon exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        BalloonOverlayView balloon = balloon();
        assertAt(outage.getPoint().getLatitudeE6() / 1E6, outage.getPoint().getLongitudeE6() / 1E6, map.getMapCenter());
        // The tap re-centers the map on the marker, and the balloon must fit inside the map's
        // left, top and right edges.
        assertTrue(balloon.getLeft() >= 0 && balloon.getTop() >= 0 && balloon.getRight() <= map.getWidth());
        TextView snippet = balloon.findViewById(R.id.balloon_item_snippet);
        assertEquals("Outage Information", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText());
        // The balloon text starts with the item's own snippet and adds a "Last updated:" line
        // after it.
        assertTrue(snippet.getText().toString().startsWith(outage.getSnippet()));
        assertTrue(snippet.getText().toString().contains("Last updated:"));

        balloon.findViewById(R.id.close_img_button).performClick();
        // The close button hides the balloon, so its snippet is no longer shown.
        assertFalse(snippet.isShown());
    }

    @Test
    public void plannedTabLoadsPlannedOutagesAndItsLegend() throws Exception {
        open();
        View summaryButton = activity.findViewById(R.id.outages_showSummaryBtn);
        activity.findViewById(R.id.rightTab).performClick();
        // The right tab triggers one load with planned=1, and the wait holds until the overlay has
        // items again.
        await(() -> kmlRequests("&planned=1") == 1 && outageCount() > 0);
        assertEquals("both planned outages", 2, outages().size());
        // The summary button is hidden while the planned tab is showing.
        assertEquals(View.INVISIBLE, summaryButton.getVisibility());
        activity.findViewById(R.id.outages_showLegendBtn).performClick();
        assertTrue(texts(activity.findViewById(R.id.legendlayout)).contains("Planned outage"));
        // A second press of the legend button hides the legend again.
        activity.findViewById(R.id.outages_showLegendBtn).performClick();
        assertFalse(activity.findViewById(R.id.legendlayout).isShown());

        activity.findViewById(R.id.leftTab).performClick();
        // Back on the left tab, three loads in all: the first, the planned one and the reload for
        // current outages; only one of them is planned.
        await(() -> kmlRequests("") == 3);
        assertEquals(1, kmlRequests("&planned=1"));
        assertEquals(View.VISIBLE, summaryButton.getVisibility());
        activity.findViewById(R.id.outages_showLegendBtn).performClick();
        assertTrue(texts(activity.findViewById(R.id.legendlayout)).contains("500 or more customers"));
    }

    @Test
    public void searchMovesToAPlaceAndTellsWhenNoneOrOutside() throws Exception {
        open();
        search("maple grove");
        // A found place re-centers the map at zoom 13.
        assertAt(43.905, -79.447, map.getMapCenter());
        assertEquals(13, map.getZoomLevel());

        // Reopens so this part of the test starts from the home view again.
        open();
        search("Nowhere Special");
        assertEquals("We could not find that location. Please try another.", ShadowToast.getTextOfLatestToast());
        search("Far Harbor");
        assertEquals("two toasts in one visit", 2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The location found is outside the utility service area."));
        // An outside result leaves the zoom at the home level of 9.
        assertEquals(9, map.getZoomLevel());
    }

    @Test
    public void myLocationShowsTheBlueDotOrTellsThatLocationIsOff() throws Exception {
        // The permission is granted so that the button reaches the provider check; with all three
        // providers off, it shows the disabled toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        open();
        activity.findViewById(R.id.outages_showLocationBtn).performClick();
        assertEquals("Location services are disabled. Please enable them in your device's settings.",
                ShadowToast.getTextOfLatestToast());

        // Enabling GPS alone is enough; a fresh activity picks up the change.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        activity.findViewById(R.id.outages_showLocationBtn).performClick();
        // A dialog shows while the app waits for a fix.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.88);
        fix.setLongitude(-79.42);
        shadowOf(locations).simulateLocation(fix);
        // Advances the main looper by three seconds so that the fix and any delayed work are
        // handled before the map is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertAt(43.88, -79.42, map.getMapCenter());
        assertEquals(15, map.getZoomLevel());
        // The location dot's overlay sits at index 0, below the service areas and the outages.
        assertEquals("the blue dot is drawn first", "DrawableOverlay", map.getOverlays().get(0).getClass().getSimpleName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void zoomButtonsAndHomeStayWithinTheZoomRange() throws Exception {
        open();
        // Ten presses each way go past both ends, so the zoom stops at 15 going in and at 9 going
        // out.
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.zoomin).performClick();
        }
        assertEquals(15, map.getZoomLevel());
        for (int i = 0; i < 10; i++) {
            activity.findViewById(R.id.zoomout).performClick();
        }
        assertEquals(9, map.getZoomLevel());

        Point corner = new Point(5, 5);
        // The controller can set a zoom outside the range directly; the next touch clamps it, 19
        // to 15 and then 6 to 9.
        map.getController().setZoom(19);
        touch(MotionEvent.ACTION_DOWN, corner);
        assertEquals("a touch brings the zoom back within the range", 15, map.getZoomLevel());
        map.getController().setZoom(6);
        touch(MotionEvent.ACTION_UP, corner);
        assertEquals(9, map.getZoomLevel());

        // Moves the center far off in E6 units, 44.5 and -78.0 degrees, so that the home button's
        // return can be seen.
        map.getController().setCenter(new GeoPoint(44500000, -78000000));
        activity.findViewById(R.id.outages_showDefaultZoomHome).performClick();
        assertAt(43.85, -79.40, map.getMapCenter());
    }

    @Test
    public void menuOpensTheSummaryAndTheInformation() throws Exception {
        open();
        // Menu item 0 starts the summary and item 3 starts ContactUsActivity;
        // getNextStartedActivity consumes each started intent in order.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertEquals(OutageSummaryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(3));
        assertEquals(ContactUsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The summary button starts the same activity as menu item 0.
        activity.findViewById(R.id.outages_showSummaryBtn).performClick();
        assertEquals(OutageSummaryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshTimerReloadsTheOutages() throws Exception {
        open();
        // The interval is a private static field of Settings, so it is set by reflection with a
        // null target.
        Field interval = Settings.class.getDeclaredField("_outageMapRefreshInterval");
        interval.setAccessible(true);
        interval.setInt(null, 500);
        // Pausing and resuming restarts the timer, which then picks up the new interval.
        controller.pause().resume();
        // Back from another screen, the window is laid out again.
        map.requestLayout();
        // At least three bounding-box loads means the first load plus at least two timed reloads.
        await(() -> kmlRequests("&bbox=") >= 3);
        assertEquals("analytics only go with the first load", 1, kmlRequests("osType"));
        // Timed reloads do not add the service-area outlines again, so the overlay count stays at
        // three.
        assertEquals("the service areas are outlined once", 3, map.getOverlays().size());
    }

    @Test
    public void withoutANetworkItTellsSo() throws Exception {
        // goOffline comes from TestSupport; it is called before the activity is built, so the
        // first load meets no network.
        goOffline();
        // Built without storing a controller, so the close() in @After finds controller null and
        // does nothing.
        activity = Robolectric.buildActivity(OutageMapActivity.class).setup().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("We could not establish a network connection. Please ensure you are connected to the Internet and try again.",
                ShadowToast.getTextOfLatestToast());
        assertNotNull(activity);
    }
}
