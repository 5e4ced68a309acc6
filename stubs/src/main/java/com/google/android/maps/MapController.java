package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView at once,
 * without animation.
 */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        mapView.setZoomLevel(zoomLevel);
        return mapView.getZoomLevel();
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /** Centres the map on the point, then runs the runnable on the map's thread. */
    public void animateTo(GeoPoint point, Runnable runnable) {
        setCenter(point);
        if (runnable != null) {
            mapView.post(runnable);
        }
    }

    public boolean zoomIn() {
        int zoomLevel = mapView.getZoomLevel();
        return setZoom(zoomLevel + 1) != zoomLevel;
    }

    public boolean zoomOut() {
        int zoomLevel = mapView.getZoomLevel();
        return setZoom(zoomLevel - 1) != zoomLevel;
    }
}
