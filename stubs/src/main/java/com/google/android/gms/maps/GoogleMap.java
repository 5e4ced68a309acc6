package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Play services' GoogleMap (not served here); only the nested
 * InfoWindowAdapter type is named by the code.
 */
public final class GoogleMap {

    private GoogleMap() {
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
