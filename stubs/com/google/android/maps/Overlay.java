/*
 * Stand-in for the Google Maps add-on API's Overlay (com.google.android.maps), which no registry
 * serves: something drawn over a MapView that may take its touches and taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    /**
     * Draws the overlay; MapView calls it twice per frame, first with shadow true, then false.
     * Nothing is drawn here.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * The form MapView calls: draws through draw(canvas, mapView, shadow) and returns whether
     * the overlay wants another frame at once (never, here).
     */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** A tap on the map at point p; true when the overlay took it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    /** Every touch on the map before MapView handles it; true when the overlay took it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Every trackball event on the map; true when the overlay took it. */
    public boolean onTrackballEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
