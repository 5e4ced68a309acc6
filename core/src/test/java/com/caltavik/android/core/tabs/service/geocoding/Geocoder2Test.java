/*
 * Geocodes place names with Geocoder2 against StandInServer within a fixed bounding box. The
 * listener's outcome is kept in volatile fields and polled with await. Checks the coordinates of a
 * match, and that no match or no network both end in onFailure.
 */
package com.caltavik.android.core.tabs.service.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.TestSupport;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ProjectTestRunner.class)
public class Geocoder2Test extends TestSupport {

    /**
     * South-west and north-east corners: latitudes 43.4 to 44.3, longitudes -79.9 to -78.9.
     */
    private static final LatLng SOUTH_WEST = new LatLng(43.4, -79.9);
    private static final LatLng NORTH_EAST = new LatLng(44.3, -78.9);

    private volatile LatLng found;
    private volatile boolean failed;

    private void geocode(String address) throws Exception {
        // Both fields are reset, so the outcome of an earlier call is not read as this one's.
        found = null;
        failed = false;
        Geocoder2.geocodeLocation(address, SOUTH_WEST, NORTH_EAST, new Geocoder2.GeocoderListener() {
            public void onSuccess(LatLng latLng) {
                found = latLng;
            }

            public void onFailure() {
                failed = true;
            }
        });
        await(() -> found != null || failed);
    }

    @Test
    public void givesTheFirstMatchPreferringThePlaceInsideTheBounds() throws Exception {
        geocode("Riverside");
        // 44.048, -79.601 lies inside the bounds, so the place inside the box is the one chosen.
        assertEquals(44.048, found.latitude, 1e-9);
        assertEquals(-79.601, found.longitude, 1e-9);
    }

    @Test
    public void noMatchOrAFailedDownloadFails() throws Exception {
        geocode("Atlantis");
        // No onSuccess call happened, so found stays null.
        assertNull(found);
        assertEquals(true, failed);

        goOffline();
        // The same name that matched before fails once no network is connected.
        geocode("Riverside");
        assertEquals(true, failed);
    }
}
