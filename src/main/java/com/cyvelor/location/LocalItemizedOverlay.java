/*
 * Shows LocationInfo points on a MapView and opens one popup with the title of a tapped item,
 * placed above its marker. createItem turns each LocationInfo into a SimpleOverlayItem carrying
 * the title and the marker from getMarker. A tap on the map first hides the popup; when the tap
 * hits an item, the base overlay then calls onTap(int), which shows the popup for that index.
 * PopupPanel inflates its view once and, on each show, measures it, pans the map if the popup
 * would start left of or above the visible area, and attaches it to the MapView at a map position.
 * mIsVisible records whether the popup view is attached, so it is removed only once.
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

public class LocalItemizedOverlay extends AbstractItemizedOverlay<LocationInfo>
{
	private static final String TAG = "LocalItemizedOverlay";
	private TourMapPOIActivity mActivity;
	private PopupPanel mPanel;
	private MapView mMapView;
	/**
	 * Index of the item most recently shown in the popup.
	 */
	private int mFocusedId;
	
	public LocalItemizedOverlay(TourMapPOIActivity activity, MapView mapView,
	                               int markerType) {
		// The application context is used only for loading marker drawables; the null default
		// marker means each item's marker comes from getMarker in createItem.
		super(activity.getApplicationContext(), markerType, null);

		mActivity = activity;
		mMapView = mapView;

		// Must come after mMapView is set, because PopupPanel reads the map view's parent while
		// inflating.
		mPanel = new PopupPanel(R.layout.map_popup_1);
	}

	public LocalItemizedOverlay(TourMapPOIActivity activity, MapView mapView) {
		this(activity, mapView, MT_BALLOON_RED_A_Z);
	}

    @Override
    protected OverlayItem createItem(int i) 
    {
        // i is also the marker index, so the marker's number or letter follows the item's position
        // in the info list; the title is passed as both title and snippet.
        LocationInfo info = getInfo(i);

        return new SimpleOverlayItem(
                info.mPoint, 
                info.mTitle,
                info.mTitle,
                getMarker(i));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) 
    {
         // Hiding first means any tap closes an open popup; if the tap hits an item, super.onTap
         // calls onTap(int), which opens it again for that item.
         mPanel.hide();
         
         return super.onTap(p, mapView);
    }

    @Override
    protected boolean onTap(int index) 
    {
    	mFocusedId = index;
    	mPanel.showPopup(index);
    	
        // Returning true reports the item tap as handled.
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
	public void showPopup(int index) {
        mPanel.hide();
          mFocusedId = index;
        mPanel.showPopup(index);
	}

	@Override
	public void hidePopup() {
        // Guards against a call before the panel exists.
        if (mPanel != null)
        {
        	mPanel.hide();
        }
	}

	private class PopupPanel 
	{ 
        private boolean   mIsVisible = false; 
        private View      mPopupView; 
               
        private ImageButton mBtnRoute;
        private TextView  mTitle; 

        
        public PopupPanel(int panelId) 
        { 
              // The parent is passed so the inflated root gets layout params, but attachToRoot is
              // false; the view joins the map only in show().
              ViewGroup parent = (ViewGroup)mMapView.getParent(); 
             
              mPopupView = mActivity.getLayoutInflater().inflate(panelId, parent, false); 

              mPopupView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                          hide();
                    }}); 
                     
              mTitle = (TextView)mPopupView.findViewById(R.id.title); 
    
              mBtnRoute = (ImageButton)mPopupView.findViewById(R.id.btn_route);           
              // The route button is always hidden in this popup.
              mBtnRoute.setVisibility(View.GONE);
        } 

        public void showPopup(int index) 
        {
            // capture location
            LocationInfo info = getInfo(index);
            mTitle.setText(info.mTitle);

              // capture position
              Point pt = mMapView.getProjection().toPixels(info.mPoint, null);

              // show popup
              mPanel.show(pt);
        }


        private void show (Point pt) 
        { 
            // The popup's bottom edge sits 35 pixels above the point, and its left edge is 8
            // pixels left of center.
            int bottomOffset = 35;
              int x_pos, y_pos;
             
              // MeasureSpec 0 is UNSPECIFIED in both directions, giving the view's natural size.
              mPopupView.measure(0, 0); 
             
            int width = mPopupView.getMeasuredWidth(); 
            int height = mPopupView.getMeasuredHeight(); 
             
              // Example: pt (100, 80), width 120, height 60 gives y_pos = 80-60-35 = -15 and x_pos
              // = 100-60-8 = 32; only y is negative, so the map center moves 15 pixels up.
              y_pos = pt.y - height - bottomOffset;
              x_pos = pt.x - width/2 - 8;      
                     
              // Make sure Balloon is in Map view
              if (x_pos < 0 || y_pos < 0) {
                    GeoPoint newCenterGeoPoint;
                    GeoPoint currentCenterGeoPoint;
                   
                    currentCenterGeoPoint = mMapView.getMapCenter();              
          
                      Point currentCenterPoint = mMapView.getProjection().toPixels(currentCenterGeoPoint, null);

                      Point newCenterPoint = currentCenterPoint;
                                           
                      if (x_pos < 0)
                            newCenterPoint.x += x_pos;
                      if (y_pos < 0)
                            newCenterPoint.y += y_pos;

                      newCenterGeoPoint = mMapView.getProjection().fromPixels(newCenterPoint.x, newCenterPoint.y);
                      mMapView.getController().animateTo(newCenterGeoPoint);  
              }

             // Anchored by map position, taken from the pixel position before any pan, so the
             // popup stays above the item while the map animates.
             GeoPoint popupPosition = mMapView.getProjection().fromPixels(
                            pt.x - width/2 - 8, pt.y - height - bottomOffset);
              
              
              MapView.LayoutParams lp = new MapView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 
                    popupPosition, MapView.LayoutParams.TOP_LEFT); 
      
              // The view must be detached from the map before addView, since Android rejects
              // adding a view that already has a parent.
              hide(); 
              
              mMapView.addView(mPopupView, lp); 
              mIsVisible = true; 
        } 
       
        private void hide() 
        { 
              if (mIsVisible) {
                    mIsVisible = false; 
                    ((ViewGroup)mPopupView.getParent()).removeView(mPopupView); 
              }
        } 
       
  } 

}
