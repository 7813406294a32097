/*
 * Shows tour points of interest as balloon markers, and tapping one opens a popup with its title
 * and a route button. createItem builds each marker item from getInfo. The private PopupPanel adds
 * its single inflated view to the MapView anchored above the tapped point and removes it on hide.
 * The button's listener asks the activity to open its route search bar for the last focused item.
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

public class TourPOIItemizedOverlay extends AbstractItemizedOverlay<LocationInfo>
{
	private static final String TAG = "LocalItemizedOverlay";

	private TourMapPOIActivity mActivity;
	private MapView mMapView;
	private PopupPanel mPanel;
	private int mFocusedId;
	
	public TourPOIItemizedOverlay(TourMapPOIActivity activity, MapView mapView) {
		this(activity, mapView, MT_BALLOON_RED_A_Z);
	}
	
	public TourPOIItemizedOverlay(TourMapPOIActivity activity, MapView mapView, int markType) {
		super(activity.getApplicationContext(), markType, null);
		mActivity = activity;
		mMapView = mapView;
		mPanel = new PopupPanel(R.layout.map_popup_1); 
	}

	@Override
	protected OverlayItem createItem(int i) {
		LocationInfo info = getInfo(i);
		// The title fills both the title and the snippet of the item.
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

			mPopupView = mActivity.getLayoutInflater().inflate(layoutResId, parent, false);
			mPopupView.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v) {
					hide();
				}});

			mTitle = (TextView) mPopupView.findViewById(R.id.title);	
			mBtnRoute = (ImageButton) mPopupView.findViewById(R.id.btn_route);
			// A click on the popup itself only hides it, while the route button has its own
			// listener that starts a route search.
			mBtnRoute.setOnClickListener(new PopupPanelButtonOnClickListener());
		}

		public void showPopup(final int pos) {
			LocationInfo info = getInfo(pos); 
			mTitle.setText(info.mTitle);
			Point pt = mMapView.getProjection().toPixels(info.mPoint, null);
			mPanel.show(pt);
		}
		
		private void show(Point pt) {
			// Zero specs measure the view without limits, giving its natural size for the offsets
			// below.
			mPopupView.measure( 0, 0);
			int h = mPopupView.getMeasuredHeight();
			int w = mPopupView.getMeasuredWidth();
			
			// Check need to change map center
			int leftMargin = (pt.x - w/2 - 8);
			// The popup's left edge sits half its width plus 8 pixels left of the marker, and its
			// top sits its height plus 35 pixels above it. For example, a 120-by-60 popup at (300,
			// 50) gets topMargin 50 - 60 - 35 = -45, so the map recentres 45 pixels higher and the
			// content moves down into view.
			int topMargin = (pt.y - h - 35);
			
			if (leftMargin < 0 || topMargin < 0) {
				GeoPoint centerGPt = mMapView.getMapCenter();
				Point centerPt = mMapView.getProjection().toPixels(centerGPt, null);
				GeoPoint gPt = mMapView.getProjection().fromPixels(
					(leftMargin < 0) ? centerPt.x + leftMargin : centerPt.x, (topMargin < 0) ? centerPt.y + topMargin : centerPt.y);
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

	private class PopupPanelButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_route:
				{
					// The bar is hidden even when no item is focused and no route search follows.
					mActivity.hideBar();
					int pos = TourPOIItemizedOverlay.this.getLastFocusedIndex();
					// A negative index means no item is focused, so no route search is started.
					if (pos >= 0) {
						LocationInfo loc = TourPOIItemizedOverlay.this.getInfo(pos);
						mActivity.showRouteSearchBar(null, loc);
					}
				}
				break;
			}
		}
	};
}
