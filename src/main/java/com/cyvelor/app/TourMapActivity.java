/*
 * Shows one tour map node full screen in a zoomable MapZoomView with zoom, camera and item-menu
 * buttons. onCreate looks up the node from the TOUR_GUIDE_NODE_ID extra and finishes at once if it
 * is missing or reports an error; otherwise it initialises the node on first use and hands it,
 * together with mHandler, to the map view. The zoom buttons are enabled or disabled to match the
 * view's zoom level, both after button presses and whenever the view sends a message to mHandler.
 * The menu button toggles a popup of the map's first item list, each entry opening
 * TourHtmlActivity, and the options menu edits which POI types are shown.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.cyvelor.R;
import com.cyvelor.app.dialog.PopupMenuDialog;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataMap;
import com.cyvelor.utils.NotificationUtils;
import com.cyvelor.view.MapZoomView;

public class TourMapActivity extends Activity {
	private static final String TAG = "TourMapActivity";
	private ImageButton mBtnZoomUp;
	private ImageButton mBtnZoomDown;
	private ImageButton mBtnPhoto;
	private ImageButton mBtnMenu;
	PopupMenuDialog mPopupMenuDialog;
	private MapZoomView mTourMapView;
    private TourDataMap mTourDataMap;
    private SharedPreferences mSharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		int nodeId = this.getIntent().getExtras().getInt("TOUR_GUIDE_NODE_ID");
		
		// The node comes from the shared TourDataManager and is cast to TourDataMap, so the id
		// must name a map node.
		mTourDataMap = (TourDataMap) TourDataManager.getInstance().getTourDataNode(nodeId);
		if (mTourDataMap == null || mTourDataMap.hasError()) {
			// error stays null when no node exists for the id.
			String error = mTourDataMap == null ? null : mTourDataMap.getError();
			NotificationUtils.toastShortMsg(this, error);
			Log.e(TAG, "Should not be here. Map data has error: " + error + " " + nodeId);
			this.finish();
			// Returning here skips all view setup, so none of the button fields are assigned on
			// this path.
			return;
		}
		
		// The node belongs to the shared manager, so once initialised it stays initialised for
		// later openings of this map.
		if (!mTourDataMap.isInitialized()) {
			mTourDataMap.init();
		}

		GlobalParam.initParam(this);
		
	    // Window features must be requested before setContentView below, or Android throws.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setContentView(R.layout.tour_map_activity);

		mTourMapView = (MapZoomView) findViewById(R.id.tour_map_view);
		mTourMapView.setTourMapNode(mTourDataMap);
		// The view signals zoom changes through this handler, which resyncs the buttons.
		mTourMapView.setHandler(mHandler);

		View.OnClickListener listener = new ButtonOnClickListener();
		mBtnZoomUp = (ImageButton) findViewById(R.id.image_button_zoom_up);
		mBtnZoomUp.setOnClickListener(listener);
		mBtnZoomDown = (ImageButton) findViewById(R.id.image_button_zoom_down);
		mBtnZoomDown.setOnClickListener(listener);
		mBtnPhoto = (ImageButton) findViewById(R.id.image_button_photo);
		mBtnPhoto.setOnClickListener(listener);
		mBtnMenu = (ImageButton) findViewById(R.id.image_button_menu);
		mBtnMenu.setOnClickListener(listener);

		// Initial button state: level 0 disables zoom out; otherwise, reaching the maximum (say
		// level 3 of max 3) disables zoom in.
		int zoomLevel = mTourMapView.getZoomLevel();
		if (zoomLevel == 0) {
			mBtnZoomDown.setEnabled(false);
		} else {
			int maxZoomLevel = mTourMapView.getMaxZoomLevel();
			if (zoomLevel == maxZoomLevel) {
				mBtnZoomUp.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The maximum is read once and compared with the level after the zoom call.
			int maxZoomLevel = mTourMapView.getMaxZoomLevel();
			if (v == mBtnZoomUp) {
				mTourMapView.zoomUp();
				int zoomLevel = mTourMapView.getZoomLevel();
				if (zoomLevel == maxZoomLevel) {
					mBtnZoomUp.setEnabled(false);
				}
				// After zooming in there is always a lower level to return to, so zoom out is
				// re-enabled unconditionally; zoom in is likewise re-enabled after zooming out.
				mBtnZoomDown.setEnabled(true);
			} else if (v == mBtnZoomDown) {
				mTourMapView.zoomDown();
				int zoomLevel = mTourMapView.getZoomLevel();
				if (zoomLevel == 0) {
					mBtnZoomDown.setEnabled(false);
				}
				mBtnZoomUp.setEnabled(true);
			} else if (v == mBtnPhoto) {
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				startActivity(intent);
			} else if (v == mBtnMenu) {
				// Without an item list the menu button does nothing.
				if (mTourDataMap.hasItemList()) {
					boolean needRefresh = false;
					// A missing or hidden popup is rebuilt and shown; a showing one is closed, so
					// the button toggles.
					if (mPopupMenuDialog == null) {
						needRefresh = true;
					} else if (!mPopupMenuDialog.isShowing()) {
						needRefresh = true;
					}
					
					if (needRefresh) {
						// A fresh dialog each time keeps its entries in step with the node's
						// current item list.
						mPopupMenuDialog = new PopupMenuDialog(TourMapActivity.this);
						// Only the first item list of the map feeds the popup.
						TourDataItemList itemList = mTourDataMap.mItemListList.get(0);
						for (TourDataCombinedItem item : itemList.mCombinedItemList) {
							// Copied into a per-iteration final local so each entry's listener
							// opens its own item.
							final int nodeId = item.mId;
							mPopupMenuDialog.addItemListener(item.mPopupMenuType, item.mDisplayValue, 
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(TourMapActivity.this, TourHtmlActivity.class);
											intent.putExtra("TOUR_GUIDE_NODE_ID", nodeId);
											startActivity(intent);
										}
									}
							);
						}
						mPopupMenuDialog.show();
					} else {
						mPopupMenuDialog.cancel();
						// Dropping the reference makes the next press build a new popup.
						mPopupMenuDialog = null;
					}
				}
			}
		}
	}
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The message content is ignored; every message just recomputes both buttons from the
			// view's current level.
			int maxZoomLevel = mTourMapView.getMaxZoomLevel();
			int zoomLevel = mTourMapView.getZoomLevel();
			// The maximum is tested before zero, so a map whose maximum is 0 ends with zoom in off
			// and zoom out on.
			if (zoomLevel == maxZoomLevel) {
				mBtnZoomUp.setEnabled(false);
				mBtnZoomDown.setEnabled(true);
			} else if (zoomLevel == 0) { 
				mBtnZoomUp.setEnabled(true);
				mBtnZoomDown.setEnabled(false);
			} else {
				mBtnZoomUp.setEnabled(true);
				mBtnZoomDown.setEnabled(true);
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.tour_map_activity, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_poi_layer:
			showPOILayerDialog();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	private Dialog showPOILayerDialog() {
		final String[] poiCheckList = getResources().getStringArray(R.array.poi_type_list);
		boolean[] poiCheckStatus = new boolean[poiCheckList.length];
		for (int i = 0; i < poiCheckList.length; ++i) {
			// Each POI type's checkbox is stored under its display string as key; it defaults to
			// true, so all types show until unchecked.
			poiCheckStatus[i] = mSharedPreferences.getBoolean(poiCheckList[i], true); 
		}

		// One editor collects every toggle, so changes stay buffered until OK.
		final SharedPreferences.Editor edit = mSharedPreferences.edit();
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.poi_layer));
		builder.setMultiChoiceItems(poiCheckList, poiCheckStatus, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
					edit.putBoolean(poiCheckList[which], isChecked);
			}
			});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only OK commits; closing the dialog any other way leaves the editor uncommitted
				// and the stored choices unchanged.
				edit.commit();
				mTourMapView.refreshPOI();
			}
		});
		
        dialog = builder.create();
        // The dialog drops its title bar and goes full screen to match the activity; the feature
        // is requested before show, as Android requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
		return dialog;
	}
}
