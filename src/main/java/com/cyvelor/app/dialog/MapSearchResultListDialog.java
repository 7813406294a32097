/*
 * Shows location search results in a list dialog and pages in more as the user scrolls. The dialog
 * and its adapter share one ArrayList: the adapter draws rows from it, addLocationList appends
 * pages to it, and the click listener picks the chosen entry from it. When the first page is full,
 * a loading footer and a scroll listener are installed. Reaching that footer while idle asks the
 * activity for the next page, until setAllLoaded removes the footer. Tapping a row hands that
 * location to the activity as the route start and closes the dialog.
 */
package com.cyvelor.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.TourMapPOIActivity;
import com.cyvelor.io.type.LocationInfo;

import java.util.ArrayList;

public class MapSearchResultListDialog extends Dialog{
	private static final String TAG = "MapSearchResultListDialog";
	
	private TourMapPOIActivity mActivity;
	private ListView mListView;
	private LinearLayout mLoadingProgressBar;
	private SearchResultAdapter mListAdapter;
	private ArrayList<LocationInfo> mLocationList;
	/**
	 * Set once no more pages are expected; the scroll listener then stops requesting pages.
	 */
	private boolean mAllLoaded = false;
	
	public MapSearchResultListDialog(TourMapPOIActivity activity, ArrayList<LocationInfo> locationList) {
		super(activity, android.R.style.Theme_Dialog);
		setContentView(R.layout.map_result_list_view);
		setTitle(R.string.location_list);
		mActivity = activity;
		mLocationList = locationList;
		mListView = (ListView) findViewById(R.id.list);
		// Inflated without a parent so it can be attached as a list footer; it is only added when
		// the first page is full.
		mLoadingProgressBar = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.loading_row, null);
		
		((TextView) mLoadingProgressBar.findViewById(R.id.text)).setText(R.string.loading);
		// A full first page means more results may follow, so show the loading footer
		if (mLocationList != null && mLocationList.size() >= 8) {
			// Passing false keeps the footer from being selectable, so clicks only land on result
			// rows.
			mListView.addFooterView(mLoadingProgressBar, null, false);
			mListView.setOnScrollListener(new ListScrollListener());
		}
		
		mListAdapter = new SearchResultAdapter(mActivity);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new ListItemClickListener());
	}
	
	/**
	 * Appends a fetched page and decides whether paging ends: a page under 8 entries or a total
	 * above 30 stops it. For example, starting at 8, three more full pages give 16, 24 and then
	 * 32, which passes 30 and calls setAllLoaded.
	 */
	public void addLocationList(ArrayList<LocationInfo> nextList) {
		mLocationList.addAll(nextList);
		if (nextList.size() < 8 
				|| nextList.isEmpty() 
				|| mLocationList.size() > 30) {
			
			setAllLoaded();
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	public void setAllLoaded() {
		mAllLoaded = true;
		mListView.removeFooterView(mLoadingProgressBar);
		mListAdapter.notifyDataSetChanged();
	}
	
	class ListScrollListener implements AbsListView.OnScrollListener{
		/**
		 * Index of the last visible row, recorded on every scroll so the state change can test
		 * whether the footer is on screen.
		 */
		private int mLastItem;
		
		public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		public void onScrollStateChanged(AbsListView v, int state) {
			if (mAllLoaded) {
				return;
			}
			
			// The footer sits just after the adapter's rows, so with n results it has index n; the
			// next page is requested only when that footer is visible and scrolling has stopped.
			if (mLastItem == mListAdapter.getCount() && state == SCROLL_STATE_IDLE) {
				mActivity.searchLocalNextPage();
			}
		}
	}
	
	class ListItemClickListener implements AdapterView.OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// With no results, any click just closes the dialog.
			if (mLocationList.size() == 0) {
				dismiss();
				return;
			}
			
			// pos matches the list index because no header views are added and the footer is not
			// clickable.
			LocationInfo locInfo = mLocationList.get(pos);
			if (locInfo == null) {
				Log.e(TAG, "null tour file");
				return;
			}
			
			mActivity.setRouteStartLoc(locInfo);
			dismiss();
		}
	}
	
	class SearchResultAdapter extends BaseAdapter {
		private static final String TAG = "SearchResultAdapter";
		private LayoutInflater mInflater;
		private int mLayoutToInflate;
		public SearchResultAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mLayoutToInflate = R.layout.map_result_list_item;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LocationInfo locInfo = (LocationInfo)getItem(position);
			
			ViewHolder holder;
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			if (convertView == null) {
				convertView = mInflater.inflate(mLayoutToInflate, null);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.marker);
				holder.mName = (TextView) convertView.findViewById(R.id.title);
				holder.mDescription = (TextView) convertView.findViewById(R.id.address);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the child views.
				holder = (ViewHolder) convertView.getTag();
			}

			// Every row shows the same red marker; only title and street address vary.
			holder.mIcon.setImageResource(R.drawable.marker_balloon_red);
			holder.mName.setText(locInfo.mTitle);
			holder.mDescription.setText(locInfo.mStreetAddress);
			
			return convertView;
		}
		
		public int getCount() {
			return mLocationList.size();
		}

		public Object getItem(int pos) {
			return mLocationList.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}
	}
	
	static class ViewHolder {
		ImageView  mIcon;
		TextView mName;
		TextView mDescription;
	}
}
