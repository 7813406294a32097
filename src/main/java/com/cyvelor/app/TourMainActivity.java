/*
 * Shows the tour guides as an icon grid, optionally narrowed to one chosen city, and opens a guide
 * when its cell is tapped. A refresh reads the stored city and reloads tour data on a worker
 * thread, then posts MSG_REFRESH_FINISHED to mTourMainHandler. On the UI thread, the handler
 * relabels the city button and rebuilds two parallel lists: mCurrentShowList for what the adapter
 * draws and mCurrentGuideList for what a click opens. The chosen city is kept in default shared
 * preferences under "checked_city", which the choose-city dialog writes before starting another
 * refresh. Refreshes run on every resume and from the action bar refresh item.
 */
package com.cyvelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.TourDataGuide;
import com.cyvelor.utils.AlertDialogUtils;
import com.cyvelor.utils.ApplicationUpgrade;
import com.cyvelor.utils.Lists;
import com.cyvelor.widget.greendroid.ActionBarItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TourMainActivity extends GDActivity {
	private static final String TAG = "TourMainActivity";
	/**
	 * Passed to TourUtils.decodeBitmapFile with each icon path when a grid cell needs its bitmap.
	 */
	private static final int ICON_SIZE = 80;
	/**
	 * Rebuilds the grid from the current mCityChoosed only, without rereading preferences or
	 * relabelling the city button as MSG_REFRESH_FINISHED does.
	 */
	public static final int MSG_REFRESH = 1;
	public static final int MSG_REFRESH_FINISHED = 2;

    private SharedPreferences mSharedPreferences;
	private Button mBtnChooseCity;

	/**
	 * Filled in the same order as mCurrentGuideList, so index pos in one matches index pos in the
	 * other; the click listener relies on this.
	 */
	private List<ViewData> mCurrentShowList;
	private List<TourDataGuide> mCurrentGuideList;
	private TourGuideAdapter mTourGuideAdapter;
	private TextView mMsgPleaseDownload;
	/**
	 * Display name of the selected city, or the localized "all" string when no city filter is set.
	 */
	private String mCityChoosed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setActionBarContentView(R.layout.tour_main_activity);

		mCurrentShowList = Lists.newArrayList();
		mCurrentGuideList = Lists.newArrayList();
		mMsgPleaseDownload = (TextView) findViewById(R.id.msg_please_download);
		mBtnChooseCity = (Button) findViewById(R.id.btn_choose_city);
		View.OnClickListener listener = new ButtonOnClickListener();
		mBtnChooseCity.setOnClickListener(listener);

		GridView tourSiteGridView = (GridView) findViewById(R.id.tour_site_grid);
		mTourGuideAdapter = new TourGuideAdapter(getApplication());
		tourSiteGridView.setAdapter(mTourGuideAdapter);
		tourSiteGridView
				.setOnItemClickListener(new TourGuideItemOnClickListener());

		getCustomizedActionBar().setHomeIcon(
				getResources().getDrawable(R.drawable.gd_action_bar_home));
		addActionBarItem(ActionBarItem.Type.Refresh);
		
		setTitle(R.string.tutudaoyou);
		
    	ApplicationUpgrade upgrade = new ApplicationUpgrade(this);
    	upgrade.checkUpdate();
		// the audio guide's notification leads back to its player while the home screen lives
		TourActivityManager.getInstance().registerNofication(this);
	}
	
	@Override 
	public void onBackPressed() {
		// Back asks for exit confirmation instead of simply finishing this screen.
		AlertDialogUtils.confirmExit(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume lets a city or data change made on another screen show up on
		// return.
		refreshTourSiteList();
	}

	@Override
	public void onClickHomeItem() {
		// Goes to the device home screen rather than finishing, so this activity stays in the back
		// stack.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		if (item.getActionBarItemType() == ActionBarItem.Type.Refresh) {
			refreshTourSiteList();
		}
		return false;
	}
	
	private void refreshTourSiteList() {
		// The loading indicator stays on until the handler processes MSG_REFRESH_FINISHED.
		setLoading(true);
        new Thread() {
            public void run() {
            	String all = getString(R.string.all);
    			mCityChoosed = mSharedPreferences.getString("checked_city", all);

                TourDataManager tourDataManager = TourDataManager.getInstance();
                // The reload blocks, so it runs off the UI thread; results reach the grid only
                // through the message sent next.
                tourDataManager.refreshAllTourSite(null);
                // mTourMainHandler is created with the activity on the main thread, so
                // handleMessage runs there and may touch views.
                mTourMainHandler.sendEmptyMessage(MSG_REFRESH_FINISHED);
            }
        }.start();
	}

	class ViewHolder {
		ImageView mIcon;
		TextView mTitle;
		TextView mLabelTitle;
	}

	class ViewData {
		String mIconUrl;
		String mDisplayName;

		ViewData(String displayName, String iconUrl) {
			mDisplayName = displayName;
			mIconUrl = iconUrl;
		}
	}

	class TourGuideAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Decoded icons keyed by file path; nothing here removes entries, so scrolling back to a
		 * cell reuses the bitmap instead of decoding again.
		 */
		private Map<String, Bitmap> mIconUrlBitmapMap;

		public TourGuideAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mIconUrlBitmapMap = new HashMap<String, Bitmap>();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled cell already carries its ViewHolder as tag, so the view lookups run only
			// once per inflated cell.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.grid_icon_title_label,
						null);
				holder = new ViewHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.mLabelTitle = (TextView) convertView
						.findViewById(R.id.label_title);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mIcon.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.mIcon.setAdjustViewBounds(false);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ViewData nameIcon = mCurrentShowList.get(pos);
			if (nameIcon.mIconUrl != null) {
				Bitmap bitmap = mIconUrlBitmapMap.get(nameIcon.mIconUrl);
				if (bitmap == null) {
					bitmap = TourUtils.decodeBitmapFile(nameIcon.mIconUrl,
							ICON_SIZE);
				}

				if (bitmap != null) {
					holder.mIcon.setImageBitmap(bitmap);
					// Only successful decodes are cached, so a failed path is retried the next
					// time its cell is drawn.
					mIconUrlBitmapMap.put(nameIcon.mIconUrl, bitmap);
				} else {
					// Clearing the image keeps a recycled cell from showing the icon of the guide
					// it displayed before.
					holder.mIcon.setImageDrawable(null);
					Log.e(TAG, "Failed to load bitmap.");
				}
			} else {
				holder.mIcon.setImageDrawable(null);
				Log.e(TAG, "There is no icon url configured");
			}

			holder.mLabelTitle.setText(nameIcon.mDisplayName);
			holder.mTitle.setText(nameIcon.mDisplayName);
			return convertView;
		}

		@Override
		public final int getCount() {
			return mCurrentShowList.size();
		}

		@Override
		public final Object getItem(int position) {
			return mCurrentShowList.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Positions serve as ids because the list is rebuilt wholesale on each refresh.
			return position;
		}
	}

	private final class HttpServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "HttpService binded");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "HttpService unbinded");
		}
	}

	class TourGuideItemOnClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// Record the home button bounds once, the first time they are known
			if (GlobalParam.SCREEN_HOME_BTN_RIGHT == 0) {
				View homeBtn = findViewById(R.id.gd_action_bar_home_item);
				if (homeBtn != null) {
					GlobalParam.SCREEN_HOME_BTN_LEFT = homeBtn.getLeft();
					GlobalParam.SCREEN_HOME_BTN_RIGHT = homeBtn.getRight();
					GlobalParam.SCREEN_HOME_BTN_TOP = homeBtn.getTop();
					GlobalParam.SCREEN_HOME_BTN_BOTTOM = homeBtn.getBottom();
				}
			}
			TourActivityManager manager = TourActivityManager.getInstance();
			// pos comes from the adapter over mCurrentShowList, and the handler fills both lists
			// together in the same order.
			manager.startActivity(TourMainActivity.this,
					mCurrentGuideList.get(pos));
		}
	}

	class ButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == mBtnChooseCity) {
					showChooseCityDialog();
			}
		}
	}

	Handler mTourMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH_FINISHED) {
				setLoading(false);
            	String all = getString(R.string.all);
				// Reread here because the worker thread also wrote mCityChoosed; the button shows
				// either the prompt or the city's name.
				mCityChoosed = mSharedPreferences.getString("checked_city", all);
				if (all.equals(mCityChoosed)) {
					mBtnChooseCity.setText(R.string.choose_city);
				} else {
					mBtnChooseCity.setText(mCityChoosed);
				}
			}
			if (msg.what == MSG_REFRESH || msg.what == MSG_REFRESH_FINISHED) {
				TourDataManager tourDataManager = TourDataManager.getInstance();
				// When no guide has this display name (for example the "all" entry), tour is null
				// and citySelectedId keeps -100, which disables filtering below.
				TourDataGuide tour = tourDataManager.getTourGuideByDisplayName(mCityChoosed);
				int citySelectedId = -100;
				if (tour != null) {
					citySelectedId = tour.mGuideId;
				}
				
				List<TourDataGuide> allTourGuide = tourDataManager.getTourGuideList();

				mCurrentShowList.clear();
				mCurrentGuideList.clear();
				if (allTourGuide != null && allTourGuide.size() > 0) {
					for (TourDataGuide guide : allTourGuide) {
						// With citySelectedId 7, guide 7 and every guide whose parent is 7 are
						// kept; with -100 every guide is kept.
						if (citySelectedId == -100 || guide.mGuideId == citySelectedId || guide.mParentGuideId == citySelectedId) {
							mCurrentGuideList.add(guide);
							mCurrentShowList.add(new ViewData(guide.mDisplayValue,
									guide.mIconFullPath));
						}
					}
				}
				// Notified only after both lists are complete, so getView never sees a half-built
				// list.
				mTourGuideAdapter.notifyDataSetChanged();
				// The hint is shown whenever no guide passed the filter, including when the
				// manager returned a null or empty list.
				if (mCurrentShowList == null || mCurrentShowList.size() == 0) {
					mMsgPleaseDownload.setVisibility(View.VISIBLE);
				} else {
					mMsgPleaseDownload.setVisibility(View.GONE);
				}
			}
		}
	};

	private Dialog showChooseCityDialog() {
		
		List<String> cityList = TourDataManager.getInstance().getTourMainDisplayNameList();
		// Putting "all" at index 0 makes it the fallback selection below.
		cityList.add(0, getString(R.string.all));
		
		final String cityListChecked = mSharedPreferences.getString("checked_city", getString(R.string.all));
		int indexOfCheckedCity = cityList.indexOf(cityListChecked);
		// A stored city no longer in the list falls back to "all" at index 0.
		if (indexOfCheckedCity == -1) {
			indexOfCheckedCity = 0;
		}
		
		final String cityListArray[] = new String[cityList.size()];
		cityList.toArray(cityListArray);

		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_city));
		// The dialog keeps its own choice, so a refresh that rereads the stored city meanwhile
		// does not undo it.
		final String[] cityChoosed = {cityListArray[indexOfCheckedCity]};
		builder.setSingleChoiceItems(cityListArray, indexOfCheckedCity, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only updates the dialog's choice. Nothing is persisted until OK is pressed.
				cityChoosed[0] = cityListArray[which];
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = mSharedPreferences.edit();
		        edit.putString("checked_city", cityChoosed[0]);
		        edit.commit();
				// Called after commit has written the choice, so the worker thread reads the new
				// city.
				refreshTourSiteList();
			}
		});
		
        dialog = builder.create();
		dialog.show();
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tour_main_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_feedback:
			Intent intent = new Intent(this, FeedbackActivity.class);
			this.startActivity(intent);
			break;
		case R.id.menu_about_us:
			Intent intent2 = new Intent(this, AboutUsActivity.class);
			this.startActivity(intent2);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	public void onClickSearchItem() {
		String keyWord = getSearchText();
		"".equals(keyWord);
	}
}
