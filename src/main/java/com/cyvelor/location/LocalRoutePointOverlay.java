/*
 * Shows locations as balloon markers and opens a popup with only a title above the tapped marker.
 * Item data comes from getInfo in the base overlay, and createItem wraps each entry in a
 * SimpleOverlayItem. The private PopupPanel owns one inflated view. It adds that view to the
 * MapView anchored at a geographic point and removes it again on hide, so at most one popup is
 * shown at a time.
 */
package com.cyvelor.location;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.cyvelor.R;
import com.cyvelor.app.TourMapPOIActivity;
import com.cyvelor.io.type.LocationInfo;

public class LocalRoutePointOverlay extends AbstractItemizedOverlay<LocationInfo>
{
	private static final String TAG = "LocalItemizedOverlay";

	private TourMapPOIActivity mActivity;
	private MapView mMapView;
	private PopupPanel mPanel;
	private int mFocusedId;
	
	public LocalRoutePointOverlay(TourMapPOIActivity activity, MapView mapView) {
		this(activity, mapView, MT_BALLOON_RED_A_Z);
	}
	
	public LocalRoutePointOverlay(TourMapPOIActivity activity, MapView mapView, int markType) {
		super(activity.getApplicationContext(), markType, null);
		mActivity = activity;
		mMapView = mapView;
		mPanel = new PopupPanel(R.layout.map_popup_1); 
	}

	@Override
	protected OverlayItem createItem(int i) {
		LocationInfo info = getInfo(i);
		return new SimpleOverlayItem(info.mPoint, info.mTitle, info.mTitle, getMarker(i));
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		// Every map tap closes the popup first, and a tap on an item reopens it through
		// onTap(int).
		mPanel.hide();
		return super.onTap(p, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		mFocusedId = index;
		mPanel.showPopup(index);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return super.onTouchEvent(event, mapView);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		return super.onTrackballEvent(event, mapView);
	}
	
	@Override
	public void showPopup(final int pos) {
		mPanel.hide();
		mFocusedId = pos;
		mPanel.showPopup(pos);
	}
	
	@Override
	public void hidePopup() {
		if(mPanel != null) {
			mPanel.hide();
		}
	}
	
	private class PopupPanel {
		private View mPopupView;
		private TextView mTitle;
		private ImageButton mBtnRoute;
		private boolean mIsVisible = false;

		public PopupPanel(int layoutResId) {
			ViewGroup parent = (ViewGroup) mMapView.getParent();

			// With attachToRoot false, inflating against the map's parent gives the view layout
			// parameters without attaching it, and show attaches it later.
			mPopupView = mActivity.getLayoutInflater().inflate(layoutResId, parent, false);
			mPopupView.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v) {
					hide();
				}});

			mTitle = (TextView) mPopupView.findViewById(R.id.title);	
			mBtnRoute = (ImageButton) mPopupView.findViewById(R.id.btn_route);
			// The route button is removed from the layout, so this popup shows only the title.
			mBtnRoute.setVisibility(View.GONE);
		}

		public void showPopup(final int pos) {
			LocationInfo info = getInfo(pos); 
			mTitle.setText(info.mTitle);
			Point pt = mMapView.getProjection().toPixels(info.mPoint, null);
			mPanel.show(pt);
		}
		
		private void show(Point pt) {
			// A spec of 0 means UNSPECIFIED with no size, so the view reports its natural width
			// and height.
			mPopupView.measure( 0, 0);
			int h = mPopupView.getMeasuredHeight();
			int w = mPopupView.getMeasuredWidth();
			
			// Check need to change map center
			int leftMargin = (pt.x - w/2 - 8);
			// For example, a marker at (40, 100) with a 120-by-60 popup gives leftMargin 40 - 60 -
			// 8 = -28 and topMargin 100 - 60 - 35 = 5, and the negative left margin triggers the
			// pan below.
			int topMargin = (pt.y - h - 35);
			
			if (leftMargin < 0 || topMargin < 0) {
				GeoPoint centerGPt = mMapView.getMapCenter();
				Point centerPt = mMapView.getProjection().toPixels(centerGPt, null);
				GeoPoint gPt = mMapView.getProjection().fromPixels(
					(leftMargin < 0) ? centerPt.x + leftMargin : centerPt.x, (topMargin < 0) ? centerPt.y + topMargin : centerPt.y);
				// In that example the new centre is 28 pixels left of the old one, so the map
				// content moves 28 pixels right and the popup's left edge reaches the screen.
				mMapView.getController().animateTo(gPt);
			}
			
			GeoPoint geoPt = mMapView.getProjection().fromPixels(pt.x - w/2 - 8, pt.y - h - 35);
			MapView.LayoutParams lp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, geoPt, MapView.LayoutParams.TOP_LEFT);
			// addView throws for a view that already has a parent, so any popup that is showing is
			// detached first.
			hide();
			mMapView.addView(mPopupView, lp);
			mIsVisible = true;
		}

		private void hide()	{
			// The flag keeps hide from reading a null parent when the popup was never added.
			if(mIsVisible) {
				mIsVisible = false;
				((ViewGroup) mPopupView.getParent()).removeView( mPopupView);
			}
		}
	}

}
