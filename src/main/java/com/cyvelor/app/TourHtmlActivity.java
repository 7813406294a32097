/*
 * Shows the text of one combined tour item. onCreate looks up the TourDataCombinedItem named by
 * the "TOUR_GUIDE_NODE_ID" extra, takes its first child item of HTML or text type, reads that file
 * through TourDataManager, decodes it as UTF-8 and puts it in a TextView. HTML items are rendered
 * with Html.fromHtml and an image getter, while text items are shown as they are.
 */
package com.cyvelor.app;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataItem;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * Shows the HTML or plain text item of a combined item
 * 
 */
public class TourHtmlActivity extends GDActivity {
	private static final String TAG = "TourHtmlActivity";
	private TourDataCombinedItem mCombinedItem;
	private TextView mHtmlView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.tour_html_activity);
		
        Bundle bundle = getIntent().getExtras();
        // Returning after finish() keeps onCreate from going on with no item.
        if (bundle == null) {
        	Log.e(TAG, "No guide node id passed in");
        	finish();
        	return;
        } else {
        	int guideId = bundle.getInt("TOUR_GUIDE_NODE_ID");
        	mCombinedItem = (TourDataCombinedItem) TourDataManager.getInstance().getTourDataNode(guideId);
        } 
        
        if (mCombinedItem == null || (!mCombinedItem.hasItem())) {
			Log.e(TAG, "NO COMBINED_ITEM or no ITEM under COMBINED_ITEM");
        	finish();
        	return;
        }

    	String htmlFullPath = null;
    	TourDataItem htmlItem = null;
    	
        // 20020: HTML with images, 20010: HTML shown as plain text
        for (TourDataItem item : mCombinedItem.mItemList) {
        	// The first matching item wins; if none matches, the view stays empty but the title is
        	// still set.
        	if (item.mItemType == BaseTourData.IT_HTML ||
        		item.mItemType == BaseTourData.IT_TEXT) {
        		htmlFullPath = item.mFullPath;
        		htmlItem = item;
        		break;
        	}
        }

        mHtmlView = (TextView) findViewById(R.id.html);
        if (htmlFullPath != null) {
            String htmlString = "";
            // 500 is only the starting capacity; the buffer grows as bytes are appended.
            ByteArrayBuffer byteBuffer = new ByteArrayBuffer(500);
            try {
				InputStream fis = TourDataManager.getInstance().getInputStream(htmlFullPath);
				
				// A null stream means the file was not found, so the activity closes.
				if (fis == null) {
					Log.e(TAG, "failed to find file");
					finish();
					return;
				}
				
				int next;
				// Reads one byte at a time until end of stream, then closes the stream.
				while ((next = fis.read()) != -1) {
					byteBuffer.append(next);	
				}
				fis.close();
				htmlString = EncodingUtils.getString(byteBuffer.toByteArray(), "utf-8");
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
	      
	        if (htmlItem.mItemType == BaseTourData.IT_HTML) {
	        	// Images are resolved from the parent node's path, not the HTML item's own path.
	        	Html.ImageGetter imageGetter = TourUtils.createImageGetter(htmlItem.mParent.mFullPath, this);
	        	mHtmlView.setText(Html.fromHtml(htmlString, imageGetter, null));
	        } else if (htmlItem.mItemType == BaseTourData.IT_TEXT) {
	        	mHtmlView.setText(htmlString);
	        }
        }
        
        getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
        // The title comes from the combined item, whichever child was shown.
        setTitle(mCombinedItem.mDisplayValue); 
	}
	
	@Override
	public void onClickHomeItem() {
		finish();
	}
}
