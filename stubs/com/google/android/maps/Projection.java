/*
 * Stand-in for the Google Maps add-on API's Projection (com.google.android.maps), which no
 * registry serves: turns GeoPoints into pixels of a MapView and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /** Pixel of the point on the map view, written into out (a new Point when out is null). */
    Point toPixels(GeoPoint in, Point out);

    /** The point shown at pixel (x, y) of the map view. */
    GeoPoint fromPixels(int x, int y);
}
