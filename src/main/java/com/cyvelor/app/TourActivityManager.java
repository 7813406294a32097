package com.cyvelor.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyvelor.R;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataGuide;
import com.cyvelor.tour.type.TourDataMap;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.utils.AlertDialogUtils;
import com.cyvelor.utils.NotificationUtils;
import com.cyvelor.utils.ProgressDialogUtils;

public class TourActivityManager {
	private static final String TAG = "TourActivityManager";
	/**
	 * Read once, when the single instance is made; needs CyvelorApplication's context to be ready
	 * first.
	 */
	private SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(CyvelorApplication.getContext());
	
	private static TourActivityManager mTourActivityManager = null;
	
	private TourActivityManager() {
	}
	
	/**
	 * Lazy singleton with no locking; meant to be called from the UI thread only.
	 */
	public static TourActivityManager getInstance() {
		if (mTourActivityManager == null) {
			mTourActivityManager = new TourActivityManager();
		}
		return mTourActivityManager;
	}
	
	/**
	 * Start an corresponding Activity based on the content of current data guide node
	 * 
	 * @param context
	 * @param dataGuide
	 * @return true if successful
	 */
	public boolean startActivity(Context context, TourDataGuide dataGuide) {
		boolean bRet = true;
		
		// With no section there is nothing to choose an activity from, so the user is told and
		// false returned.
		if (!dataGuide.hasSection()) {
			/*
			 *  For the case there is nothing under the guide node found
			 */
			NotificationUtils.toastLongMsg(context, context.getString(R.string.err_msg_empty_or_wrong_guide));
			return false;
		}
		
		/*
		 * We just use the section type of first section (unless a section type
		 * is saved in the preferences for this guide) to determine whether
		 * to start another activity to show selection list/items
		 * or start an Activity to display the content of Section/data item
		 */
		TourDataSection dataSection = dataGuide.mSectionList.get(0);
		
		// A section type saved under the guide's display value takes precedence over the first
		// section's type.
		int sectionType = mSharedPreferences.getInt(dataGuide.mDisplayValue, dataSection.mSectionType);
		
		/*
		 *  invoke respective Activity based on the section type
		 */
		Intent intent = null;
		// Each section type maps to one screen; all but the map case open it through the delayed
		// TourActivityTask below.
		switch(sectionType) {
		case BaseTourData.ST_INFORMATION:
			intent = new Intent(context, TourInformationTabActivity.class);
			intent.putExtra("TOUR_GUIDE_NODE_ID", dataGuide.mId);
			break;
		case BaseTourData.ST_SIGHT:
			intent = new Intent(context, TourSightListActivity.class);
			intent.putExtra("TOUR_GUIDE_NODE_ID", dataGuide.mId);
			break;
		case BaseTourData.ST_IMPRESSION:
			intent = new Intent(context, TourImpressionActivity.class);
			intent.putExtra("TOUR_GUIDE_NODE_ID", dataGuide.mId);
			break;
		case BaseTourData.ST_ROUTE:
			intent = new Intent(context, TourRouteActivity.class);
			intent.putExtra("TOUR_GUIDE_NODE_ID", dataGuide.mId);
			break;
		case BaseTourData.ST_MAP:
			// The map node is looked up by type, not taken from the first section, so a saved
			// preference can point to a guide with no map section.
			TourDataMap tourMapNode = (TourDataMap)dataGuide.getSection(BaseTourData.ST_MAP);
			if (tourMapNode == null) {
				Log.e(TAG, "Please check whether map's secton type is set correctly");
				return false;
			}

			/*
			 *  display a loading progress to show this ongoing operation
			 */
			ProgressDialog loadingProgressDlg = ProgressDialogUtils.showProgressDialog(context, null, context.getString(R.string.msg_loading), true);
			loadingProgressDlg.setCancelable(false);
			// The cast assumes context is an Activity; any other context throws ClassCastException
			// here.
			TourMapActivityTask task = new TourMapActivityTask((Activity)context, loadingProgressDlg, tourMapNode);
			task.execute();
			break;
		default:
			// Unknown types still return true, since bRet is never set false.
			NotificationUtils.toastLongMsg(context, "Unknown Section");
			break;
		}
		
		/*
		 *  invoke corresponding activity
		 */
		if (intent != null) {
			/*
			 *  display a loading progress to show this ongoing operation
			 */
			ProgressDialog loadingProgressDlg = ProgressDialogUtils.showProgressDialog(context, null, context.getString(R.string.msg_loading), true);
			loadingProgressDlg.setCancelable(false);
			TourActivityTask task = new TourActivityTask((Activity)context, loadingProgressDlg, intent);
			task.execute();
		}
		
		return bRet;
	}
	
	/**
	 * register to receive notification
	 * @param activity
	 */
	public void registerNofication(Activity activity) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIF_AUDIO_CONTROL");
		
		// A new receiver is registered on each call and never unregistered here, so calling twice
		// delivers each broadcast twice. Only senders holding the app's signature permission reach it.
		activity.registerReceiver(new NotificationReceiver(), filter, "com.cyvelor.permission.AUDIO_CONTROL", null);
	}
	
	private class NotificationReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals("NOTIF_AUDIO_CONTROL")) {
	        	Intent i = new Intent(context, MapQuickActionAudioPlayActivity.class);
	        	// getExtras on an intent without extras gives null, so senders must always supply
	        	// both extras.
	        	i.putExtra("TOUR_GUIDE_NODE_ID", intent.getExtras().getInt("TOUR_GUIDE_NODE_ID"));
	        	i.putExtra(MapQuickActionAudioPlayActivity.EXTRA_AUDIO_URL, intent.getExtras().getString(MapQuickActionAudioPlayActivity.EXTRA_AUDIO_URL));
	        	
	        	// SINGLE_TOP reuses the audio activity only when it is already on top of the
	        	// stack.
	        	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //start an existing Activity instead of creating new Activity
	        	context.startActivity(i);
	        }
	    }
	}	
	
	/**
	 *  Shows the loading dialog briefly, then starts the given Activity
	 *
	 */
	private class TourActivityTask extends AsyncTask<Void, Integer, Boolean> {
		private static final String TAG = "TourActivityTask";
		private Context mContext;
		private ProgressDialog mLoadingProgressDlg;
		private String mErrorMessage;
		private Intent mIntent;
		
		TourActivityTask(Context context, ProgressDialog dlg, Intent intent) {
			mContext = context;
			mLoadingProgressDlg = dlg;
			mErrorMessage = null;
			mIntent = intent;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
            try {
                // Sleeps half a second so the loading dialog is seen before the next screen opens.
                Thread.sleep(500);
            } catch (InterruptedException e) {
            	Log.e(TAG, "e.getMessage()");
            }

            // false means no error, so onPostExecute always starts the intent.
            return false;
		}
		
		@Override
		protected void onPostExecute(Boolean error) {
			if (error) {
				mLoadingProgressDlg.dismiss();
				AlertDialogUtils.showErrorDialog((Activity)mContext, "", this.getErrorMessage());
			} else {
				// start corresponding Activity
				if (mIntent != null) {
					// Dismissed after startActivity so the dialog covers the screen until the
					// switch.
					mContext.startActivity(mIntent);
					mLoadingProgressDlg.dismiss();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

        @Override
        protected void onCancelled() {
            super.onCancelled();
			// Dismisses the non-cancelable dialog so it is not left on screen.
			mLoadingProgressDlg.dismiss();
        }

        private String getErrorMessage() {
        	return mErrorMessage;
        }
	}

	/**
	 *  This class is to load map data asynchronously  
	 *
	 */
	private class TourMapActivityTask extends AsyncTask<Void, Integer, Boolean> {
		private static final String TAG = "TourMapActivityTask";
		private Context mContext;
		private ProgressDialog mLoadingProgressDlg;
		private TourDataMap mTourMapNode;
		private String mErrorMessage;
		
		TourMapActivityTask(Activity activity, ProgressDialog dlg, TourDataMap tourDataNode) {
			mContext = activity;
			mLoadingProgressDlg = dlg;
			mTourMapNode = tourDataNode;
			mErrorMessage = null;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// init runs off the UI thread and only once per node; later calls reuse the loaded
			// map.
			if (!mTourMapNode.isInitialized()) {
				mTourMapNode.init();
			}
			
			if (mTourMapNode.hasError()) {
				mErrorMessage = mTourMapNode.getError();
				Log.e(TAG, mErrorMessage);
			}
			
			// true means failure; onPostExecute then shows the error instead of opening the map.
			return mTourMapNode.hasError();
		}
		
		@Override
		protected void onPostExecute(Boolean error) {
			if (error) {
				mLoadingProgressDlg.dismiss();
				AlertDialogUtils.showErrorDialog((Activity)mContext, mContext.getString(R.string.msg_failed_to_load_map), this.getErrorMessage());
			} else {
				// start map activity
				Intent intent = new Intent(mContext, TourMapActivity.class);
				intent.putExtra("TOUR_GUIDE_NODE_ID", mTourMapNode.mId);
				mContext.startActivity(intent);
				mLoadingProgressDlg.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

        @Override
        protected void onCancelled() {
            super.onCancelled();
			mLoadingProgressDlg.dismiss();
        }

        private String getErrorMessage(){
        	return mErrorMessage;
        }
	}

}
