/*
 * Root node of one guide. It carries guide metadata and an ordered list of TourDataSection
 * children, and each section is linked back through mParent when added. getSection finds a section
 * by its ST code.
 */
package com.cyvelor.tour.type;

import com.cyvelor.utils.Lists;

import java.util.List;

public class TourDataGuide extends TourDataNode {

	private static final String TAG = "TourDataGuide";

	public int mGuideId;
	public int mParentGuideId;
	public int mGuideType;
	public String mLanguage;
	public String mCityName;
	public String mVersion;
	public String mComment;
	public String mIconFullPath;
	public String mDownloadUrl;
	public String mWebUrl;
	public double mLatitude;
	public double mLongitude;

	public List<TourDataSection> mSectionList;
	
	public TourDataGuide(String displayValue, String subDisplayValue,
			String fileName, String filePath, int guideType) {
		super(displayValue, subDisplayValue, fileName, filePath);
		// Both IDs start at -1 until whoever builds the guide assigns them.
		mGuideId = -1;
		mParentGuideId = -1;
		mGuideType = guideType;
		mSectionList = Lists.newArrayList();
	}

	public void addSection(TourDataSection section) {
		if (mSectionList == null) {
			mSectionList = Lists.newArrayList();
		}
		
		section.mParent = this;
		mSectionList.add(section);
	}

	public boolean hasSection() {
		return mSectionList != null && !mSectionList.isEmpty();
	}

	/**
	 * Returns the first section of the type in insertion order, or null; later duplicates are
	 * unreachable here.
	 */
	public TourDataSection getSection(int sectionType) {
		if (mSectionList != null) {
			for (TourDataSection item : mSectionList) {
				if (item.mSectionType == sectionType) {
					return item;
				}
			}
		}
		return null;
	}
}
