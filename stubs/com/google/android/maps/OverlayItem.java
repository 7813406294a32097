/*
 * Stand-in for the Google Maps add-on API's OverlayItem (com.google.android.maps), which no
 * registry serves: one item of an ItemizedOverlay, a point with its marker.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    /** Bit of getMarker's stateBitset for the item that was tapped last. */
    public static final int ITEM_STATE_FOCUSED_MASK = 1;

    private final GeoPoint mPoint;

    /** Title and snippet are not kept: nothing here shows them. */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    /**
     * The item's own marker for the state bits, or null for the overlay's default marker: a
     * plain item has none.
     */
    public Drawable getMarker(int stateBitset) {
        return null;
    }

    /** Gives the drawable the view states of stateBitset (focused or none). */
    public static void setState(Drawable drawable, int stateBitset) {
        if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0) {
            drawable.setState(new int[] { android.R.attr.state_focused });
        } else {
            drawable.setState(new int[0]);
        }
    }
}
