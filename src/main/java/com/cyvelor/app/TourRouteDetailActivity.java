/*
 * Shows the detail of a single route. onCreate reads a node id from the intent extras, finds the
 * combined item and closes if it is missing or has no items. Otherwise it copies the node's text
 * items into parallel title and description lists, which RouteDetailListAdapter shows one per row.
 * The node's subtitle is shown as a footer, and the voucher button opens a GetVoucherDialog. Both
 * back and home close the screen.
 */
package com.cyvelor.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.app.dialog.GetVoucherDialog;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataItem;
import com.cyvelor.utils.Lists;

import java.util.List;

public class TourRouteDetailActivity extends GDActivity {
	private static final String TAG = "TourRouteDetailActivity";
	/**
	 * Built once in onCreate. The adapter reads from it, so the adapter works only after it is
	 * filled.
	 */
	private ViewData mRouteDetail;
	private ListView mListView;
	private TextView mTextFooter;
	private Button mBtnVoucher;
	private RouteDetailListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarContentView(R.layout.tour_route_detail_activity);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Log.e(TAG, "No guide node id passed in");
			finish();
		}else{
			// Uses the same extra key that the route list sends when it opens this screen.
			int nodeId = bundle.getInt("TOUR_GUIDE_NODE_ID");
			TourDataCombinedItem detailNode = (TourDataCombinedItem)TourDataManager.getInstance().getTourDataNode(nodeId);
			// A node with no items closes the screen, just as a missing node does.
			if(detailNode == null || detailNode.hasItem() == false){
				Log.e(TAG, "Can not find route detail node.");
				finish();
			}else{
				mRouteDetail = new ViewData();
				mRouteDetail.mNodeId = detailNode.mId;
				mRouteDetail.mTitle = detailNode.mDisplayValue;
				mRouteDetail.mSubTitle = detailNode.mSubDisplayValue;
				mRouteDetail.mLineTitleList = Lists.newArrayList();
				mRouteDetail.mLineDescriptionList = Lists.newArrayList();
				
				for (TourDataItem detail : detailNode.mItemList) {
					// Non-text items are skipped. Both lists grow together, so their indexes line
					// up.
					if(detail.mItemType == BaseTourData.IT_TEXT){
						mRouteDetail.mLineTitleList.add(detail.mDisplayValue);
						mRouteDetail.mLineDescriptionList.add(detail.getPlainText());
					}
				}
				mListView = (ListView) findViewById(R.id.list);
				mListAdapter = new RouteDetailListAdapter(this);
				// The adapter is attached after the lists are filled; its row count comes from the
				// titles list.
				mListView.setAdapter(mListAdapter);
				
				mTextFooter = (TextView) findViewById(R.id.footer);
				// The subtitle is shown as the footer, below the list.
				mTextFooter.setText(mRouteDetail.mSubTitle);
				mBtnVoucher = (Button) findViewById(R.id.btn_voucher);
				mBtnVoucher.setOnClickListener(new ButtonOnClickListener());

				getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
				setTitle(R.string.route_detail);
			}
		}
	}

	@Override
	public void onClickHomeItem() {
		// Home goes through onBackPressed, which closes the screen.
		onBackPressed();
	}
	
    @Override
    public void onBackPressed() {
    	finish();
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
	}

	class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the voucher button opens the dialog; any other view is ignored.
			if(v == mBtnVoucher){
				GetVoucherDialog dlg = new GetVoucherDialog(TourRouteDetailActivity.this);
				dlg.show();
			}
		}
	}

	/**
	 * Route data like the route list's ViewData, but without a detail node id.
	 */
	class ViewData {
		int mNodeId;
		private String mTitle;
		private String mSubTitle;
		
		private List<String> mLineTitleList;
		private List<String> mLineDescriptionList;
	}

	/**
	 * Caches the two text views of a line row for recycled views.
	 */
	static class ViewHolder {
		TextView mLineTitle;
		TextView mLineDescription;
	}

	class RouteDetailListAdapter extends BaseAdapter {
		private static final String TAG = "RouteDetailListAdapter";
		private LayoutInflater mInflater;
		private int mLayoutToInflate;

		public RouteDetailListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// Uses the same row layout as the line rows in the route list.
			mLayoutToInflate = R.layout.tour_route_list_item_line;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(mLayoutToInflate, null);
				holder = new ViewHolder();
				holder.mLineTitle = (TextView) convertView.findViewById(R.id.line_title);
				holder.mLineDescription = (TextView) convertView.findViewById(R.id.line_description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// One position indexes both lists; they are the same size because they were filled
			// together.
			holder.mLineTitle.setText(mRouteDetail.mLineTitleList.get(position));
			holder.mLineDescription.setText(mRouteDetail.mLineDescriptionList.get(position));
			
			return convertView;
		}

		@Override
		public int getCount() {
			// The number of rows equals the number of text items collected in onCreate.
			return mRouteDetail.mLineTitleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRouteDetail.mLineTitleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
