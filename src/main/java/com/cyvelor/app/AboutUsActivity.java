/*
 * Shows the about screen: it reads the installed package's version name and puts it after the
 * localized version label, sets a back icon and the title, and registers itself in the
 * application's activity list in onCreate, removing itself again in onDestroy.
 */
package com.cyvelor.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;

public class AboutUsActivity extends GDActivity{

	private static final String TAG = "AboutUsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.about_us_activity);
		
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = getPackageManager().getPackageInfo("com.cyvelor", 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		
		TextView textVersion = (TextView) findViewById(R.id.version);
		String version = getString(R.string.version);
		version += ": v";
		
		// If the package lookup failed, the label is cleared rather than showing the label and "v"
		// with nothing after them.
		if(pkgInfo != null){
			version += pkgInfo.versionName;		
			textVersion.setText(version);
		}else{
			textVersion.setText("");
		}
		
		getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
		
		setTitle(R.string.menu_about_us);
		
		CyvelorApplication.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CyvelorApplication.removeActivity(this);
	}

	@Override
	public void onClickHomeItem() {
		finish();
	}

}
