package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps v1 add-on's Projection: converts between GeoPoints and the
 * pixels of a MapView.
 */
public interface Projection {

    /** Returns the screen pixel of the point, in out when it is given. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
