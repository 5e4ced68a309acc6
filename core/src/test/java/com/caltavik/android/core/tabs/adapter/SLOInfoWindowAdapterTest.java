/*
 * Inflates the contents of a streetlight marker's info window and checks two things: the title and
 * snippet come from the marker, and the report invitation is shown for a working light but hidden
 * when the marker's snippet says an incident is already known.
 */
package com.caltavik.android.core.tabs.adapter;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.model.Streetlight;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ProjectTestRunner.class)
public class SLOInfoWindowAdapterTest {

    /**
     * The adapter is built on the test application's inflater, so real layouts and ids are used.
     */
    private final SLOInfoWindowAdapter adapter =
            new SLOInfoWindowAdapter(LayoutInflater.from(RuntimeEnvironment.getApplication()));

    @Test
    public void showsTheMarkerAndInvitesAReportUnlessTheProblemIsKnown() {
        View working = adapter.getInfoContents(new Marker("Pole P-5531", Streetlight.TITLE_WORKING));
        assertEquals("Pole P-5531", ((TextView) working.findViewById(R.id.slo_info_window_title)).getText());
        assertEquals(Streetlight.TITLE_WORKING, ((TextView) working.findViewById(R.id.slo_info_window_snippet)).getText());
        TextView callToAction = working.findViewById(R.id.slo_info_window_call_to_action);
        // The leading newline is part of the text the adapter sets.
        assertEquals("\nTap to report a problem", callToAction.getText());
        assertEquals(View.VISIBLE, callToAction.getVisibility());

        // Only the snippet differs from the first marker, and it alone decides whether the call to
        // action is GONE.
        View known = adapter.getInfoContents(new Marker("Pole P-5532", Streetlight.TITLE_INCIDENT));
        assertEquals(View.GONE, known.findViewById(R.id.slo_info_window_call_to_action).getVisibility());
    }
}
