/*
 * Checks static Settings behaviour: the service-area outlines, the inclusive edges of the
 * restriction box, adding the analytics query to summary URLs only until both have been asked for,
 * and the summary header weight. Private static flags are set through reflection. The last test
 * calls Settings.initialize again at its end so the changed flags do not carry over into later
 * tests.
 */
package com.caltavik.android.core.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(ProjectTestRunner.class)
public class SettingsTest {

    @Test
    public void serviceAreasAreClosedOutlinesOfLongitudeLatitudePairs() {
        // Each outline is an array of points in E6 units, degrees times a million, so 43.55
        // becomes 43550000. Its last point repeats the first, which closes the outline.
        List<GeoPoint[]> areas = Settings.getGeoPointsList();
        assertEquals(2, areas.size());
        GeoPoint[] first = areas.get(0);
        assertEquals(43550000, first[0].getLatitudeE6());
        assertEquals(-79900000, first[0].getLongitudeE6());
        assertTrue(Settings.areMapPointsSame(first[0], first[first.length - 1]));
    }

    @Test
    public void theRestrictionBoxHoldsItsEdges() {
        // The first corner is north-east (44.5, -78.5) and the second south-west (43.0, -80.5).
        // The method reads the box from this public static field.
        Settings.restrictionBox = new GeoPoint[] { new GeoPoint(44500000, -78500000), new GeoPoint(43000000, -80500000) };
        assertFalse(Settings.isMapPointOutsideRestrainBounds(new GeoPoint(43850000, -79400000)));
        // A point exactly on the north and west edges counts as inside, so the bounds are
        // inclusive.
        assertFalse(Settings.isMapPointOutsideRestrainBounds(new GeoPoint(44500000, -80500000)));
        // One micro-degree north of the 44.5 edge is already outside.
        assertTrue(Settings.isMapPointOutsideRestrainBounds(new GeoPoint(44500001, -79400000)));
        // -78499999 is one micro-degree east of the -78.5 edge, so this point is outside.
        assertTrue(Settings.isMapPointOutsideRestrainBounds(new GeoPoint(43850000, -78499999)));
    }

    @Test
    public void summaryUrlsCarryAnalyticsUntilBothHaveBeenAsked() throws Exception {
        // Both flags are cleared after initialize, so the test starts with neither summary URL
        // asked for yet, whatever earlier tests did.
        Settings.initialize();
        for (String flag : new String[] { "summaryUrl1AnalyticsUsed", "summaryUrl2AnalyticsUsed" }) {
            Field f = Settings.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        String base = "http://outages.utility.example/summary.xml?type=county";
        assertEquals(base + Settings.ANALYTICS_QUERY_STRING, Settings.getSummaryUrl(null, Settings.SUMMARY1_URL));
        // Asking for URL 1 twice does not use up the analytics; only asking for both URLs does.
        assertEquals(base + Settings.ANALYTICS_QUERY_STRING, Settings.getSummaryUrl(null, Settings.SUMMARY1_URL));
        // A query passed in gives the URL that query, here type=region instead of the default
        // type=county.
        assertEquals("http://outages.utility.example/summary.xml?type=region" + Settings.ANALYTICS_QUERY_STRING,
                Settings.getSummaryUrl("type=region", Settings.SUMMARY2_URL));
        // Both URLs have now been asked for, so the query string is no longer added.
        assertEquals(base, Settings.getSummaryUrl(null, Settings.SUMMARY1_URL));
        // With the utility column off the weight is 0.25. With it on, the weight below is 0.2.
        assertEquals(0.25f, Settings.getSummaryHeaderWeight(), 0);

        Field utility = Settings.class.getDeclaredField("showUtilityCol");
        utility.setAccessible(true);
        utility.setBoolean(null, true);
        // The flag only changes the result once the weights are calculated again, so the private
        // calculation is called through reflection.
        Method weights = Settings.class.getDeclaredMethod("calculateSummaryHeaderWeights");
        weights.setAccessible(true);
        weights.invoke(null);
        assertEquals("the utility column takes its share too", 0.2f, Settings.getSummaryHeaderWeight(), 0);
        // Reads the settings again, which puts back the flags and column state this test changed.
        Settings.initialize();
    }
}
