/*
 * A node in the tour tree that holds display text, paths and a link to its parent; sections set
 * that link when they add a child.
 */
package com.cyvelor.tour.type;

public class TourDataNode implements BaseTourData 
{	
	private static final String TAG = "TourDataNode";
	public int mId = 0;
	public String mDisplayValue;
	public String mDisplayValueNonBracket;
	public String mSubDisplayValue;
	public String mPath;
	public String mFullPath;
	public int mCategory = CAT_NONE;
	public boolean mIsMapLinkable = false;

	public TourDataNode mParent = null;
	
	public TourDataNode(String displayValue, String subDisplayValue, String path,
				String fullPath) {
		
		mDisplayValue = displayValue;
		mSubDisplayValue = subDisplayValue;
		mPath = path;
		mFullPath = fullPath;
	}

	/**
	 * Walks up from the parent to the topmost ancestor and casts it to TourDataGuide, so the node
	 * it is called on is never itself returned.
	 */
	public TourDataGuide getRoot() {
		TourDataNode node = mParent;
		
		while (node.mParent != null) {
			node = node.mParent;
		}

		return (TourDataGuide) node;
	}	
}
