/*
 * Shows a tour section of the "more" type as a list and opens a detail page for the item tapped.
 * onCreate looks up the section by the node id in the intent extras. It copies each combined item
 * of the section's first item list that has an item into a ViewData row, and finishes the activity
 * when the extras, section, type or rows are missing. MoreInfoListAdapter and
 * ListItemClickListener both read the shared mViewDataList, so a row's list position picks both
 * what is drawn and which node id is sent to TourHtmlActivity.
 */
package com.cyvelor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.utils.Lists;

import java.util.List;

public class TourMoreInfoListActivity extends GDActivity {
	
	private static String TAG = "TourMoreInfoListActivity";
	
    /**
     * Rows built once in onCreate; the adapter and the click listener both index into it by list
     * position.
     */
    private List<ViewData> mViewDataList;
    
    private ListView mListView;
    private MoreInfoListAdapter mListAdapter;
    
    // Model linked with this view.
    private TourDataSection mTourDataSection;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setActionBarContentView(R.layout.tour_more_info_list_activity);
        
        Bundle bundle = getIntent().getExtras();
        
        // The intent for this activity should have the id of guide introduction
        if (bundle == null) {
        	Log.e(TAG, "No guide node id passed in");
        	finish();
        	return;
        }
        
        // getInt yields 0 when the key is absent, so a bundle without this key still reaches the
        // lookup below with id 0.
        int guideNodeId = bundle.getInt("TOUR_GUIDE_NODE_ID");
		
		TourDataManager manager = TourDataManager.getInstance();
		// The cast assumes the node for this id is a section; a node of another type would throw
		// ClassCastException here.
		this.mTourDataSection =
			(TourDataSection)manager.getTourDataNode(guideNodeId);
		
		if (this.mTourDataSection == null || !this.mTourDataSection.hasItemList()) {
			Log.e(TAG, "No SECTION or no ITEM_LIST under SECTION more");
			finish();
			return;
		}
		
		// Only the "more" section type is handled here
		if (this.mTourDataSection.mSectionType != BaseTourData.ST_MORE) {
			Log.e(TAG, "Section type is not more");
			finish();
			return;
		}
		
		// Only the first item list is read; any further item lists in the section are not shown.
		TourDataItemList itemList = this.mTourDataSection.mItemListList.get(0);
		if (itemList == null || !itemList.hasCombinedItem()) {
			Log.e(TAG, "No COMBINED_ITEM under ITEM_LIST");
			finish();
			return;
		}
		
		this.mViewDataList = Lists.newArrayList();
		for (TourDataCombinedItem item : itemList.mCombinedItemList) {
			// Combined items without an item are skipped, so a row's position need not equal its
			// index in mCombinedItemList.
			if (item.hasItem()) {
				ViewData viewData = new ViewData();
				viewData.mId = item.mId;
				viewData.mTitle = item.mDisplayValue;
				viewData.mSubTitle = item.mSubDisplayValue;
				viewData.mIconFullPath = item.getImageFullPath();
				
				this.mViewDataList.add(viewData);
			}
		}
		
		// If every combined item was skipped, the activity closes rather than showing an empty
		// list.
		if (this.mViewDataList.size() == 0) {
			Log.e(TAG, "Empty more list");
			finish();
			return;
		}
        
		this.mListView = (ListView)this.findViewById(R.id.list);
        this.mListAdapter = new MoreInfoListAdapter(this);
        this.mListView.setAdapter(this.mListAdapter);
        
        this.mListView.setOnItemClickListener(new ListItemClickListener());
        
		this.getCustomizedActionBar().setHomeIcon(
				this.getResources().getDrawable(R.drawable.gd_action_bar_back));
        
		this.setTitle(this.mTourDataSection.mDisplayValue);
	}
	
	@Override
	public void onClickHomeItem() {
		this.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Back is handed to the parent activity hosting this one instead of being handled here.
		this.getParent().onBackPressed();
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
		// The fade-in is set on every resume, so the content fades in each time the activity
		// returns to the foreground, not only on first start.
		View contentView = getContentView();
		contentView.setAnimation(
				AnimationUtils.loadAnimation(this, R.anim.fade_in));
    	
        super.onResume();
    	// Rebinding the rows re-reads each icon from its file.
    	this.mListAdapter.notifyDataSetChanged();
    }
 
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        CyvelorApplication.removeActivity(this);
    }
    
    /**
     * Structure of data in view.
     */
    class ViewData {
    	
    	public int mId; // Node id of corresponding section item group
    	
    	public String mTitle;
    	public String mSubTitle;
    	public String mIconFullPath;
    }
    
    /**
     * Adapter over the enclosing activity's mViewDataList; each row inflates tour_list_item with a
     * title, subtitle, icon and coloured bar.
     */
    class MoreInfoListAdapter extends BaseAdapter {
    	
    	private final static String TAG = "MoreInfoListAdapter";

    	private LayoutInflater mInflater;
    	private int mLayoutToInflate;
    	
    	public MoreInfoListAdapter(Context context) {
    		// Cache the LayoutInflate to avoid asking for a new one each time.
    		this.mInflater = LayoutInflater.from(context);
    		
    		// A layout to inflate
    		this.mLayoutToInflate = R.layout.tour_list_item;
    	}
    	
		/**
		 * A recycled convertView keeps its child views in a ViewHolder stored as its tag, so
		 * findViewById runs only when a row is first inflated.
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
			// The icon is decoded from its file on each bind; a null result clears the image so a
			// recycled row does not keep the previous row's icon.
			Bitmap bitmap =
				TourUtils.decodeBitmapFile(
					viewData.mIconFullPath,
					120);
			if (bitmap != null) {
				holder.mImage.setImageBitmap(bitmap);
			} else {
				holder.mImage.setImageDrawable(null);
			}
			
			// Bar colour cycles green, yellow, blue by position; for example position 4 gives 4 %
			// 3 = 1, so yellow.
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
			// The position doubles as the id, since rows carry no stable id of their own.
			return pos;
		}
    }
    
    /**
     * Opens TourHtmlActivity for the tapped row, passing its node id under the same
     * TOUR_GUIDE_NODE_ID key that onCreate reads.
     */
    class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(
				AdapterView<?> parent, View view, int pos, long id) {
			
			ViewData viewData = mViewDataList.get(pos);
			
			Intent intent = new Intent(
					TourMoreInfoListActivity.this,
					TourHtmlActivity.class);
			intent.putExtra(
					"TOUR_GUIDE_NODE_ID",
					viewData.mId);
			TourMoreInfoListActivity.this.startActivity(intent);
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
