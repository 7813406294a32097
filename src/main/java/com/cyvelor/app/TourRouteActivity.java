/*
 * Lists the routes from a guide's route section. In that section, the first item list holds route
 * names with their text lines, and an optional second list holds detail nodes matched to the names
 * by position. onCreate builds one ViewData per name entry that has items, shows them in a
 * ListView through RouteListAdapter, and adds a row of tab buttons that scroll the list to a
 * route. The selected tab index is kept in default shared preferences under the guide's display
 * value plus "last_route". It is restored on the next open and written in onPause. The first back
 * press shows a float panel, and a back press while the panel is shown closes the screen.
 */
package com.cyvelor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataGuide;
import com.cyvelor.tour.type.TourDataItem;
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.utils.Lists;
import com.cyvelor.view.FloatPanel;

import java.util.List;

public class TourRouteActivity extends GDActivity {
	private static final String TAG = "TourRouteActivity";
	/**
	 * Suffix added to the guide's display value to form the preference key for the last selected
	 * route.
	 */
	private static final String LAST_ROUTE = "last_route";
	
	private TourDataGuide mTourDataGuide;
	private ListView mListView;
	private HorizontalScrollView mBtnScrollView;
	private LinearLayout mBtnTabPanel;
	private RouteListAdapter mListAdapter;
	
	/**
	 * One entry per shown route. An index here is both the list row and the tab index.
	 */
	private List<ViewData> mViewDataList;
	/**
	 * Tab buttons in the same order as mViewDataList, so indexOf on a button gives its route
	 * position.
	 */
	private List<Button> mButtonList;
	
	private SharedPreferences mSharedPreferences;
	private FloatPanel mFloatMenu;
	
	/**
	 * Index of the selected route tab. It is restored from preferences, changed on a tab tap and
	 * saved in onPause.
	 */
	private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarContentView(R.layout.tour_route_activity);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Log.e(TAG, "No guide node id passed in");
			finish();
		}else{
			int guideNodeId = bundle.getInt("TOUR_GUIDE_NODE_ID");
			mTourDataGuide = (TourDataGuide)TourDataManager.getInstance().getTourDataNode(guideNodeId);
			if(mTourDataGuide == null){
				Log.e(TAG, "Can not find guide file.");
				finish();
			}else{
				TourDataSection sectionRoute = mTourDataGuide.getSection(BaseTourData.ST_ROUTE);
				if(sectionRoute == null || sectionRoute.hasItemList() == false){
					Log.e(TAG, "No SECTION or no ITEM_LIST under SECTION route");
					finish();
				}else{
					TourDataItemList itemListName = sectionRoute.mItemListList.get(0);
					// The route section holds names first, details second; without a second list
					// the routes have no detail.
					TourDataItemList itemListDetail = sectionRoute.mItemListList.size() > 1 ? sectionRoute.mItemListList.get(1) : null;
					if(itemListName == null || itemListName.hasCombinedItem() == false){
						Log.e(TAG, "No COMBINED_ITEM under ITEM_LIST");
						finish();
					}else{
						mViewDataList = Lists.newArrayList();
						// The index counts every name entry, including skipped ones, so details
						// pair with names by their position in the name list. For example, if name
						// 1 has no items, name 2 still takes detail 2.
						int index = -1;
						for (TourDataCombinedItem routeName : itemListName.mCombinedItemList) {
							index++;
							if(routeName.hasItem()){
								ViewData viewData = new ViewData();
								viewData.mNodeId = routeName.mId;
								viewData.mTitle = routeName.mDisplayValue;
								viewData.mSubTitle = routeName.mSubDisplayValue;
								viewData.mLineTitleList = Lists.newArrayList();
								viewData.mLineDescriptionList = Lists.newArrayList();
								
								for (TourDataItem route : routeName.mItemList) {
									// Only text items become lines. Titles and descriptions are
									// added together, so the adapter can read both lists with the
									// same index.
									if(route.mItemType == BaseTourData.IT_TEXT){
										viewData.mLineTitleList.add(route.mDisplayValue);
										viewData.mLineDescriptionList.add(route.getPlainText());
									}
								}
								
								if(itemListDetail != null && itemListDetail.mCombinedItemList != null){
									TourDataCombinedItem routeDetail = itemListDetail.mCombinedItemList.get(index);
									if(routeDetail != null){
										// When no detail matches, mDetailNodeId stays 0, and both
										// click handlers treat 0 as "no detail".
										viewData.mDetailNodeId = routeDetail.mId;
									}
								}
								mViewDataList.add(viewData);
							}
						}
						// This happens, for example, when every name entry lacks items.
						if(mViewDataList.size() == 0){
							Log.e(TAG, "Empty route list");
							finish();
							return;
						}

						mListView = (ListView) findViewById(R.id.list);
						mBtnTabPanel = (LinearLayout) findViewById(R.id.btn_tab_panel);
						mBtnScrollView = (HorizontalScrollView) findViewById(R.id.btn_panel_container);
						ListItemClickListener listItemClickListener = new ListItemClickListener();
						mListAdapter = new RouteListAdapter(this);
						mListView.setAdapter(mListAdapter);
						mListView.setOnItemClickListener(listItemClickListener);
						
						// For a guide named "X", the key is "Xlast_route"; the default of 0
						// selects the first route.
						mPosition = mSharedPreferences.getInt(mTourDataGuide.mDisplayValue + LAST_ROUTE, 0);
						// setupBtn runs after the list view has its adapter, because it ends by
						// scrolling the list to the restored route.
						setupBtn();

						getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
						setTitle(sectionRoute.mDisplayValue);
						
						// The float panel is created last; onBackPressed depends on it.
						mFloatMenu = new FloatPanel(this, mTourDataGuide);
					}
				}
			}
		}
	}

	@Override
	public void onClickHomeItem() {
		// Home behaves like a back press.
		onBackPressed();
    }
	
	@Override
	public void onBackPressed() {
		if(mFloatMenu.isShow()){
			finish();
		}else{
			mFloatMenu.show();
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// The route section id is stored under the bare guide name, and the tab index under the
		// name plus the suffix. commit writes them synchronously.
		editor.putInt(mTourDataGuide.mDisplayValue, BaseTourData.ST_ROUTE);
		editor.putInt(mTourDataGuide.mDisplayValue + LAST_ROUTE, mPosition);
		editor.commit();
	}

	private void setupBtn() {
		if(mViewDataList == null || mViewDataList.size() == 0)
			return;
		
		mButtonList = Lists.newArrayList();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int leftMargin = 0;
		int width = display.getWidth();
		int nBtn = mViewDataList.size() + 1;
		int btnWidth = width / nBtn;
		if ((btnWidth / nBtn) < 25) {
		}
		
		OnBtnClickListener btnClickListener = new OnBtnClickListener();
		for (ViewData btnData : mViewDataList) {
			// Each tab is inflated with no parent, so its layout params are set explicitly below.
			Button btn = (Button) getLayoutInflater().inflate(R.layout.btn_tab_gray, null);
			btn.setText(btnData.mTitle);
			btn.setOnClickListener(btnClickListener);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			// Equal weights give every tab the same share of the panel width.
			lp.weight = 1;
			lp.setMargins(leftMargin, 0, 0, 0);
			btn.setLayoutParams(lp);
			
			mBtnTabPanel.addView(btn);
			mButtonList.add(btn);
		}
		if(mButtonList.size() > 0){
			// mPosition comes from saved preferences; if fewer routes exist now than when it was
			// saved, the first route is shown.
			if (mPosition >= mButtonList.size()) {
				mPosition = 0;
			}
			// The selected state marks the active tab, and showRoute scrolls the list to that
			// route.
			mButtonList.get(mPosition).setSelected(true);
			showRoute(mPosition);
		}
	}
	
	private void showRoute(int position) {
		// Positions outside the list are ignored, such as -1 from indexOf for a view that is not a
		// tab.
		if(position >= 0 && position < mViewDataList.size()){
			// Scrolls the list so the route's row sits at the top.
			mListView.setSelectionFromTop(position, 0);
		}
	}
	
	class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
			// A row whose detail id is 0 does nothing on tap.
			if(mViewDataList.get(position).mDetailNodeId != 0){
				Intent intent = new Intent(TourRouteActivity.this, TourRouteDetailActivity.class);
				intent.putExtra("TOUR_GUIDE_NODE_ID", mViewDataList.get(position).mDetailNodeId);
				startActivity(intent);
			}
		}
	}

	class OnBtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mPosition = mButtonList.indexOf(v);
			// Scrolls the tab bar so the tapped tab's left edge moves toward the middle of the
			// screen.
			mBtnScrollView.smoothScrollTo(v.getLeft() - GlobalParam.SCREEN_WIDTH / 2, 0);
			for (Button btn : mButtonList) {
				btn.setSelected(false);
			}
			v.setSelected(true);
			showRoute(mPosition);
		}
	}
	
	/**
	 * Display data for one route. mLineTitleList and mLineDescriptionList are parallel lists of
	 * equal length.
	 */
	class ViewData {
		int mNodeId;
		int mDetailNodeId;
		private String mTitle;
		private String mSubTitle;
		
		private List<String> mLineTitleList;
		private List<String> mLineDescriptionList;
	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView mTitle;
		TextView mSubTitle;
		
		LinearLayout mTitlePanel;
		LinearLayout mDescriptionPanel;
		Button mBtnDetail;
	}

	class RouteListAdapter extends BaseAdapter {
		private static final String TAG = "RouteListAdapter";
		private LayoutInflater mInflater;
		private int mLayoutToInflate;

		public RouteListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mLayoutToInflate = R.layout.tour_route_list_item;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(mLayoutToInflate, null);
				holder = new ViewHolder();
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mSubTitle = (TextView) convertView.findViewById(R.id.sub_title);
				holder.mDescriptionPanel = (LinearLayout) convertView.findViewById(R.id.description_panel);
				holder.mTitlePanel = (LinearLayout) convertView.findViewById(R.id.title_panel);
				holder.mBtnDetail = (Button) convertView.findViewById(R.id.btn_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ViewData viewData = mViewDataList.get(position);
			holder.mTitle.setText(viewData.mTitle);
			holder.mSubTitle.setText(viewData.mSubTitle);
			
			// Clears the lines left from an earlier use of a recycled row before adding this
			// route's lines.
			holder.mDescriptionPanel.removeAllViews();
			for(int i = 0; i < viewData.mLineTitleList.size(); ++i){
				LinearLayout line = (LinearLayout) mInflater.inflate(R.layout.tour_route_list_item_line, null);
				((TextView)line.findViewById(R.id.line_title)).setText(viewData.mLineTitleList.get(i));
				((TextView)line.findViewById(R.id.line_description)).setText(viewData.mLineDescriptionList.get(i));
				holder.mDescriptionPanel.addView(line);
			}
			
			// A new listener is set on each bind and captures this row's position, so a recycled
			// row opens the correct route.
			holder.mBtnDetail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// A route without a detail entry opens nothing, as a tap on its row.
					if(mViewDataList.get(position).mDetailNodeId == 0){
						return;
					}
					Intent intent = new Intent(TourRouteActivity.this, TourRouteDetailActivity.class);
					intent.putExtra("TOUR_GUIDE_NODE_ID", mViewDataList.get(position).mDetailNodeId);
					startActivity(intent);
				}
			});
			
			int bgResId = 0;
			// Backgrounds cycle by position: 0 gets green, 1 yellow, 2 blue, then 3 is green
			// again.
			switch (position % 3) {
				case 0:
					bgResId = R.drawable.frame_dark_green;
					break;
				case 1:
					bgResId = R.drawable.frame_dark_yellow;
					break;
				default:
					bgResId = R.drawable.frame_light_blue;
					break;
			}
			holder.mTitlePanel.setBackgroundResource(bgResId);
			
			return convertView;
		}

		@Override
		public int getCount() {
			return mViewDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mViewDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}
	}
}
