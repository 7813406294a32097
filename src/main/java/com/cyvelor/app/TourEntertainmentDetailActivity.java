/*
 * Shows the detail page of one entertainment entry. onCreate looks up a TourDataCombinedItem in
 * TourDataManager by the "TOUR_GUIDE_NODE_ID" extra, then fills the title, icon, quick info with
 * phone, HTML introduction and address from it. The activity closes itself if the extras are
 * missing, or if the item is missing or holds no items. The action bar gets a back icon and a
 * Locate item; tapping Locate passes the item's location list to LocationUtils to show it on a map
 * with the entertainment marker type.
 */
package com.cyvelor.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.io.type.LocationInfoList;
import com.cyvelor.location.AbstractItemizedOverlay;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.utils.LocationUtils;
import com.cyvelor.widget.greendroid.ActionBarItem;

/**
 * Entertainment Detail view
 * 
 */
public class TourEntertainmentDetailActivity extends GDActivity {
	private static String TAG = "TourEntertainmentDetailActivity";
	private TourDataCombinedItem mCombinedItem;
	private TextView mTitleView;
	private TextView mQuickInfoView;
	private TextView mInfoView;
	private TextView mAddressView;
	private ImageView mIconView;
	private ImageButton mBtnLocation;
	private Html.ImageGetter mImageGetter;
	private String mTextIntro;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.tour_entertainment_detail_activity);
		
        Bundle bundle = getIntent().getExtras();
        // finish() only schedules the close, so each failure branch also returns to keep the rest
        // of onCreate from using a null item.
        if (bundle == null) {
        	Log.e(TAG, "No guide node id passed in");
        	finish();
        	return;
        } else {
        	// getInt yields 0 when the key is absent, and the node found must be a
        	// TourDataCombinedItem or the cast throws ClassCastException.
        	int guideId = bundle.getInt("TOUR_GUIDE_NODE_ID");
        	mCombinedItem = (TourDataCombinedItem) TourDataManager.getInstance().getTourDataNode(guideId);
        } 			
        
        if (mCombinedItem == null || (!mCombinedItem.hasItem())) {
			Log.e(TAG, "NO COMBINED_ITEM or no ITEM under COMBINED_ITEM");
        	finish();
        	return;
        }

        mTitleView = (TextView) findViewById(R.id.title);
        mQuickInfoView = (TextView) findViewById(R.id.quick_info);
        mInfoView = (TextView) findViewById(R.id.information);
        mAddressView = (TextView) findViewById(R.id.address);
        mIconView = (ImageView) findViewById(R.id.image);
        
        mBtnLocation = (ImageButton) findViewById(R.id.btn_location);
        mBtnLocation.setVisibility(View.GONE); //we use LOCATE menu instead
        
		mTextIntro = mCombinedItem.getText(BaseTourData.CAT_INTRODUCTION);
		
		// The icon is decoded only when the item names an image file; otherwise the ImageView
		// keeps what the layout gave it.
		String icon = mCombinedItem.getImageFullPath();
		if(icon != null){
			Bitmap bitmapIcon = TourUtils.decodeBitmapFile(icon);
			mIconView.setImageBitmap(bitmapIcon);
		}
		
        // Looks for an ASCII bracket first and falls back to a full-width one, so names written
        // with either kind can be split.
        int bracketIndex = mCombinedItem.mDisplayValue.indexOf("(");
        if (bracketIndex == -1) bracketIndex = mCombinedItem.mDisplayValue.indexOf("（");
        
        // A bracket within the first eight characters splits the title over two lines: in
        // "Cafe(East)" the bracket is at index 4, giving "Cafe" and "(East)"; in "Blue Star
        // Bar(East)" it is at 13, so the name stays on one line.
        if ((bracketIndex != -1) && (bracketIndex < 8)) {
        	String hotelName = mCombinedItem.mDisplayValue.substring(0, bracketIndex);
        	String branchName = mCombinedItem.mDisplayValue.substring(bracketIndex);
        	
        	mTitleView.setText(hotelName + "\n" + branchName);
        } else
        	mTitleView.setText(mCombinedItem.mDisplayValue);
        
        // The image getter is built from the item's own path and resolves the pictures that the
        // introduction HTML refers to.
        mImageGetter = TourUtils.createImageGetter(mCombinedItem.mFullPath, this);
        
        String quickInfo = mCombinedItem.getText(BaseTourData.CAT_QUICK_INFO);
        if(quickInfo == null)
            quickInfo = "";
        
        // An item with no location has no phone, which adds an empty line.
        quickInfo += "\n"+(mCombinedItem.getPhone() != null ? mCombinedItem.getPhone() : "");
        // The Linkify call below works on the text already in this view, so this setText must come
        // before it or the phone number would not become a link.
        mQuickInfoView.setText(quickInfo != null ? quickInfo : "");
        
        mInfoView.setText(Html.fromHtml(mTextIntro != null ? mTextIntro : "", mImageGetter, null));
        
        // A missing address still shows the localized label followed by a colon.
        mAddressView.setText(getString(R.string.address) + ":" + (mCombinedItem.getAddress() != null ? mCombinedItem.getAddress() : ""));
        
        // turn the phone into link(clickable)
        Linkify.addLinks(mQuickInfoView, Linkify.PHONE_NUMBERS);
        
        getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
        getCustomizedActionBar().addItem(ActionBarItem.Type.Locate);
        // The screen title gets the full display value, without the two-line split used for the
        // title view.
        setTitle(mCombinedItem.mDisplayValue); 
	}
	
	@Override
	public void onClickHomeItem() {
		finish();
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Only the Locate item is handled, and false is returned in every case.
		if (item.getActionBarItemType() == ActionBarItem.Type.Locate) {
			LocationInfoList locList =  mCombinedItem.getLocationInfoList();
			LocationUtils.showLocaionOnMap(this, locList, AbstractItemizedOverlay.MT_ENTERTAINMENT);
		}
		return false;
	}

	/**
	 * This and the lifecycle overrides below only call through to the superclass.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
