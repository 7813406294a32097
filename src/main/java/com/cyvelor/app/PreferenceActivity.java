/*
 * Settings screen built from an XML preference resource that reacts to preference changes only
 * while it is in the foreground. It keeps auto login and auto offline browsing from both being on.
 * A change to the server address rebuilds GlobalParam.BASE_URL, copies it into the static base URL
 * of the HTTP API, and restarts DownloadManager around the change.
 */
package com.cyvelor.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.MenuItem;

import com.cyvelor.R;
import com.cyvelor.io.http.CyvelorHttpApi;

public class PreferenceActivity extends android.preference.PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static String TAG = PreferenceActivity.class.getSimpleName();
	
	private CheckBoxPreference mAutoLogin = null;
	private CheckBoxPreference mAutoOffline = null;
	private EditTextPreference mServerAddr = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
		mAutoLogin = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.settings_key_auto_login));
		mAutoOffline = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.settings_key_auto_offline_browse_preference));
		mServerAddr = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.settings_key_server_address));
	}

	@Override
	protected void onResume() {
        super.onResume();
		// Paired with the unregister in onPause, so changes are handled only while this screen is
		// resumed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added gives an empty options menu.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// auto login and auto offline browsing can not be enabled together
		if (key.equals(getString(R.string.settings_key_auto_login))) {
			if(mAutoLogin.isChecked()) {
				// This triggers a change callback for the offline key, which sees that box
				// unchecked and does nothing, so the callbacks do not loop.
				mAutoOffline.setChecked(false);
			}
		} else if(key.equals(getString(R.string.settings_key_auto_offline_browse_preference))) {
			if (mAutoOffline.isChecked()) {
				mAutoLogin.setChecked(false);
			}
		} else if (key.equals(getString(R.string.settings_key_server_address))) {
			String serverAddr = mServerAddr.getText();	
			
			if (serverAddr != null && serverAddr.trim().length() > 0) {
            				
				// preExit runs before the URL changes and init after it, so DownloadManager starts
				// again with the new address; the blank branch uses the same order.
				DownloadManager.getInstance().preExit();
				
				// set URL
				GlobalParam.BASE_URL = "http://" + mServerAddr.getText() + ":8080/";
				CyvelorHttpApi.mApiBaseUrl = GlobalParam.BASE_URL;
				
				DownloadManager.getInstance().init();
			}
			else {
				DownloadManager.getInstance().preExit();
				// A cleared or whitespace-only address falls back to the default URL.
				GlobalParam.BASE_URL = GlobalParam.DEFAULT_URL;
				CyvelorHttpApi.mApiBaseUrl = GlobalParam.BASE_URL;
				DownloadManager.getInstance().init();
			}
		}
	}
}
