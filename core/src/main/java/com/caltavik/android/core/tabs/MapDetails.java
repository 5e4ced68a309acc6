/*
 * Map settings read once from app resources: a home point, zoom limits and a title. The home zoom
 * can be changed later and also serves as the minimum zoom.
 */
package com.caltavik.android.core.tabs;

import android.content.Context;

import com.google.android.maps.GeoPoint;

public class MapDetails {

    private GeoPoint homeGeoPoint;

    /**
     * The defaults 8 and 15 are always replaced by resource values in the constructor.
     */
    private int homeZoomLevel = 8;

    private int maxZoomLevel = 15;

    private String title;

    public MapDetails(Context context) {
        // home_geopoint must hold "latitude,longitude" in decimal degrees, or parsing or indexing
        // throws. Each value is scaled by 1E6 and truncated to int, so 45.5 becomes 45500000.
        final String[] homePoints = context.getString(R.string.home_geopoint).split(",");
        homeGeoPoint = new GeoPoint((int) (Double.parseDouble(homePoints[0]) * 1E6),
                (int) (Double.parseDouble(homePoints[1]) * 1E6));
        title = context.getString(R.string.mapscreen_heading);
        homeZoomLevel = context.getResources().getInteger(R.integer.home_zoom_level);
        maxZoomLevel = context.getResources().getInteger(R.integer.max_zoom_level);
    }

    public GeoPoint getHomeGeoPoint() {
        return homeGeoPoint;
    }

    public int getHomeZoomLevel() {
        return homeZoomLevel;
    }

    public void setHomeZoomLevel(int newHomeZoomLevel) {
        homeZoomLevel = newHomeZoomLevel;
    }

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public int getMinZoomLevel() {
        return getHomeZoomLevel();
    }

    public String getTitle() {
        return title;
    }

    public boolean isPlaceHintVisible() {
        return true;
    }

    public boolean shouldSwitchLegendAndHomeButtons() {
        return true;
    }
}
