/*
 * Lists the sights of one guide and opens a detail screen for the one tapped. onCreate resolves
 * the guide from the "TOUR_GUIDE_NODE_ID" extra, takes its sight section and that section's first
 * item list, and turns each combined item that has an item into a ViewData row. It finishes at
 * every missing step or when no row results. The adapter draws the rows, and a tap starts
 * TourSightDetailActivity with the row's node id under the same extra key. Back and home first
 * show a FloatPanel menu and finish only while it is showing. onPause writes the sight section
 * type to the default shared preferences.
 */
package com.cyvelor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.utils.Lists;
import com.cyvelor.utils.LocationUtils;
import com.cyvelor.view.FloatPanel;
import com.cyvelor.widget.greendroid.ActionBarItem;

import java.util.List;

public class TourSightListActivity extends GDActivity {

	private static String TAG = TourSightListActivity.class.getSimpleName();

	private TourDataGuide mTourDataGuide;

	/**
	 * Rows built once in onCreate; the adapter, the click listener and the Locate handler all
	 * index it by list position.
	 */
	private List<ViewData> mViewDataList;
	private SightListAdapter mListAdapter;
	private ListView mListView;
	private FloatPanel mFloatMenu;
	private SharedPreferences mSharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.tour_sight_list_activity);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Get guide node id
		Bundle bundle = getIntent().getExtras();
		if(bundle == null){
			Log.e(TAG, "No guide node id passed in");
			finish();
		}else{
			// Unlike the detail screen, the already fetched bundle is reused; a missing extra
			// still gives id 0.
			int guideId = bundle.getInt("TOUR_GUIDE_NODE_ID");

			mTourDataGuide = (TourDataGuide)TourDataManager.getInstance().getTourDataNode(guideId);
			
			if(mTourDataGuide == null){
				Log.e(TAG, "Can not find guide file.");
				finish();
				return;
			}

			TourDataSection section = mTourDataGuide.getSection(BaseTourData.ST_SIGHT);
			if(section == null || !section.hasItemList()){
				Log.e(TAG, "No SECTION or no ITEM_LIST under SECTION sight");
				finish();
				return;
			}

			// Only the first item list of the section is used; any later lists are ignored.
			TourDataItemList itemList = section.mItemListList.get(0);

			if(itemList == null || !itemList.hasCombinedItem()){
				Log.e(TAG, "No COMBINED_ITEM under ITEM_LIST");
				finish();
				return;
			}


			mViewDataList = Lists.newArrayList();
			for(TourDataCombinedItem node:itemList.mCombinedItemList){
				// Items without an item are skipped, so list positions need not match positions in
				// mCombinedItemList; that is why each row keeps its node id.
				if(node.hasItem()){
					ViewData data = new ViewData();
					data.mNodeId = node.mId;
					data.mTitle = node.mDisplayValue;
					data.mSubTitle = node.mSubDisplayValue;
					data.mIconFullPath = node.getImageFullPath();
					mViewDataList.add(data);
				}
			}

			// Reached when every combined item was skipped.
			if(mViewDataList.size()==0){
				Log.e(TAG, "Empty sight list");
				finish();
				return;
			}
			

			mListView = (ListView)this.findViewById(R.id.list);
			mListAdapter = new SightListAdapter(this);
			mListView.setAdapter(mListAdapter);
			mListView.setOnItemClickListener(new ListItemClickListener());

			this.getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
			this.getCustomizedActionBar().addItem(ActionBarItem.Type.Locate);
			// The screen title is the section's display value, not the guide's.
			this.setTitle(section.mDisplayValue);
			

			//Create menu
			mFloatMenu = new FloatPanel(this,mTourDataGuide);	
		}


	}

	@Override
	public void onClickHomeItem(){
		onBackPressed();
	}

	@Override
	public void onBackPressed(){
		// The first back or home press shows the menu; a press while it is showing finishes the
		// activity.
		if(mFloatMenu.isShow()){
			finish();
		}else{
			mFloatMenu.show();
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		if(item.getActionBarItemType() == ActionBarItem.Type.Locate){
			// The locations of every listed sight are merged by looking each node up again by id.
			// Nodes that no longer resolve, or that have no locations, add nothing, and the map is
			// opened even if the merged list is empty.
			LocationInfoList locList = new LocationInfoList();
			TourDataManager manager = TourDataManager.getInstance();
			for(ViewData data:mViewDataList){
				TourDataCombinedItem tmpNode = (TourDataCombinedItem)manager.getTourDataNode(data.mNodeId);
				if(tmpNode!=null){
					LocationInfoList tmpList = tmpNode.getLocationInfoList();
					if(tmpList!=null&&tmpList.size()>0)
						locList.addAll(tmpList);
				}

			}
			LocationUtils.showLocaionOnMap(this, locList, AbstractItemizedOverlay.MT_SIGHT);

			// Both branches return false.
			return false;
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
		// Rebinding on every resume redraws each visible row, decoding its icon again.
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// The int ST_SIGHT is stored under a key equal to the guide's display value; commit()
		// writes synchronously before onPause returns.
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.putInt(mTourDataGuide.mDisplayValue, BaseTourData.ST_SIGHT);
		edit.commit();

	}
	

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}



	class ListItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,
				long id) {
			Intent intent = new Intent(TourSightListActivity.this, TourSightDetailActivity.class);
			// pos indexes mViewDataList directly, because the adapter maps positions one to one
			// onto that list.
			intent.putExtra("TOUR_GUIDE_NODE_ID", mViewDataList.get(pos).mNodeId);
			startActivity(intent);
		}
	}


	class SightListAdapter extends BaseAdapter {
		@SuppressWarnings("unused")
		private static final String TAG = "SightListAdapter";

		private LayoutInflater mInflater;

		private int mLayoutToInflate;

		public SightListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mLayoutToInflate = R.layout.tour_list_item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;


			// Recycled rows reuse the child views cached in their tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(mLayoutToInflate, null);

				holder = new ViewHolder();
				holder.mImage = (ImageView) convertView
						.findViewById(R.id.image);
				holder.mDecorator = (ImageView) convertView
						.findViewById(R.id.vertical_bar_decorator);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mDescription = (TextView) convertView
						.findViewById(R.id.description);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ViewData data = mViewDataList.get(position);

			holder.mTitle.setText(data.mTitle);
			holder.mDescription.setText(data.mSubTitle);

			// Icons are decoded on every bind, with no cache. A null result clears the image, so a
			// recycled row never keeps the icon of the sight it showed before.
			Bitmap bitmap = TourUtils.decodeBitmapFile(data.mIconFullPath, 100);
			if(bitmap!=null)
				holder.mImage.setImageBitmap(bitmap);
			else
				holder.mImage.setImageDrawable(null);

			// Decorator colours cycle by position: 0 is green, 1 yellow, 2 blue, and position 4
			// gives 4 % 3 = 1, yellow.
			int index = position%3;
			if(index == 0)
				holder.mDecorator.setBackgroundResource(R.drawable.bar_decorator_green);
			else if(index == 1)
				holder.mDecorator.setBackgroundResource(R.drawable.bar_decorator_yellow);
			else
				holder.mDecorator.setBackgroundResource(R.drawable.bar_decorator_blue);

			return convertView;
		}

		@Override
		public int getCount() {
			return mViewDataList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mViewDataList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The id is just the position, matching how the click listener indexes the rows.
			return pos;
		}


	}

	/**
	 * Holds one row's child views, stored as that row's tag.
	 */
	static class ViewHolder {
		ImageView mImage;
		ImageView mDecorator;
		TextView mTitle;
		TextView mDescription;
	}

	/**
	 * The per-row fields copied out of a combined item, so binding a row needs no further data
	 * lookups.
	 */
	class ViewData{
		int mNodeId;
		String mIconFullPath;
		String mTitle;
		String mSubTitle;
	}

}
