/*
 * Draws a route polyline on the map from the points of the route marker in the given Kml object.
 * On the non-shadow pass it projects each point to pixels and joins consecutive points with thick,
 * opaque segments.
 */
package com.cyvelor.location;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.cyvelor.io.type.Kml;

import java.util.List;

public class LocalRouteOverlay extends Overlay
{
	private static final String TAG = "LocalSearchOverlay";
	
	private Kml mKml;
	
	public LocalRouteOverlay(MapActivity activity, Kml kml) {
		mKml = kml;
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	{
		Projection projection = mapView.getProjection();
		
		if (!shadow) {
			//Draw route line
			List<GeoPoint> ptList = mKml.mRoute.mRouteMarker.mLinePoints;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			// Convert the first pair
			Point point = new Point();
			// The first point is read without a check, so the route must hold at least one point.
			projection.toPixels(ptList.get(0), point);
			paint.setColor(Color.argb(255, 0, 128, 192));
			// Connect all the remaining points
			for (int i = 1; i < ptList.size(); i++) {
				Point point2 = new Point();
				projection.toPixels(ptList.get(i), point2);
				paint.setStrokeWidth(8);
				paint.setAlpha(255);
				canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
				// The segment's end becomes the next start, so for points A, B, C this draws A–B
				// and then B–C.
				point = point2;
			}
		}
		
		return super.draw(canvas, mapView, shadow, when);
	}
	
}
