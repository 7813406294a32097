package com.cyvelor.io.type;

import java.util.Date;

/**
 * A named point with the date it was taken.
 */
public class SimpleLocation implements BaseDataType {
	public String mName;
	/**
	 * Plain doubles, not GeoPoint's integer microdegrees.
	 */
	public double mLatitude;
	public double mLongitude;
	public Date mDate;
}
