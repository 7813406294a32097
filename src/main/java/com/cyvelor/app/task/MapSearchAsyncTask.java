/*
 * Runs map searches off the UI thread in one of three modes chosen by the constructor: a local
 * keyword search, the next page of the previous local search, or a route between two places.
 * onPreExecute shows a blocking progress dialog, doInBackground calls the HTTP API and hands
 * results to the activity through sendSearchResultMsg, tagged with the mode constant, and
 * onPostExecute shows any error and dismisses the progress dialog. doInBackground returns null on
 * success and a message otherwise; thrown failures are also kept in mException.
 */
package com.cyvelor.app.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.app.TourMapPOIActivity;
import com.cyvelor.exception.CyvelorException;
import com.cyvelor.exception.CyvelorNetworkException;
import com.cyvelor.io.type.Kml;
import com.cyvelor.io.type.LocationInfo;
import com.cyvelor.io.type.LocationInfoList;
import com.cyvelor.utils.AlertDialogUtils;

import java.io.IOException;
import java.util.List;

public class MapSearchAsyncTask extends AsyncTask<Void, Void, String>{
	private static final String TAG = "SearchAsyncTask";
	
	private TourMapPOIActivity mActivity;
	private CyvelorException mException = null;
	private ProgressDialog mProgressDialog;
	private String mKeyWord;
	private GeoPoint mGeoPoint;
	/**
	 * Either point may be null, in which case the matching address is geocoded by a local search
	 * first.
	 */
	private GeoPoint mStartPoint, mEndPoint;
	private String mStartAddr;
	private String mEndAddr;
	private String mSspn;
	private int mTaskType;
	private int mMethod;
	
	/**
	 * These also serve as the message kinds passed to sendSearchResultMsg.
	 */
	private static final int TASK_SEARCH_LOCAL = 1;
	private static final int TASK_SEARCH_LOCAL_NEXT = 2;
	private static final int TASK_SEARCH_ROUTE = 3;
	
	public MapSearchAsyncTask(TourMapPOIActivity activity, String keyword, GeoPoint pt, String sspn) {
		mActivity = activity;
		mKeyWord = keyword;
		mGeoPoint = pt;
		mSspn = sspn;
		mTaskType = TASK_SEARCH_LOCAL;
	}

	public MapSearchAsyncTask(TourMapPOIActivity activity) {
		mActivity = activity;
		mTaskType = TASK_SEARCH_LOCAL_NEXT;
	}
	
	public MapSearchAsyncTask(TourMapPOIActivity activity, GeoPoint pt, String startAddr, 
			String endAddr, GeoPoint startPoint, GeoPoint endPoint, int method) {
		mActivity = activity;
		mStartAddr = startAddr;
		mEndAddr = endAddr;
		mStartPoint = startPoint;
		mEndPoint = endPoint;
		mTaskType = TASK_SEARCH_ROUTE;
		mMethod = method;
		mGeoPoint = pt;
		// Fixed search span used when geocoding the start address near pt.
		mSspn = "2.0,2.0";
	}

	@Override
	protected void onPreExecute() {
		// Indeterminate and not cancelable, so it stays until onPostExecute dismisses it.
		mProgressDialog = ProgressDialog.show(mActivity, "",
				mActivity.getString(R.string.msg_progress_bar_wait), true, false);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String errorString = null;
		try {
			if (mTaskType == TASK_SEARCH_LOCAL) {
				List<LocationInfo> resultList = searchLocal(mKeyWord, mGeoPoint, mSspn);
				mActivity.sendSearchResultMsg(TASK_SEARCH_LOCAL, resultList);
			} else if (mTaskType == TASK_SEARCH_LOCAL_NEXT) {
				List<LocationInfo> resultList = searchLocalNextPage();
				mActivity.sendSearchResultMsg(TASK_SEARCH_LOCAL_NEXT, resultList);
			} else if (mTaskType == TASK_SEARCH_ROUTE) {
				// Resolve the start address: no match returns an error, several matches are sent
				// to the activity as a local result list with a prompt to choose, and exactly one
				// supplies the start point.
				if (mStartPoint == null) {
					List<LocationInfo> startSearchResult = searchLocal(mStartAddr, mGeoPoint, mSspn);
					if (startSearchResult == null || startSearchResult.size() == 0) {
						errorString = String.format(
								mActivity.getString(R.string.msg_search_result_empty),
								mStartAddr);
						return errorString;
					} else {
						if (startSearchResult.size() > 1) {
							mActivity.sendSearchResultMsg(TASK_SEARCH_LOCAL, startSearchResult);
							errorString = String.format(
									mActivity.getString(R.string.msg_chooose_start_address),
									mStartAddr);
							return errorString;
						}
						mStartPoint = startSearchResult.get(0).mPoint;
					}
				}
				
				if (mEndPoint == null) {
					// The end address is searched without a center point or span, unlike the start
					// address.
					List<LocationInfo> endSearchResult = searchLocal(mEndAddr, null, null);
					if (endSearchResult == null || endSearchResult.size() == 0) {
						errorString = String.format(
								mActivity.getString(R.string.msg_search_result_empty),
								mEndAddr);
						return errorString;
					} else {
						if (endSearchResult.size() > 1) {
							mActivity.sendSearchResultMsg(TASK_SEARCH_LOCAL, endSearchResult);
							errorString = String.format(
									mActivity.getString(R.string.msg_chooose_start_address),
									mEndAddr);
							return errorString;
						}
						mEndPoint = endSearchResult.get(0).mPoint;
					}
				}
				
				if (mStartPoint != null && mEndPoint != null) {
					Kml kml = searchRoute(mStartPoint, mEndPoint, mMethod);
					mActivity.sendSearchResultMsg(TASK_SEARCH_ROUTE, kml);
				}
			}
		} catch (CyvelorException e) {
			mException = e;
			errorString = e.getMessage();
		} catch (IOException e) {
			// Network errors are wrapped so onPostExecute can report them through the same
			// exception path.
			mException = new CyvelorNetworkException(e.getMessage());
			errorString = e.getMessage();
		}
		return errorString;
	}

	@Override
	protected void onPostExecute(String str) {
		// An exception's message, or else the returned error string, is shown in an error dialog.
		if (mException != null) {
			// An exception takes precedence over the returned string; its extra, when present, is
			// appended in parentheses, so message "Timeout" with extra "x" gives "Timeout(x)".
			String msg = mException.getMessage();
			if (mException.getExtra() != null) {
				msg += "(" + mException.getExtra() + ")";
			}
			AlertDialogUtils.showErrorDialog(mActivity, "", msg);
		} else if (str != null) {
			AlertDialogUtils.showErrorDialog(mActivity, "", str);
		}
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	private List<LocationInfo> searchLocal(String keyword, GeoPoint pt, String sspn) 
	throws CyvelorException, IOException {
		LocationInfoList resultList = CyvelorApplication.getCyvelorHttpApi().searchLocal(keyword, pt, sspn);
		// An empty or null result is only logged; callers check it themselves.
		if (resultList == null || resultList.isEmpty()) {
			Log.e(TAG, "local search result is null");
		}
		return resultList;
	}
	
	private List<LocationInfo> searchLocalNextPage() 
	throws CyvelorException 
	{
		LocationInfoList resultList = CyvelorApplication.getCyvelorHttpApi().searchNextPage();
		if (resultList == null || resultList.isEmpty()) {
			Log.e(TAG, "local search result is null");
		}
		return resultList;
	}

	private Kml searchRoute(GeoPoint sp, GeoPoint dp, int method) 
	throws CyvelorException 
	{
		Kml kml = CyvelorApplication.getCyvelorHttpApi().searchRoute(sp, dp, method);
		// A null route is turned into an exception naming both addresses, which doInBackground
		// reports as the error.
		if (kml == null) {
			String msg = String.format(
					mActivity.getString(R.string.msg_search_route_empty), mStartAddr, mEndAddr);
			throw new CyvelorException(msg);
		}
		if (kml.mRoute != null) {
			// Copies the requested travel method onto the returned route.
			kml.mRoute.mMethod = method;
		}
		return kml;
	}
}
