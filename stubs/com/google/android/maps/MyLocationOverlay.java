/*
 * Stand-in for the Google Maps add-on API's MyLocationOverlay (com.google.android.maps), which no
 * registry serves: draws the phone's last location fix as a dot on the map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private static final int DOT_RADIUS = 10;

    private final MapView mMapView;
    private final LocationManager mLocationManager;
    private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
    private Location mLocation;
    private boolean mEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
        mMapView = mapView;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Listens to the GPS and network providers that are on; the dot is drawn from now on.
     * Returns whether any provider was on.
     */
    public boolean enableMyLocation() {
        mEnabled = true;
        boolean listening = false;
        for (String provider : mLocationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, this);
                listening = true;
            }
        }
        mMapView.postInvalidate();
        return listening;
    }

    /** Stops listening and hides the dot; the last fix is kept. */
    public void disableMyLocation() {
        mEnabled = false;
        mLocationManager.removeUpdates(this);
        mMapView.postInvalidate();
    }

    /** Runs the runnable now when there is a fix, otherwise at the first fix. */
    public boolean runOnFirstFix(Runnable runnable) {
        if (mLocation != null) {
            runnable.run();
            return true;
        }
        mFirstFixRunnables.add(runnable);
        return false;
    }

    /** Takes the fix to show; the runnables waiting for a first fix run now. */
    public void onLocationChanged(Location location) {
        mLocation = location;
        List<Runnable> waiting = new ArrayList<Runnable>(mFirstFixRunnables);
        mFirstFixRunnables.clear();
        for (Runnable runnable : waiting) {
            runnable.run();
        }
        mMapView.postInvalidate();
    }

    /** Point of the last fix, null before any. */
    public GeoPoint getMyLocation() {
        return fixPoint();
    }

    private GeoPoint fixPoint() {
        if (mLocation == null) {
            return null;
        }
        return new GeoPoint((int) (mLocation.getLatitude() * 1E6),
                (int) (mLocation.getLongitude() * 1E6));
    }

    /** A tap on the dot; true when handled (not here). */
    protected boolean dispatchTap() {
        return false;
    }

    /** A blue dot with a white rim at the fix, while enabled. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint fix = fixPoint();
        if (shadow || !mEnabled || fix == null) {
            return;
        }
        Point pt = mapView.getProjection().toPixels(fix, null);
        // The add-on also draws a circle for the fix's accuracy around the dot; this stub draws
        // the dot only.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(pt.x, pt.y, DOT_RADIUS + 2, paint);
        paint.setColor(Color.rgb(0, 96, 255));
        canvas.drawCircle(pt.x, pt.y, DOT_RADIUS, paint);
    }

    /** A tap within the dot goes to dispatchTap. */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        GeoPoint fix = fixPoint();
        if (!mEnabled || fix == null) {
            return false;
        }
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point pt = projection.toPixels(fix, null);
        int dx = tap.x - pt.x;
        int dy = tap.y - pt.y;
        if (dx * dx + dy * dy <= (DOT_RADIUS + 2) * (DOT_RADIUS + 2)) {
            return dispatchTap();
        }
        return false;
    }
}
