/*
 * Stand-in for the Google Maps add-on API's MapController (com.google.android.maps), which no
 * registry serves: moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /** Zoom level between 1 and the view's maximum; levels outside are clamped. */
    public void setZoom(int zoomLevel) {
        mMapView.setZoom(zoomLevel);
    }

    /**
     * Moves the centre to the point on the next turn of the view's message queue (the pan is the
     * animation), so the projection is still the old one right after this call.
     */
    public void animateTo(final GeoPoint point) {
        mMapView.post(new Runnable() {
            public void run() {
                mMapView.setCenter(point);
            }
        });
    }

    /**
     * Takes the highest zoom level at which the spans (microdegrees) fit in the view; before the
     * view has a size, it is done once the size is known.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mMapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
