/*
 * Tree node that holds an ordered list of TourDataItem children and answers queries across them.
 * It returns the first text, plain-text, HTML or image item, optionally filtered by category, and
 * joins details from every location item. Text is read lazily through TourUtils from an item's
 * mFullPath and cached back into that item's mText, so later calls reuse it. addItem links each
 * child back through mParent. Queries return null when no child matches.
 */
package com.cyvelor.tour.type;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;
import com.cyvelor.io.type.LocationInfo;
import com.cyvelor.io.type.LocationInfoList;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.utils.Lists;

import java.util.List;

public class TourDataCombinedItem extends TourDataNode {

	private static final String TAG = "TourDataCombinedItem";

	public int mChildGuideId;
	public int mPopupMenuType;
	/**
	 * Children in insertion order. Single-value queries take the first match, so this order
	 * decides which item answers.
	 */
	public List<TourDataItem> mItemList;

	public TourDataCombinedItem(String displayValue, String subDisplayValue,
			String fileName, String filePath) {
		super(displayValue, subDisplayValue, fileName, filePath);
		// addItem still guards against null, because this public field can be replaced.
		mItemList = Lists.newArrayList();
	}

	public void addItem(TourDataItem item) {
		if (mItemList == null) {
			mItemList = Lists.newArrayList();
		}

		item.mParent = this;
		mItemList.add(item);
	}

	public boolean hasItem() {
		return mItemList != null && !mItemList.isEmpty();
	}

	/**
	 * Only the first text or HTML child counts. If its cached text is blank, it is decoded and
	 * returned even when decoding also comes out empty; later children are never tried. E.g.
	 * [image, html(blank), text("hi")] returns the decoded HTML.
	 */
	public String getText() {
		for (TourDataItem item : mItemList) {
			if (item.mItemType == BaseTourData.IT_TEXT
					|| item.mItemType == BaseTourData.IT_HTML) {
				if (item.mText != null && item.mText.trim().length() != 0) {
					return item.mText;
				}
			}

			// Reached only with blank or null cached text. The decoded result is cached on the
			// item.
			if (item.mItemType == BaseTourData.IT_TEXT) {
				item.mText = TourUtils.decodePlainText(item.mFullPath);
				return item.mText;
			} else if (item.mItemType == BaseTourData.IT_HTML) {
				item.mText = TourUtils.decodeHtmlFile(item.mFullPath);
				return item.mText;
			}
		}
		return null;
	}

	public String getPlainText() {
		for (TourDataItem item : mItemList) {
			if (item.mItemType != BaseTourData.IT_TEXT) {
				continue;
			}
			// Whitespace-only text counts as empty, so "  " triggers decoding again.
			if (item.mText == null || item.mText.trim().length() == 0) {
				item.mText = TourUtils.decodePlainText(item.mFullPath);
			}
			return item.mText;
		}
		return null;
	}

	public String getHtmlText() {
		for (TourDataItem item : mItemList) {
			if (item.mItemType != BaseTourData.IT_HTML) {
				continue;
			}
			if (item.mText == null || item.mText.trim().length() == 0) {
				item.mText = TourUtils.decodeHtmlFile(item.mFullPath);
			}
			return item.mText;
		}
		return null;
	}

	/**
	 * Same first-match rule as getText(), limited to children whose mCategory equals category.
	 */
	public String getText(int category) {
		for (TourDataItem item : mItemList) {
			if (item.mCategory != category) {
				continue;
			}

			if (item.mItemType == BaseTourData.IT_TEXT
					|| item.mItemType == BaseTourData.IT_HTML) {
				if (item.mText != null && item.mText.trim().length() != 0) {
					return item.mText;
				}
			}

			if (item.mItemType == BaseTourData.IT_TEXT) {
				item.mText = TourUtils.decodePlainText(item.mFullPath);
				return item.mText;
			} else if (item.mItemType == BaseTourData.IT_HTML) {
				item.mText = TourUtils.decodeHtmlFile(item.mFullPath);
				return item.mText;
			}
		}
		return null;
	}

	public String getPlainText(int category) {
		for (TourDataItem item : mItemList) {
			if (item.mItemType != BaseTourData.IT_TEXT
					|| item.mCategory != category) {
				continue;
			}

			if (item.mText == null || item.mText.trim().length() == 0) {
				item.mText = TourUtils.decodePlainText(item.mFullPath);
			}
			return item.mText;
		}
		return null;
	}

	public String getHtmlText(int category) {
		for (TourDataItem item : mItemList) {
			if (item.mItemType != BaseTourData.IT_HTML
					|| item.mCategory != category) {
				continue;
			}

			if (item.mText == null || item.mText.trim().length() == 0) {
				item.mText = TourUtils.decodeHtmlFile(item.mFullPath);
			}
			return item.mText;
		}
		return null;
	}

	/**
	 * Joins the addresses of all location children with newlines, in list order; null when there
	 * is none.
	 */
	public String getAddress() {
		String retValue = null;

		for (TourDataItem item : mItemList) {
			if (item.mItemType != BaseTourData.IT_LOCATION) {
				continue;
			}
			if (retValue == null) {
				retValue = item.mAddress;
			} else {
				retValue += "\n" + item.mAddress;
			}
		}
		return retValue;
	}

	public String getPhone() {
		String retValue = null;

		for (TourDataItem item : mItemList) {
			if (item.mItemType != BaseTourData.IT_LOCATION) {
				continue;
			}
			if (retValue == null) {
				// A missing phone becomes "", so the number of lines matches the number of
				// location items: phones "123" and null give "123\n".
				retValue = item.mPhone != null ? item.mPhone : "";
			} else {
				retValue += "\n" + (item.mPhone != null ? item.mPhone : "");
			}
		}
		return retValue;
	}

	/**
	 * Address and phone alternate by line: two locations give "a1\np1\na2\np2".
	 */
	public String getAddressPhone() {
		String retValue = null;

		for (TourDataItem item : mItemList) {
			if (item.mItemType != BaseTourData.IT_LOCATION) {
				continue;
			}
			if (retValue == null) {
				retValue = item.mAddress + "\n" + item.mPhone;
			} else {
				retValue += "\n" + item.mAddress + "\n" + item.mPhone;
			}
		}
		return retValue;
	}

	public String getImageFullPath() {
		for (TourDataItem item : mItemList) {
			if (item.mItemType == BaseTourData.IT_IMAGE) {
				return item.mFullPath;
			}
		}
		return null;
	}

	/**
	 * Decodes the file on every call; the bitmap is not cached.
	 */
	public Bitmap getImageBitmap() {
		for (TourDataItem item : mItemList) {
			if (item.mItemType == BaseTourData.IT_IMAGE) {
				return TourUtils.decodeBitmapFile(item.mFullPath);
			}
		}
		return null;
	}

	/**
	 * Builds one LocationInfo per location child, each titled with this node's display value.
	 */
	public LocationInfoList getLocationInfoList() {
		LocationInfoList retValue = new LocationInfoList();

		for (TourDataItem item : mItemList) {
			if (item.mItemType != BaseTourData.IT_LOCATION) {
				continue;
			}
			LocationInfo loc = new LocationInfo();

			loc.mAddress = item.mAddress;

			try {
				// Checks that the maps library class can be loaded. If it cannot, mPoint stays
				// unset and the entry is still added with address and title.
				Class.forName("com.google.android.maps.GeoPoint");
	   			// Converts degrees to integer microdegrees: 37.4220 becomes 37422000, and the cast
	   			// truncates toward zero.
	   			loc.mPoint = new GeoPoint((int) (item.mLatitude * 1.0E6),
						(int) (item.mLongitude * 1.0E6));
	   		} catch (Exception e) {
	   			; // library not found	
	   		}
			loc.mTitle = mDisplayValue;

			retValue.add(loc);
		}

		return retValue;
	}
}
