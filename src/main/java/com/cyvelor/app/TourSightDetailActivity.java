/*
 * Shows the detail screen for one sight. onCreate reads the int extra "TOUR_GUIDE_NODE_ID" and
 * looks that node up in the TourDataManager singleton. It finishes the activity if there is no
 * extras bundle, no node, or a node without an item. Otherwise it fills the title, icon, quick
 * info with phone, address and the introduction text, rendered as HTML through an image getter
 * rooted at the node's path. One shared click listener lets the information and introduction
 * buttons swap the text view, and lets the tour-map button open the child guide. The Locate
 * action-bar item shows the node's locations on a map.
 */
package com.cyvelor.app;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.cyvelor.tour.type.TourDataGuide;
import com.cyvelor.utils.LocationUtils;
import com.cyvelor.widget.greendroid.ActionBarItem;

public class TourSightDetailActivity extends GDActivity {

	private static String TAG = TourSightDetailActivity.class.getSimpleName();

	private Button mBtnInfo;
	private Button mBtnIntro;
	private Button mBtnTourMap;
	private TextView mTitleView;
	private TextView mQuickInfoView;
	private TextView mInfoView;
	private TextView mAddressView;
	private ImageView mIconView;

	/**
	 * The sight being shown, assigned only on the success path of onCreate; the button listener
	 * and the Locate handler both read it afterwards.
	 */
	private TourDataCombinedItem mCombinedItem;

	/**
	 * Both texts are fetched once so the buttons can switch without another lookup; either may be
	 * null, and then its button leaves the view unchanged.
	 */
	private String mTextInfo;
	private String mTextIntro;

	/**
	 * Shared by the first render and by every button click, so inline images in either text
	 * resolve against the same node path.
	 */
	private Html.ImageGetter mImageGetter;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.tour_sight_detail_activity);

		//Get guide node id
		Bundle bundle = getIntent().getExtras();
		if(bundle == null){
			Log.e(TAG, "No guide node id passed in");
			finish();
		}else{
			// Bundle.getInt yields 0 when the extra is absent, and the cast below throws if the id
			// names a node that is not a combined item.
			int guideId = getIntent().getExtras().getInt("TOUR_GUIDE_NODE_ID");

			mCombinedItem = (TourDataCombinedItem)TourDataManager.getInstance().getTourDataNode(guideId);
		
			if(mCombinedItem == null){
				Log.e(TAG, "Combined item needed.");
				finish();
			}else if(!mCombinedItem.hasItem()){
				Log.e(TAG, "Combined item is empty.");
				finish();
			}else{
		
				mBtnInfo = (Button)this.findViewById(R.id.btn_information);
				mBtnIntro = (Button)this.findViewById(R.id.btn_introduction);
				mBtnTourMap = (Button)this.findViewById(R.id.btn_tour_map);

				mTitleView = (TextView)this.findViewById(R.id.title);
				mQuickInfoView = (TextView)this.findViewById(R.id.quick_info);
				mInfoView = (TextView)this.findViewById(R.id.information);
				mAddressView = (TextView)this.findViewById(R.id.address);
				mIconView = (ImageView)this.findViewById(R.id.image);

				mTextInfo = mCombinedItem.getText(BaseTourData.CAT_INFORMATION);
				mTextIntro = mCombinedItem.getText(BaseTourData.CAT_INTRODUCTION);

				mImageGetter = TourUtils.createImageGetter(mCombinedItem.mFullPath, this);

				// Without an image path the icon keeps whatever the layout declares.
				String iconPath = mCombinedItem.getImageFullPath();
				if(iconPath != null){
					mIconView.setImageBitmap(TourUtils.decodeBitmapFile(iconPath));
				}

				// A long title is split before its first bracket, trying the ASCII "(" first and
				// the full-width "（" only when there is none. The bracket must sit below index 8:
				// "Tower (North)" has it at 6 and becomes "Tower " over "(North)", while a bracket
				// at 14 leaves one line. A bracket at 0 gives an empty first line.
				int ind = mCombinedItem.mDisplayValue.indexOf("(");
				if(ind == -1){
					ind = mCombinedItem.mDisplayValue.indexOf("（");	
				}
				if(ind != -1 && ind < 8){
					String firstLine = mCombinedItem.mDisplayValue.substring(0, ind);
					String secondLine = mCombinedItem.mDisplayValue.substring(ind);
					mTitleView.setText(firstLine+"\n"+secondLine);
				}else{
					mTitleView.setText(mCombinedItem.mDisplayValue);
				}

				String quickInfo = mCombinedItem.getText(BaseTourData.CAT_QUICK_INFO);
				// A missing quick-info text becomes empty, so the phone number still shows after a
				// leading newline; a sight with no location has no phone, which adds an empty line.
				if(quickInfo == null) quickInfo = "";
				quickInfo = quickInfo + "\n" + (mCombinedItem.getPhone() != null ? mCombinedItem.getPhone() : "");

				mQuickInfoView.setText(quickInfo != null?quickInfo:"");
				// The introduction is the text shown first; an absent introduction renders as
				// empty text.
				mInfoView.setText(Html.fromHtml(mTextIntro!=null?mTextIntro:"", mImageGetter, null));
				// The address always carries the localized label and a colon, even when the
				// address itself is missing and nothing follows.
				mAddressView.setText(getString(R.string.address)+":"+(mCombinedItem.getAddress() != null ? mCombinedItem.getAddress() : ""));

				// addLinks scans the text already set, so it has to run after setText; setting the
				// text again afterwards would drop the phone links.
				Linkify.addLinks(mQuickInfoView, Linkify.PHONE_NUMBERS);

				//Apply listener
				View.OnClickListener btnListener = new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Buttons are told apart by identity against the fields, which is why all
						// three share one listener instance.
						if(v == mBtnInfo && mTextInfo != null){
							mInfoView.setText(Html.fromHtml(mTextInfo, mImageGetter, null));
						}else if(v == mBtnIntro && mTextIntro != null){
							mInfoView.setText(Html.fromHtml(mTextIntro, mImageGetter, null));
						}else if(v == mBtnTourMap 
								&& mCombinedItem.mChildGuideId>0){
							TourDataGuide guide = TourDataManager.getInstance().getTourGuideById(mCombinedItem.mChildGuideId);
							TourActivityManager.getInstance().startActivity(TourSightDetailActivity.this, guide);
						}
					}

				};

				mBtnInfo.setOnClickListener(btnListener);
				mBtnIntro.setOnClickListener(btnListener);
				mBtnTourMap.setOnClickListener(btnListener);
			
				// The map button is hidden when the id is not positive or no guide exists for it;
				// INVISIBLE keeps its layout space, so the other buttons do not shift.
				if(TourDataManager.getInstance().getTourGuideById(mCombinedItem.mChildGuideId) == null){
					mBtnTourMap.setVisibility(View.INVISIBLE);
				}
				if(mCombinedItem.mChildGuideId <=0){
					mBtnTourMap.setVisibility(View.INVISIBLE);
				}


				this.getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
				this.getCustomizedActionBar().addItem(ActionBarItem.Type.Locate);
				// The action-bar title uses the unsplit display value.
				this.setTitle(mCombinedItem.mDisplayValue);
			}
		}
	}

	@Override
	public void onClickHomeItem(){
		finish();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Locate passes only this sight's locations with the sight marker type; false is returned
		// whatever item was clicked.
		if(item.getActionBarItemType() == ActionBarItem.Type.Locate){
			LocationInfoList locList = mCombinedItem.getLocationInfoList();
			LocationUtils.showLocaionOnMap(this, locList, AbstractItemizedOverlay.MT_SIGHT);
		}
		return false;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart(){
		super.onStart();	

	}
	
	@Override
	protected void onRestart(){
		super.onRestart();

	}

	@Override
	protected void onResume(){
		super.onResume();

	}
	
	@Override
	protected void onPause(){
		super.onPause();

	}
	

	/**
	 * This and the lifecycle overrides above only delegate to the superclass.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
}
