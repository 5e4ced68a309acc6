/*
 * Runs SLORequest against the asset service of StandInServer. It checks an asset query over a
 * longitude/latitude box, reuse of the sign-in token across requests, an incident report changing
 * a light's status, and onFailure once the restarted service refuses the old token. Results arrive
 * through the completion listener on another thread. The listener stores them in volatile fields,
 * and each test polls those with await, which also runs the main looper. Token requests and HTTPS
 * use are checked through the Robolectric log.
 */
package com.caltavik.android.core.tabs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.TestSupport;
import com.caltavik.android.core.tabs.model.Streetlight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import standin.StandInServer;

@RunWith(ProjectTestRunner.class)
public class SLORequestTest extends TestSupport {

    /**
     * Keyed by light id in a TreeMap, so the key order is sorted and the keySet string is stable.
     */
    private volatile Map<String, Streetlight> lights;
    /**
     * Integer rather than int, so null means no failure has arrived yet.
     */
    private volatile Integer failedRequest;
    /**
     * Set when onSuccess gets a null list, which is how a completed incident report reaches this
     * listener.
     */
    private volatile boolean reported;
    /**
     * The size of the most recent list only; it is overwritten, never added to.
     */
    private volatile int delivered;

    @Before
    public void signIn() throws Exception {
        // Read once, when SLORequest is first loaded.
        CfgMgr.getInstance().sloUsername = "slo-demo";
        // Each test starts without the token an earlier one kept.
        Field token = SLORequest.class.getDeclaredField("token");
        // The token is a private static field, so it would otherwise survive from one test to the
        // next.
        token.setAccessible(true);
        token.set(null, null);
    }

    private SLORequest request(int type, String... params) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Params come as alternating key and value. An odd count would read past the end of the
        // array and throw.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        SLORequest request = new SLORequest();
        request.setRequestType(type);
        request.setParams(map);
        request.setCompletionListener(new SLORequest.SLORequestCompletionListener() {
            public void onSuccess(ArrayList<Streetlight> streetlights, int requestType) {
                // An incident report delivers no list, so a null list is recorded as a report
                // rather than as lights.
                if (streetlights == null) {
                    reported = true;
                    return;
                }
                delivered = streetlights.size();
                Map<String, Streetlight> byId = new TreeMap<String, Streetlight>();
                for (Streetlight light : streetlights) {
                    byId.put(light.getLightId(), light);
                }
                lights = byId;
            }

            public void onFailure(int requestType) {
                failedRequest = requestType;
            }
        });
        return request;
    }

    private Map<String, Streetlight> lightsAroundHome() throws Exception {
        lights = null;
        // minx and maxx are longitudes, miny and maxy latitudes. A light at 43.851, -79.401 lies
        // inside this box.
        request(SLORequest.REQUEST_TYPE_ASSETS, "minx", "-79.41", "miny", "43.84", "maxx", "-79.39", "maxy", "43.86").send();
        // Waits on either outcome, so a failure ends the wait at once. The method then returns
        // null.
        await(() -> lights != null || failedRequest != null);
        return lights;
    }

    private int tokenRequests() {
        int n = 0;
        // Counts the "Getting SLO token" messages logged under tag "ifc". Each one is a separate
        // token fetch.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ifc")) {
            n += item.msg.equals("Getting SLO token") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void reportsTheLightsInTheBoxWithTheirStatusAndReusesTheToken() throws Exception {
        Map<String, Streetlight> found = lightsAroundHome();
        // Sorted ids from the TreeMap.
        assertEquals("[L-1001, L-1002, L-1003]", found.keySet().toString());
        assertEquals(Streetlight.STATUS_WORKING, found.get("L-1001").getStatus());
        assertEquals(Streetlight.STATUS_INCIDENT, found.get("L-1002").getStatus());
        assertEquals("P-5531", found.get("L-1001").getPoleNumber());
        assertEquals(43.851, found.get("L-1001").getCoordinate().latitude, 1e-9);
        assertEquals(-79.401, found.get("L-1001").getCoordinate().longitude, 1e-9);
        assertEquals(7, found.get("L-1001").getOrgId());

        lightsAroundHome();
        // Two lookups with only one token fetch shows the stored token was reused.
        assertEquals(1, tokenRequests());

        assertTrue("user and token go over HTTPS",
                ShadowLog.getLogsForTag("ifactor").stream().anyMatch(l -> l.msg.contains("https://www.asset-service"))
                && ShadowLog.getLogsForTag("ifactor").stream().noneMatch(l -> l.msg.contains("http://www.asset-service")));

        // The same request object is sent twice below.
        SLORequest again = request(SLORequest.REQUEST_TYPE_ASSETS, "minx", "-79.41", "miny", "43.84", "maxx", "-79.39", "maxy", "43.86");
        for (int i = 0; i < 2; i++) {
            lights = null;
            again.send();
            await(() -> lights != null);
        }
        // If the second send added to the first list, delivered would be 6, not 3.
        assertEquals("a second send of one request gives the lights once", 3, delivered);

        // After the report, the light's status from a fresh lookup shows the incident.
        request(SLORequest.REQUEST_TYPE_REPORT_INCIDENT, "assetid", "L-1003").send();
        await(() -> reported);
        assertEquals(Streetlight.STATUS_INCIDENT, lightsAroundHome().get("L-1003").getStatus());
    }

    @Test
    public void aRefusedDownloadReachesOnFailure() throws Exception {
        lightsAroundHome();
        // A restarted service no longer knows the token given before.
        StandInServer.stop();
        StandInServer.start();
        // Cleared so the assertion below can only see a failure from this second lookup.
        failedRequest = null;
        lightsAroundHome();
        assertEquals(SLORequest.REQUEST_TYPE_ASSETS, (int) failedRequest);
    }
}
