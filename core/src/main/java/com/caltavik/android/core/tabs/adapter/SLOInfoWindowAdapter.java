/*
 * Builds the popup for a tapped map marker, filling the title and snippet from the marker, and
 * adds a report prompt only for lights not already flagged with a problem.
 */
package com.caltavik.android.core.tabs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.service.SLORequest;

public class SLOInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater inflater=null;

    public SLOInfoWindowAdapter(LayoutInflater inflater) {
        this.inflater=inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame and makes the map call
        // getInfoContents for the inner view.
        return(null);
    }

    @Override
    public View getInfoContents(Marker marker) {
        View popup = inflater.inflate(R.layout.slo_info_window, null);

        TextView title = ((TextView)popup.findViewById(R.id.slo_info_window_title));
        title.setText(marker.getTitle());
        TextView snippet = ((TextView)popup.findViewById(R.id.slo_info_window_snippet));
        snippet.setText(marker.getSnippet());

        TextView cta = ((TextView)popup.findViewById(R.id.slo_info_window_call_to_action));
        // The snippet is compared with the known-problem message, whose text matches
        // Streetlight.TITLE_INCIDENT, so those lights show no prompt; the leading newline sets the
        // prompt apart from the snippet.
        if (!marker.getSnippet().equals(SLORequest.SLO_MSG_INCIDENT)) {
            cta.setText("\nTap to report a problem");
        } else {
            cta.setVisibility(View.GONE);
        }
        return(popup);
    }

}
