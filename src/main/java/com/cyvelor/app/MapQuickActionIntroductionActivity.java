/*
 * Shows an HTML description file as styled text in a TextView, loading its embedded images from
 * the directory the file is in, and takes the title from an intent extra.
 */
package com.cyvelor.app;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourUtils;

public class MapQuickActionIntroductionActivity extends GDActivity {
	static private String TAG = MapQuickActionIntroductionActivity.class.getSimpleName();

	public static String EXTRA_TITLE_NAME = "TITLE_NAME";
	public static String EXTRA_DESCR_URL = "DESCR_URL";

	private TextView mTextView = null;
	private String mImagePath = null;
	private Html.ImageGetter mImageGetter = null;

	public void onClickHomeItem() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.map_quick_action_introduction_activity);
		
		mTextView = (TextView)findViewById(R.id.webintroduction);

		String descriptionFileUrl = getIntent().getExtras().getString(
				EXTRA_DESCR_URL);

		// images are resolved relative to the directory of the description file
		if (descriptionFileUrl != null) {
			// Keeps everything up to and including the last slash: /x/y/intro.html gives /x/y/;
			// without a URL the path stays null.
			mImagePath = descriptionFileUrl.substring(0, descriptionFileUrl.lastIndexOf("/") + 1);
		}

		mImageGetter = TourUtils.createImageGetter(mImagePath, this);

		// If decoding gives null, an error message is shown instead of the description.
		String htmlString = TourUtils.decodeHtmlFile(descriptionFileUrl);
		if(htmlString != null) {
			mTextView.setText(Html.fromHtml(htmlString, mImageGetter, null));
		} else {
			mTextView.setText(R.string.err_msg_empty_or_wrong_guide);
		}
		
		// action bar
        getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
		// The title comes from the same extras bundle, which must therefore be non-null.
		String titleName = getIntent().getExtras().getString(EXTRA_TITLE_NAME);		
		setTitle(titleName);

	}
}
