/*
 * A tree node that holds child sections and item lists. Adding a child sets that child's mParent
 * to this section, which getRoot() later follows upward.
 */
package com.cyvelor.tour.type;

import com.cyvelor.utils.Lists;

import java.util.List;

public class TourDataSection extends TourDataNode 
{	
	private static final String TAG = "TourDataSection";
	public List<TourDataItemList> mItemListList;
	public List<TourDataSection> mSectionList;
	/**
	 * Section kind passed by subclasses; TourDataMap passes ST_MAP.
	 */
	public int mSectionType = ST_NONE;

	public TourDataSection(String displayValue, String subDisplayValue, String path,
				String fullPath, int sectionType) {
		super(displayValue, subDisplayValue, path, fullPath);
		
		mSectionType = sectionType;
		mItemListList = Lists.newArrayList();
		mSectionList = Lists.newArrayList();
	}
	
	public void addSection(TourDataSection section) {
		// The constructor already creates both lists, so this covers only the case where a caller
		// has set the field to null.
		if (mSectionList == null) {
			mSectionList = Lists.newArrayList();
		}

		section.mParent = this;
		mSectionList.add(section);
	}

	public boolean hasSection() {
		return (mSectionList != null && !mSectionList.isEmpty());
	}	
	
	public void addItemList(TourDataItemList itemList) {
		if (mItemListList == null) {
			mItemListList = Lists.newArrayList();
		}

		itemList.mParent = this;
		mItemListList.add(itemList);
	}

	public boolean hasItemList() {
		return (mItemListList != null && !mItemListList.isEmpty());
	}	

	/**
	 * Returns the first item list whose mCategory equals the argument, in insertion order, or null
	 * when none matches.
	 */
	public TourDataItemList  getItemListByCategory(int category) {
		
		if (mItemListList != null) {
			for (TourDataItemList itemList : mItemListList) {
				if (itemList.mCategory == category) {
					return itemList;
				}
			}
		}

		return null;
	}
}
