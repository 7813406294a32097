package com.cyvelor.app;

import android.app.Activity;
import android.graphics.Picture;
import android.os.Bundle;
import android.webkit.WebView;

import com.cyvelor.R;

/**
 * Shows an image from the app assets in a WebView to get its built-in pinch zoom.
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
		// IMAGE_PATH is taken as relative to the assets folder.
		imageFullPath = "file:///android_asset/" + imageFullPath;
		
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
		mZoomView.loadUrl(imageFullPath);
	}
}
