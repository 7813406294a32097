/*
 * Shows a tour section's front page (image, title and HTML text) with up to three buttons, each
 * switching a ViewSwitcher to a list of combined items or to an HTML page for that button's
 * category. onCreate looks up the section by the node id in the intent and fills the front page
 * from the front-page item list. It then calls loadPageData for page categories 1 to 3 to map each
 * button to its rows and tag it with its category. ButtonOnClickListener shows the list when the
 * button's rows are non-empty and the first item's HTML otherwise. The adapter, the item clicks
 * and the Locate action all read mViewDataList, which showList repoints; back returns from the
 * second view to the front page before leaving.
 */
package com.cyvelor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.io.type.LocationInfoList;
import com.cyvelor.location.AbstractItemizedOverlay;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataItem;
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.utils.Lists;
import com.cyvelor.utils.LocationUtils;
import com.cyvelor.utils.Maps;
import com.cyvelor.widget.greendroid.ActionBarItem;

import java.util.List;
import java.util.Map;

public class TourOverviewSubpageActivity extends GDActivity {
	
	private static String TAG = "TourOverviewSubpageActivity";
	
	// Model linked with this view.
	private TourDataSection mTourDataSection;
	
	/**
	 * Rows per button, filled by loadPageData; buttons whose category has no item list are hidden
	 * and never added.
	 */
	private Map<Button, List<ViewData>> mBtnViewDataMap;
    /**
     * Rows the list currently shows and Locate maps; starts null so the first loadPageData call
     * seeds it, and each showList replaces it.
     */
    private List<ViewData> mViewDataList = null;
    private List<ViewData> mViewDataList1;
    private List<ViewData> mViewDataList2;
    private List<ViewData> mViewDataList3;
    
    private ViewSwitcher mSwitcher;
    
    private ListView mListView;
    private CombinedItemListAdapter mListAdapter;
    
    private Button mBtnFirst;
    private Button mBtnSecond;
    private Button mBtnThird;
    
    private ScrollView mHtmlContentPanel;
    private TextView mHtmlContent;
    
    class ButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			
			// In the following we use category to look for the corresponding
			// item list.
    		List<ViewData> viewDataList = mBtnViewDataMap.get(view);
    		if (viewDataList == null) {
    			Log.e(TAG, "Un-register button");
    		} else if (!viewDataList.isEmpty()) {
    			showList(viewDataList);
    		} else {
    			// An empty row list falls back to the HTML text of the category's first item; the
    			// category comes from the tag loadPageData set on the button.
    			showHtml((Integer)view.getTag(R.id.tour_overview_subpage_activity));
    		}
		}
		
		private void showList(List<ViewData> viewDataList) {
			// Adapt the list
			mViewDataList = viewDataList;
			mListAdapter.notifyDataSetChanged();
			
			mSwitcher.setInAnimation(TourOverviewSubpageActivity.this, R.anim.fade_in);
			mHtmlContentPanel.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			
			// Locate is offered only while a list is on screen; showHtml and onBackPressed remove
			// it.
			getCustomizedActionBar().addItem(ActionBarItem.Type.Locate);
			// showNext moves to the switcher's other child; the visibility changes above decide
			// whether that view shows the list or the HTML panel.
			mSwitcher.showNext();
		}
		
		private void showHtml(int category) {
			TourDataItemList itemList =
				mTourDataSection.getItemListByCategory(category);
			// When the category has no items or the first item has no text, the HTML view keeps
			// whatever it showed before.
			if (itemList != null && !itemList.mItemList.isEmpty()) {
				TourDataItem item = itemList.mItemList.get(0);
				String rawHtml = item.getText();
				if (rawHtml != null) {
					// Images referenced in the HTML are loaded through a getter built from the
					// parent node's full path.
					Html.ImageGetter imageGetter =
						TourUtils.createImageGetter(
								item.mParent.mFullPath,
								TourOverviewSubpageActivity.this);
					mHtmlContent.setText(Html.fromHtml(rawHtml, imageGetter, null));
				}
			}
			
			mSwitcher.setInAnimation(TourOverviewSubpageActivity.this, R.anim.fade_in);
			mHtmlContentPanel.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			
			getCustomizedActionBar().removeItem(ActionBarItem.Type.Locate);
			mSwitcher.showNext();
		}
    };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setActionBarContentView(R.layout.tour_overview_subpage_activity);
        
        Bundle bundle = getIntent().getExtras();
        
        // The intent for this activity should have the id of guide introduction
        if (bundle == null) {
        	Log.e(TAG, "No guide node id passed in");
        	finish();
        	return;
        }
        
        // getInt yields 0 when the key is absent, so a bundle without it still reaches the lookup
        // with id 0.
        int guideNodeId = bundle.getInt("TOUR_GUIDE_NODE_ID");
		
		TourDataManager manager = TourDataManager.getInstance();
		this.mTourDataSection =
			(TourDataSection)manager.getTourDataNode(guideNodeId);
		
		if (this.mTourDataSection == null || !this.mTourDataSection.hasItemList()) {
			Log.e(TAG, "No SECTION or no ITEM_LIST under SECTION");
			finish();
			return;
		}
		
		// Front page category
		TourDataItemList frontPageItemList =
			this.mTourDataSection.getItemListByCategory(BaseTourData.CAT_FRONT_PAGE);
		
		// The front page needs a combined item; without one the activity finishes before any
		// switcher, button or adapter is set up.
		if (frontPageItemList != null && frontPageItemList.hasCombinedItem()) {
			TourDataCombinedItem combinedItem = frontPageItemList.mCombinedItemList.get(0);
			ImageView imageView = (ImageView)findViewById(R.id.image);
			TextView title = (TextView)findViewById(R.id.title);
			TextView descr = (TextView)findViewById(R.id.description);
			imageView.setImageBitmap(combinedItem.getImageBitmap());
			// The title comes from the item list's display value, while the image and description
			// come from its first combined item.
			title.setText(frontPageItemList.mDisplayValue);
			Html.ImageGetter imageGetter = TourUtils.createImageGetter(
					combinedItem.mFullPath, this);
			descr.setText(Html.fromHtml(combinedItem.getText(), imageGetter, null));
			
			ButtonOnClickListener onClickListener = new ButtonOnClickListener();
			
			this.mSwitcher =
				(ViewSwitcher)this.findViewById(R.id.tour_overview_subpage_activity);
			
			this.mListView = (ListView)this.findViewById(R.id.list);
			
			this.mHtmlContentPanel =
				(ScrollView)this.findViewById(R.id.page_2_panel);
			this.mHtmlContent =
				(TextView)this.findViewById(R.id.html);
			
			this.mBtnFirst = (Button)this.findViewById(R.id.btn_1);
			this.mBtnFirst.setOnClickListener(onClickListener);
			this.mBtnSecond = (Button)this.findViewById(R.id.btn_2);
			this.mBtnSecond.setOnClickListener(onClickListener);
			this.mBtnThird = (Button)this.findViewById(R.id.btn_3);
			this.mBtnThird.setOnClickListener(onClickListener);
			
			// Button string and text should be obtained from parsed data
			this.mBtnViewDataMap = Maps.newHashMap();
			// The first of these calls seeds mViewDataList, so the list starts out bound to page
			// 1's rows, even when those are empty.
			this.loadPageData(
					BaseTourData.CAT_PAGE_1,
					mViewDataList1, mBtnFirst);
			this.loadPageData(
					BaseTourData.CAT_PAGE_2,
					mViewDataList2, mBtnSecond);
			this.loadPageData(
					BaseTourData.CAT_PAGE_3,
					mViewDataList3, mBtnThird);
			
			ListItemClickListener listItemClickListener =
				new ListItemClickListener();
			
	        // Manage data for list
	        this.mListAdapter = new CombinedItemListAdapter(this);
	        this.mListView.setAdapter(this.mListAdapter);
	        this.mListView.setOnItemClickListener(listItemClickListener);
		} else {
			Log.e(TAG, "No COMBINED_ITEM under ITEM_LIST");
			finish();
			return;
		}
		
		this.getCustomizedActionBar().setHomeIcon(
				this.getResources().getDrawable(R.drawable.gd_action_bar_back));
		
		this.setTitle(mTourDataSection.mDisplayValue);
	}
	
	/**
	 * Builds rows from the category's combined items that have an item and stores them in
	 * mBtnViewDataMap under the button. The parameter is reassigned to a fresh list, so the rows
	 * reach the rest of the class only through mBtnViewDataMap and mViewDataList, not through the
	 * caller's variable.
	 */
	private void loadPageData(int category, List<ViewData> viewDataList, Button button) {
		TourDataItemList itemList = this.mTourDataSection.getItemListByCategory(category);
		viewDataList = Lists.newArrayList();
	
		if (itemList != null && itemList.mCombinedItemList != null) {
			for (TourDataCombinedItem combinedItem : itemList.mCombinedItemList) {
				if (combinedItem.hasItem()) {
					ViewData viewData = new ViewData();
					viewData.mNodeId = combinedItem.mId;
					viewData.mTitle = combinedItem.mDisplayValue;
					viewData.mSubTitle = combinedItem.mSubDisplayValue;
					viewData.mIconFullPath = combinedItem.getImageFullPath();
					viewDataList.add(viewData);
				}
			}
		}
		
		// Only the first call assigns, since the field is non-null afterwards.
		if (this.mViewDataList == null) {
			this.mViewDataList = viewDataList;
		}
		
		// INVISIBLE rather than GONE keeps the hidden button's space, so the other buttons stay in
		// place.
		if (itemList == null) {
			// No sub item, hide the button
			button.setVisibility(View.INVISIBLE);
		} else {
			button.setText(itemList.mDisplayValue);
			// The category is tagged under the switcher's id and read back in
			// ButtonOnClickListener when the HTML page is shown.
			button.setTag(
					R.id.tour_overview_subpage_activity,
					new Integer(category));
			this.mBtnViewDataMap.put(button, viewDataList);
		}
	}
	
	@Override
	public void onClickHomeItem() {
		this.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Away from the switcher's first child, back returns to it and drops Locate; on the first
		// child it goes to the parent activity.
		if (this.mSwitcher.getChildAt(0) != this.mSwitcher.getCurrentView()) {
			getCustomizedActionBar().removeItem(ActionBarItem.Type.Locate);
			
			this.mSwitcher.showPrevious();
		} else {
			this.getParent().onBackPressed();
		}
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		
		if (item.getActionBarItemType() == ActionBarItem.Type.Locate) {
			LocationInfoList infoList = new LocationInfoList();
			TourDataManager manager = TourDataManager.getInstance();
			// Collects locations of every row currently shown by looking each node id up again;
			// rows whose node is missing or has no locations add nothing.
			for (ViewData viewData : this.mViewDataList) {
				TourDataCombinedItem combinedItem =
					(TourDataCombinedItem)manager.getTourDataNode(viewData.mNodeId);
				if (combinedItem != null) {
					LocationInfoList tmpLocList = combinedItem.getLocationInfoList();
					if (tmpLocList != null && tmpLocList.size() > 0) {
						infoList.addAll(tmpLocList);
					}
				}
			}
			
			// The marker defaults to MT_BALLOON_RED_A_Z and is replaced only for restaurant, hotel
			// and entertainment sections.
			int markType = AbstractItemizedOverlay.MT_BALLOON_RED_A_Z;
			switch (mTourDataSection.mSectionType) {
			case BaseTourData.ST_RESTAURANT: // restaurant
				markType = AbstractItemizedOverlay.MT_RESTAURANT;
				break;
			case BaseTourData.ST_HOTEL: // hotel
				markType = AbstractItemizedOverlay.MT_HOTEL;
				break;
			case BaseTourData.ST_ENTERTAINMENT: // entertainment
				markType = AbstractItemizedOverlay.MT_ENTERTAINMENT;
				break;
			default:
				break;
			}
			LocationUtils.showLocaionOnMap(this, infoList, markType);
			// The click is reported as not consumed even after the map is shown.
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
    protected void onStart() {
        super.onStart();
    }
  
    @Override
    protected void onRestart() {
        super.onRestart();
    }
 
    @Override
    protected void onResume() {
		View contentView = getContentView();
		contentView.setAnimation(
				AnimationUtils.loadAnimation(this, R.anim.fade_in));
    	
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
    
    /**
     * Structure of data in view.
     */
    class ViewData {
    	
    	int mNodeId;	// Node id of corresponding section item group
    	
    	public String mTitle;
    	public String mSubTitle;
    	public String mIconFullPath;
    }
    
    /**
     * Same row binding as the "more" list, but over whichever rows mViewDataList currently points
     * to.
     */
    class CombinedItemListAdapter extends BaseAdapter {
    	
    	private final static String TAG = "CombinedItemListAdapter";

    	private LayoutInflater mInflater;
    	private int mLayoutToInflate;
    	
    	public CombinedItemListAdapter(Context context) {
    		// Cache the LayoutInflate to avoid asking for a new one each time.
    		this.mInflater = LayoutInflater.from(context);
    		
    		// A layout to inflate
    		this.mLayoutToInflate = R.layout.tour_list_item;
    	}
    	
		/**
		 * A recycled convertView keeps its child views in a ViewHolder tag, so lookups happen only
		 * on first inflation.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (null == convertView) {
				convertView = this.mInflater.inflate(this.mLayoutToInflate, null);
				
				holder = new ViewHolder();
				holder.mImage = (ImageView)convertView.findViewById(R.id.image);
				holder.mDecorator = (ImageView)convertView.findViewById(R.id.vertical_bar_decorator);
				holder.mTitle = (TextView)convertView.findViewById(R.id.title);
				holder.mDescription = (TextView)convertView.findViewById(R.id.description);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			ViewData viewData = mViewDataList.get(position);
			
			holder.mTitle.setText(viewData.mTitle);
			holder.mDescription.setText(viewData.mSubTitle);
			// The icon is decoded on each bind; a null bitmap clears the image so a recycled row
			// shows no stale icon.
			Bitmap bitmap =
				TourUtils.decodeBitmapFile(
					viewData.mIconFullPath,
					120);
			if (bitmap != null) {
				holder.mImage.setImageBitmap(bitmap);
			} else {
				holder.mImage.setImageDrawable(null);
			}
			
			// Bar colour cycles by position: 0 green, 1 yellow, 2 blue, then 3 % 3 = 0 is green
			// again.
			int index = position % 3;
			if (index == 0) {
				holder.mDecorator.setBackgroundResource(R.drawable.bar_decorator_green);
			} else if (index == 1) {
				holder.mDecorator.setBackgroundResource(R.drawable.bar_decorator_yellow);
			} else {
				holder.mDecorator.setBackgroundResource(R.drawable.bar_decorator_blue);
			}
			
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
			// The position doubles as the id, since rows carry no stable id.
			return pos;
		}
    }
    
    class ListItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * The detail activity is chosen by section type; for any other section type, tapping a row
		 * opens nothing.
		 */
		@Override
		public void onItemClick(
				AdapterView<?> adapterView, View view, int pos, long id) {
			
			// Judge section type
			if (mTourDataSection.mSectionType == BaseTourData.ST_RESTAURANT) {
				Intent intent = new Intent(
						TourOverviewSubpageActivity.this,
						TourRestaurantDetailActivity.class);
				intent.putExtra(
						"TOUR_GUIDE_NODE_ID",
						mViewDataList.get(pos).mNodeId);
				TourOverviewSubpageActivity.this.startActivity(intent);
			} else if (mTourDataSection.mSectionType == BaseTourData.ST_HOTEL) {
				Intent intent = new Intent(
						TourOverviewSubpageActivity.this,
						TourHotelDetailActivity.class);
				intent.putExtra(
						"TOUR_GUIDE_NODE_ID",
						mViewDataList.get(pos).mNodeId);
				TourOverviewSubpageActivity.this.startActivity(intent);
			} else if (mTourDataSection.mSectionType == BaseTourData.ST_ENTERTAINMENT) {
				Intent intent = new Intent(
						TourOverviewSubpageActivity.this,
						TourEntertainmentDetailActivity.class);
				intent.putExtra(
						"TOUR_GUIDE_NODE_ID",
						mViewDataList.get(pos).mNodeId);
				TourOverviewSubpageActivity.this.startActivity(intent);
			}
		}
    }
    
    /**
     * Cached child views of one row, kept as the row view's tag.
     */
    class ViewHolder {
		ImageView mImage;
		ImageView mDecorator;
		TextView mTitle;
		TextView mDescription;
	}

}
