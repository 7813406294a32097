/*
 * Extends the map library's own-location overlay so that the dot follows the location stored by
 * the application rather than the fix the library passes in. It also adds a popup, shown when the
 * dot is tapped. Library callbacks and Observer notifications both go through update, which
 * records the location in mLastLocation. getMyLocation and the popup's position read that field.
 */
package com.cyvelor.location;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.utils.LocationUtils;

import java.util.Observable;
import java.util.Observer;

public class MyLocationOverlay extends com.google.android.maps.MyLocationOverlay implements Observer
{
	private static String TAG = "MyLocationOverlay";

	private PopupPanel mPanel;
	
	private MapView mMapView;

	private Context mContext;

	private Location mLastLocation;
	
	public MyLocationOverlay(Context context, MapView mapView) 
	{
		super(context, mapView);
		mContext = context; 
		mMapView = mapView;
		mPanel = new PopupPanel(R.layout.map_popup_1);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// The location passed in is ignored, and the application's stored location is used
		// instead.
		update(null, null);
	}
	
    @Override
    public void update(Observable observable, Object data){
		Location loc = ((CyvelorApplication) mContext.getApplicationContext()).getLastKnownLocation();
		
		if (loc != null) {
			// When the coordinates match the stored ones, the old object is kept and passed on, so
			// mLastLocation changes only when latitude or longitude differ.
			if(mLastLocation != null && 
					mLastLocation.getLatitude() == loc.getLatitude() &&
					mLastLocation.getLongitude() == loc.getLongitude()) {
				super.onLocationChanged(mLastLocation);
			}
			else {
				mLastLocation = loc;
				super.onLocationChanged(loc);
			}
		}
    }

	@Override
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		mPanel.hide();
		return super.onTap(p, mapView);
	}
	
	@Override
	protected boolean dispatchTap() {
		// A tap on the location dot opens the popup, and returning true marks the tap as handled.
		showPopup();
		return true;
	}
	
	public GeoPoint getMyLocation() {
		return LocationUtils.locationToGeoPoint(mLastLocation);
	}

	public boolean isVisible() { 
		return mPanel.isVisible();
	}
	
	public void hidePopup() {
		mPanel.hide();
	}
	
	public void showPopup() {
		mPanel.showPopup();
	}
	
	class PopupPanel {
		private View mPopupView;
		private TextView mTitle;
		private boolean mIsVisible = false;

		public PopupPanel(int layoutResId) {
			ViewGroup parent = (ViewGroup) mMapView.getParent();

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false, so the view only gets layout parameters from the parent here
			// and is attached later by show.
			mPopupView = inflater.inflate(layoutResId, parent, false);
			mPopupView.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v) {
					hide();
				}});

			mTitle = (TextView) mPopupView.findViewById(R.id.title);	
			mTitle.setText(R.string.my_location);
		}

		boolean isVisible() {
			return mIsVisible;
		}

		void showPopup()
		{
			show(getMyLocation());
		}
		
		private void show(GeoPoint geoPoint) {
			Point pt = mMapView.getProjection().toPixels(geoPoint, null);
			mPopupView.measure( 0, 0);
			int h = mPopupView.getMeasuredHeight();
			int w = mPopupView.getMeasuredWidth();
			
			// Check need to change map center
			int leftMargin = (pt.x - w/2);
			// The popup is centred over the point with a 10-pixel gap. For example, a 100-by-40
			// popup over a dot at (30, 200) gets leftMargin -20 and topMargin 150, so the map pans
			// 20 pixels right.
			int topMargin = (pt.y - h - 10);
			
			if (leftMargin < 0 || topMargin < 0) {
				GeoPoint centerGPt = mMapView.getMapCenter();
				Point centerPt = mMapView.getProjection().toPixels(centerGPt, null);
				GeoPoint gPt = mMapView.getProjection().fromPixels(
					(leftMargin < 0) ? centerPt.x + leftMargin : centerPt.x, (topMargin < 0) ? centerPt.y + topMargin : centerPt.y);
				mMapView.getController().animateTo(gPt);
			}
			
			GeoPoint geoPt = mMapView.getProjection().fromPixels(pt.x - w/2, pt.y - h - 10);
			MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, geoPt, MapView.LayoutParams.TOP_LEFT);
			// addView throws for a view that already has a parent, so any popup that is showing is
			// detached first.
			hide();
			mMapView.addView( mPopupView, lp);
			mIsVisible = true;
		}

		private void hide()	{
			// The flag keeps hide from reading a null parent when the popup was never added, so
			// hide can be called at any time.
			if(mIsVisible) {
				mIsVisible = false;
				((ViewGroup) mPopupView.getParent()).removeView( mPopupView);
			}
		}
	}	
}
