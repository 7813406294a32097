/*
 * Stand-in for the Google Maps add-on API's MapView (com.google.android.maps), which no registry
 * serves. A plain map: a flat background, an equirectangular projection around the centre at
 * the zoom level (256 << zoom pixels for 360 degrees, on both axes), the overlays drawn in list
 * order and taps handed to them, child views placed at a GeoPoint by MapView.LayoutParams.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int MAX_ZOOM_LEVEL = 21;
    private static final int BACKGROUND_COLOR = 0xFFE8E4D8;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new MapProjection();
    private final int mTouchSlop;

    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = 1;
    private boolean mSpanPending;
    private int mPendingLatSpanE6;
    private int mPendingLonSpanE6;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Place of a child view: its top-left corner at point. TOP_LEFT is the only alignment here;
     * children with other layout params sit at the view's top-left corner.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int TOP_LEFT = 0;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    /** The overlays, drawn in this order; taps go to the last one first. */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * This stub fixes the maximum; the add-on's maximum depends on the map data at the centre.
     */
    public int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        requestLayout();
        invalidate();
    }

    void setZoom(int zoomLevel) {
        mZoomLevel = Math.max(1, Math.min(zoomLevel, MAX_ZOOM_LEVEL));
        requestLayout();
        invalidate();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            mSpanPending = true;
            mPendingLatSpanE6 = latSpanE6;
            mPendingLonSpanE6 = lonSpanE6;
            return;
        }
        int zoom = MAX_ZOOM_LEVEL;
        while (zoom > 1 && (Math.abs(lonSpanE6) * pixelsPerE6(zoom) > getWidth()
                || Math.abs(latSpanE6) * pixelsPerE6(zoom) > getHeight())) {
            zoom--;
        }
        setZoom(zoom);
    }

    private static double pixelsPerE6(int zoom) {
        return (256L << zoom) / 360E6;
    }

    private class MapProjection implements Projection {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double scale = pixelsPerE6(mZoomLevel);
            out.x = (int) Math.round(getWidth() / 2.0
                    + (in.getLongitudeE6() - (long) mCenter.getLongitudeE6()) * scale);
            // Latitude scales linearly here. The add-on's Mercator projection stretches it away
            // from the equator, so pixels away from the centre differ.
            out.y = (int) Math.round(getHeight() / 2.0
                    - (in.getLatitudeE6() - (long) mCenter.getLatitudeE6()) * scale);
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double scale = pixelsPerE6(mZoomLevel);
            return new GeoPoint(
                    (int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2.0) / scale),
                    (int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2.0) / scale));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSpanPending && w > 0 && h > 0) {
            mSpanPending = false;
            zoomToSpan(mPendingLatSpanE6, mPendingLonSpanE6);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int x = 0;
            int y = 0;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams) {
                Point pt = mProjection.toPixels(((LayoutParams) lp).point, null);
                x = pt.x;
                y = pt.y;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    /** The background, then each overlay's shadow and plain pass, in list order. */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        long when = SystemClock.uptimeMillis();
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, true, when);
            overlay.draw(canvas, this, false, when);
        }
    }

    /**
     * Overlays see every touch first, the last one first. A touch that ends within the touch slop
     * of where it began is a tap: it goes to each overlay's onTap, the last one first, until one
     * takes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        // A drag does nothing here, while a clickable MapView of the add-on pans the map.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDownY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            if (Math.abs(event.getX() - mDownX) <= mTouchSlop
                    && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(p, this)) {
                        break;
                    }
                }
            }
            break;
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTrackballEvent(event, this)) {
                return true;
            }
        }
        return super.onTrackballEvent(event);
    }
}
