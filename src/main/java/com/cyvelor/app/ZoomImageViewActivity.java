/*
 * Opens the image file named by the IMAGE_PATH intent extra in a zoomable view. An ImageZoomView
 * draws the decoded bitmap using the zoom state owned by a DynamicZoomControl, and a
 * LongPressZoomListener on the view feeds touches into that control. The control takes the view's
 * aspect quotient after the image is set.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.cyvelor.R;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.view.DynamicZoomControl;
import com.cyvelor.view.ImageZoomView;
import com.cyvelor.view.LongPressZoomListener;

public class ZoomImageViewActivity extends Activity {
	private static final String TAG = "ZoomImageViewActivity";

	private ImageZoomView mZoomView;
	private Bitmap mBitmap;
	private DynamicZoomControl mZoomControl;
	private LongPressZoomListener mZoomListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_zoom_image_view);
		
		String imageFullPath = getIntent().getStringExtra("IMAGE_PATH");
		mBitmap = TourUtils.decodeBitmapFile(imageFullPath);
				
		mZoomControl = new DynamicZoomControl();
		
		mZoomListener = new LongPressZoomListener(getApplicationContext());
		mZoomListener.setZoomControl(mZoomControl);
		
		mZoomView = (ImageZoomView) findViewById(R.id.tour_image);
		mZoomView.setZoomState(mZoomControl.getZoomState());
		
		// A failed decode leaves the view without an image, but zoom handling is still set up.
		if (mBitmap != null) {
			mZoomView.setImage(mBitmap);
		}
		
		mZoomView.setOnTouchListener(mZoomListener);
		
		// set the aspect quotient of the touch zoom control
		mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
		resetZoomState();		
	}

	/**
	 * Pan 0.5 on both axes centres the image and zoom 1 is the unzoomed size; notifyObservers
	 * passes these values on to the state's observers.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}
}
