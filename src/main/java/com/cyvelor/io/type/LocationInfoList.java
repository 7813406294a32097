package com.cyvelor.io.type;

import java.util.ArrayList;

/**
 * The places of a search or of a guide's items, put in an Intent with putParcelableArrayListExtra.
 */
public class LocationInfoList extends ArrayList<LocationInfo> implements BaseDataType {
	/**
	 * Each element is a Parcelable LocationInfo, so the list can go in an Intent.
	 */
	private static final long serialVersionUID = 1L;
}
