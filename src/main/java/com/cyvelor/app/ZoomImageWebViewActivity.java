package com.cyvelor.app;

import android.app.Activity;
import android.graphics.Picture;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.cyvelor.R;
import com.cyvelor.tour.TourDataManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image of a guide in a WebView to get its built-in pinch zoom.
 */
public class ZoomImageWebViewActivity extends Activity {
	private static final String TAG = "ZoomImageWebViewActivity";
	
	private WebView mZoomView;
	private Boolean mFirst;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		mZoomView = (WebView) findViewById(R.id.webview);
		mFirst = true;
		
		String imageFullPath = getIntent().getStringExtra("IMAGE_PATH");
		// IMAGE_PATH is a guide's full path; a file in a zip has no URL, so the image is read
		// through the guide and handed to the WebView as data.
		try {
			InputStream is = TourDataManager.getInstance().getInputStream(imageFullPath);
			imageFullPath = "data:image/jpeg;base64," + Base64.encodeToString(is.readAllBytes(), Base64.NO_WRAP);
			is.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		
		mZoomView.setPictureListener(new WebView.PictureListener() {
			@Override
			public void onNewPicture(WebView view, Picture picture) {
				// Only the first rendered picture resets the scroll to the top-left corner; later
				// redraws keep the user's position.
				if (mFirst) {
					mZoomView.scrollTo(0, 0);
					mFirst = false;
				}
			}
		});
		
		mZoomView.getSettings().setBuiltInZoomControls(true);
		mZoomView.getSettings().setUseWideViewPort(true);
		// Scale 1 together with a wide viewport starts the image at its smallest zoom.
		mZoomView.setInitialScale(1);
		mZoomView.loadDataWithBaseURL(null, "<img src=\"" + imageFullPath + "\"/>", "text/html", "utf-8", null);
	}
}
