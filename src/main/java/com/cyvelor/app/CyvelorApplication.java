/*
 * Sets up process-wide state for the app: the constructor stores the instance in a static so
 * getContext works from classes without a Context, and onCreate builds GlobalParam.BASE_URL from
 * the saved server address before creating the shared HTTP API. One BestLocationListener is shared
 * by all callers, registered and unregistered with the system LocationManager and tracked by
 * observer count. A static activity list lets exitApplication finish the registered screens before
 * ending the process.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.cyvelor.R;
import com.cyvelor.io.http.CyvelorHttpApi;
import com.cyvelor.location.BestLocationListener;
import com.cyvelor.utils.Lists;

import java.util.List;
import java.util.Observer;

public class CyvelorApplication extends Application {
	private static String TAG = CyvelorApplication.class.getSimpleName();
	
	/**
	 * Set in the constructor, which runs before onCreate, so getContext returns null only before
	 * the Application object exists.
	 */
	private static CyvelorApplication mInstance = null;
	private static CyvelorHttpApi mHttpApi = null;
	private static List<Activity> mActivityList = Lists.newArrayList();
	private BestLocationListener mBestLocationListener = new BestLocationListener();
	
	public CyvelorApplication(){		
		super();
		mInstance = this;		
	}
	
	public static Context getContext(){
		return mInstance;
	}
	
	public static CyvelorHttpApi getCyvelorHttpApi() {
		return mHttpApi;
	}
	
	public void onCreate() {
		super.onCreate();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A null default makes a missing key take the same path as a blank one.
		String defaultServerAddr = prefs.getString(getString(R.string.settings_key_server_address), null);
		
		if (defaultServerAddr != null && defaultServerAddr.trim().length() > 0) {
			// set URL
			GlobalParam.BASE_URL = "http://" + defaultServerAddr + ":8080/";			
		} else {
			GlobalParam.BASE_URL = GlobalParam.DEFAULT_URL;
		}
		
		// getCyvelorHttpApi returns null until this line has run.
		mHttpApi = new CyvelorHttpApi(GlobalParam.BASE_URL, 
			"v1");

	}

	public void onTerminate() {
		super.onTerminate();
	}	

	// location control
	public BestLocationListener requestLocationUpdates(boolean gps) {
		mBestLocationListener.register((LocationManager) getSystemService(LOCATION_SERVICE), gps);
		return mBestLocationListener;
	}

	/**
	 * Always registers with gps set to true, unlike the other overload.
	 */
	public BestLocationListener requestLocationUpdates(Observer observer) {
		mBestLocationListener.addObserver(observer);
		mBestLocationListener.register((LocationManager) getSystemService(LOCATION_SERVICE), true);
		return mBestLocationListener;
	}

	public void removeLocationUpdates() {
		mBestLocationListener.unregister((LocationManager) getSystemService(LOCATION_SERVICE));
	}

	public void removeLocationUpdates(Observer observer) {
		mBestLocationListener.deleteObserver(observer);
		// The listener is unregistered only once its last observer is removed, so other observers
		// keep getting updates.
		if (mBestLocationListener.countObservers() == 0) {
			removeLocationUpdates();
		}
	}

	public Location getLastKnownLocation() {
		return mBestLocationListener.getLastKnownLocation();
	}

	public void clearLastKnownLocation() {
		mBestLocationListener.clearLastKnownLocation();
	}
	
	public static void addActivity(Activity activity) {
		mActivityList.add(activity);
	}

	public static void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	/**
	 * Only activities passed to addActivity are finished before System.exit ends the process.
	 */
	public static void exitApplication() {
		for (Activity activity : mActivityList) {
			activity.finish();
		}
		System.exit(0);
	}
}
