/*
 * Stand-in for the Google Maps add-on API's ItemizedOverlay (com.google.android.maps), which no
 * registry serves: an overlay of items, each drawn as its marker at its point.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final ArrayList<Item> mItems = new ArrayList<Item>();
    private int mLastFocusedIndex = -1;

    /**
     * defaultMarker is drawn for items without a marker of their own; its bounds are relative to
     * the item's point.
     */
    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Makes item i; populate calls it for 0 .. size() - 1. */
    protected abstract Item createItem(int i);

    /** Number of items populate makes. */
    public abstract int size();

    /** Remakes every item through createItem; the tapped item is forgotten. */
    protected final void populate() {
        mItems.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            mItems.add(createItem(i));
        }
        mLastFocusedIndex = -1;
    }

    /** Item made by the last populate. */
    public final Item getItem(int position) {
        return mItems.get(position);
    }

    /** Index of the item tapped last, -1 before any. */
    public int getLastFocusedIndex() {
        return mLastFocusedIndex;
    }

    /** A tap on the marker of item index; true when it was handled. */
    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(int i) {
        Drawable marker = mItems.get(i).getMarker(
                i == mLastFocusedIndex ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
        return marker != null ? marker : mDefaultMarker;
    }

    /** Draws the markers in item order, on the non-shadow pass only. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The add-on also draws a darkened, skewed shadow of each marker on the shadow pass; this
        // stub draws none.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point pt = new Point();
        for (int i = 0; i < mItems.size(); i++) {
            Drawable marker = markerOf(i);
            if (marker == null) {
                continue;
            }
            projection.toPixels(mItems.get(i).getPoint(), pt);
            canvas.save();
            canvas.translate(pt.x, pt.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Hit test of the markers, the one drawn last (on top) first: a tap inside a marker's bounds
     * makes that item the last focused one and goes to onTap(index).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point pt = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Drawable marker = markerOf(i);
            if (marker == null) {
                continue;
            }
            projection.toPixels(mItems.get(i).getPoint(), pt);
            if (marker.getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
                mLastFocusedIndex = i;
                mapView.invalidate();
                return onTap(i);
            }
        }
        return false;
    }
}
