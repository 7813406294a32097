package com.cyvelor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

import com.cyvelor.R;
import com.cyvelor.app.GlobalParam;

/**
 * Tells the user when a newer version of the app than the one running is known: the newest
 * published version code is kept in the preferences under GlobalParam.KEY_UPGRADE_VERSION.
 */
public class ApplicationUpgrade {

	private Activity mActivity;

	public ApplicationUpgrade(Activity activity) {
		mActivity = activity;
	}

	public void checkUpdate() {
		// 0 when nothing is stored, so no dialog shows until a version code has been saved.
		int known = PreferenceManager.getDefaultSharedPreferences(mActivity).getInt(GlobalParam.KEY_UPGRADE_VERSION, 0);
		int running;
		try {
			running = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// Without the package's own info no check is made.
			return;
		}
		// E.g. stored 12 and running 11 shows the dialog; equal codes do not.
		if (known > running) {
			new AlertDialog.Builder(mActivity)
					.setTitle(R.string.upgrade)
					.setMessage(R.string.detect_new_version)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}
}
