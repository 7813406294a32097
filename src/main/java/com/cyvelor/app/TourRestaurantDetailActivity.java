/*
 * Shows the detail page for one restaurant entry of a tour guide. onCreate looks up a combined
 * tour item by the node id passed in the intent extras and closes at once if the extras are
 * missing or the node has no items. Otherwise it fills the title, the quick info with the phone
 * number appended, the HTML introduction with its images, the address and the menu. The Locate
 * action bar item later reads the same stored item to show its locations on a map, so that handler
 * depends on onCreate having found the item.
 */
package com.cyvelor.app;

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

public class TourRestaurantDetailActivity extends GDActivity {
	/**
	 * Log tag, taken from the class's simple name.
	 */
	private static String TAG = TourRestaurantDetailActivity.class.getSimpleName();
	private TextView mTitleView;
	private TextView mQuickInfoView;
	private TextView mInfoView;
	private TextView mAddressView;
	private TextView mMenuView;
	private ImageView mIconView;
	private ImageButton mBtnLocation;
	
	/**
	 * Introduction text, which may be null; it is rendered as HTML in mInfoView.
	 */
	private String mTextIntro;
	/**
	 * Menu text, which may be null; it is shown as plain text.
	 */
	private String mTextMenu;
	
	/**
	 * Node shown by this screen. It is set in onCreate and read again when the Locate item is
	 * tapped.
	 */
	private TourDataCombinedItem mCombinedItem;
	/**
	 * Resolves image sources found in the introduction HTML, relative to the item's full path.
	 */
	private Html.ImageGetter mImageGetter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setActionBarContentView(R.layout.tour_restaurant_detail_activity);

		// The node id arrives as the int extra "TOUR_GUIDE_NODE_ID"; with no extras at all, the
		// screen closes.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Log.e(TAG, "No guide node id passed in");
			finish();
		}else{
			int guideNodeId = bundle.getInt("TOUR_GUIDE_NODE_ID");
			// The cast throws ClassCastException if the node at this id is not a combined item.
			mCombinedItem = (TourDataCombinedItem)TourDataManager.getInstance()
				.getTourDataNode(guideNodeId);
			// A node with no items is treated the same as a missing one.
			if(mCombinedItem == null || mCombinedItem.hasItem() == false){
				Log.e(TAG, "NO COMBINED_ITEM or no ITEM under COMBINED_ITEM");
				finish();
			}else{
				mTitleView = (TextView) findViewById(R.id.title);
				mQuickInfoView = (TextView) findViewById(R.id.quick_info);
				mInfoView = (TextView) findViewById(R.id.information);
				mAddressView = (TextView) findViewById(R.id.address);
				mIconView = (ImageView) findViewById(R.id.image);
				mMenuView = (TextView) findViewById(R.id.menu);
				
				mTextIntro = mCombinedItem.getText(BaseTourData.CAT_INTRODUCTION);
				mTextMenu = mCombinedItem.getText(BaseTourData.CAT_MENU);
				
		        String iconPath = mCombinedItem.getImageFullPath();
				// The bitmap is decoded only when a path exists; otherwise the image view keeps
				// its layout default.
				if (iconPath != null)
					mIconView.setImageBitmap(TourUtils.decodeBitmapFile(iconPath));

				// Split a short name followed by a bracketed part onto two lines
				int offset = mCombinedItem.mDisplayValue.indexOf("(");
				if(offset == -1){
					// If there is no ASCII bracket, the full-width opening bracket U+FF08 is
					// searched for instead.
					offset = mCombinedItem.mDisplayValue.indexOf("\uff08");
				}
				// A name with no bracket, or a bracket at index 8 or later, stays on one line. For
				// example, "Cafe (Main St)" has its bracket at offset 5, so it becomes "Cafe " and
				// "(Main St)" on two lines.
				if(offset == -1 || offset >= 8){
					mTitleView.setText(mCombinedItem.mDisplayValue);
				}else{
					String title = mCombinedItem.mDisplayValue.substring(0, offset);
					String subTitle = mCombinedItem.mDisplayValue.substring(offset);
					mTitleView.setText(title + "\n" + subTitle);
				}

				// The image getter must exist before Html.fromHtml runs below.
				mImageGetter = TourUtils.createImageGetter(mCombinedItem.mFullPath, this);
				String quickInfo = mCombinedItem.getText(BaseTourData.CAT_QUICK_INFO);
				if(quickInfo == null)
					quickInfo = "";
				// The phone number always goes on its own line. When quick info and phone are both
				// missing, the text is a single newline.
				quickInfo += "\n";
				quickInfo += mCombinedItem.getPhone() != null ? mCombinedItem.getPhone() : "";
				mQuickInfoView.setText(quickInfo != null ? quickInfo : "");
				mInfoView.setText(Html.fromHtml(mTextIntro != null ? mTextIntro : "", mImageGetter, null));
				mAddressView.setText(getString(R.string.address) + ":" + (mCombinedItem.getAddress() != null ? mCombinedItem.getAddress() : ""));
				mMenuView.setText(mTextMenu != null ? mTextMenu : "");
				// Linkify runs after the text is set, so phone numbers in the final text become
				// tappable.
				Linkify.addLinks(mQuickInfoView, Linkify.PHONE_NUMBERS);

				mBtnLocation = (ImageButton) findViewById(R.id.btn_location);
				// The inline location button is hidden; the Locate action bar item added below
				// takes its place.
				mBtnLocation.setVisibility(View.GONE);

				getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
				getCustomizedActionBar().addItem(ActionBarItem.Type.Locate);
				
				// The window title uses the name without its bracketed part.
				setTitle(mCombinedItem.mDisplayValueNonBracket);
			}
		}
	}

	@Override
	public void onClickHomeItem() {
		finish();
    }
	
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // Only the Locate item is acted on, and false is returned for every item.
        if (item.getActionBarItemType() == ActionBarItem.Type.Locate) {
        	LocationInfoList locList = mCombinedItem.getLocationInfoList();
        	// The item's location list is shown with restaurant markers.
        	LocationUtils.showLocaionOnMap(this, locList, AbstractItemizedOverlay.MT_RESTAURANT);
        }
        return false;
    }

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
