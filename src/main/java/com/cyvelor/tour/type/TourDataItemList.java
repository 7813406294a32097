/*
 * Combined item that also nests other combined items. Its list is created only on the first
 * addCombinedItem, so it is null until then; hasCombinedItem treats null and empty alike.
 */
package com.cyvelor.tour.type;

import com.cyvelor.utils.Lists;

import java.util.List;

public class TourDataItemList extends TourDataCombinedItem {

	private static final String TAG = "TourDataList";

	public List<TourDataCombinedItem> mCombinedItemList;

	public TourDataItemList(String displayValue, String subDisplayValue,
			String fileName, String filePath) {
		super(displayValue, subDisplayValue, fileName, filePath);
	}

	public void addCombinedItem(TourDataCombinedItem item) {
		if (mCombinedItemList == null) {
			mCombinedItemList = Lists.newArrayList();
		}

		// Nested items point back to this list, not to the node that holds it.
		item.mParent = this;
		mCombinedItemList.add(item);
	}

	public boolean hasCombinedItem() {
		return mCombinedItemList != null && !mCombinedItemList.isEmpty();
	}
}
