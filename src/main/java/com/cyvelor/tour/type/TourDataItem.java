/*
 * Leaf node holding one piece of content typed by an IT code. Text and HTML content is read lazily
 * from mFullPath through TourUtils and cached in mText; location fields are filled in by callers.
 */
package com.cyvelor.tour.type;

import com.cyvelor.tour.TourUtils;

public class TourDataItem extends TourDataNode {

	private static final String TAG = "TourDataItem";

	public int mItemType;
	public String mText;
	public double mLatitude;
	public double mLongitude;
	public String mAddress;
	public String mPhone;

	public TourDataItem(String displayValue, String subDisplayValue,
			String fileName, String filePath, int itemType) {
		super(displayValue, subDisplayValue, fileName, filePath);
		mText = null;
		mItemType = itemType;
	}

	/**
	 * Any non-blank mText is returned whatever the item type. Blank text on a non-text, non-HTML
	 * item gives null.
	 */
	public String getText() {
		if (mText != null && mText.trim().length() != 0) {
			return mText;
		}

		if (mItemType == BaseTourData.IT_TEXT) {
			mText = TourUtils.decodePlainText(mFullPath);
			return mText;
		} else if (mItemType == BaseTourData.IT_HTML) {
			mText = TourUtils.decodeHtmlFile(mFullPath);
			return mText;
		}
		return null;
	}

	/**
	 * Returns null for items that are not IT_TEXT, even when mText holds a value.
	 */
	public String getPlainText() {
		if (mItemType == BaseTourData.IT_TEXT) {
			if (mText == null || mText.trim().length() == 0) {
				mText = TourUtils.decodePlainText(mFullPath);
			}
			return mText;
		}
		return null;
	}

	public String getHtmlText() {
		if (mItemType == BaseTourData.IT_HTML) {
			if (mText == null || mText.trim().length() == 0) {
				mText = TourUtils.decodeHtmlFile(mFullPath);
			}
			return mText;
		}
		return null;
	}
}
