/*
 * Shows the image file named by the "IMAGE_PATH" extra full screen in a zoomable TouchImageView,
 * decoded through TourUtils.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.cyvelor.tour.TourUtils;
import com.cyvelor.view.TouchImageView;

public class TouchImageViewActivity extends Activity {
	private Bitmap mBitmap;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        TouchImageView img = new TouchImageView(this);
        
        String imageFullPath = getIntent().getStringExtra("IMAGE_PATH");
        
        mBitmap = TourUtils.decodeBitmapFile(imageFullPath);
        
        img.setImageBitmap(mBitmap);
    // Zoom is capped at six times; the view is built in code and set as the whole content, so no
    // layout file is involved.
    img.setMaxZoom(6f);
    
    setContentView(img);
	}
}
