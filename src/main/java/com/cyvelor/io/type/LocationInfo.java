/*
 * Carries a place through a Parcel: writeToParcel writes the seven fields and then the point in a
 * fixed order, and the private constructor, reached through CREATOR, reads them back in that same
 * order, so the two must change together.
 */
package com.cyvelor.io.type;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

/**
 * A place to show on the map: a guide's location or a search result. It travels in an Intent.
 */
public class LocationInfo implements BaseDataType, Parcelable {
	public String mTitle;
	public String mAddress;
	public String mStreetAddress;
	public String mCity;
	public String mRegion;
	public String mPhoneNumbers;
	public int mLocationType;
	public GeoPoint mPoint;

	public LocationInfo() {
	}

	private LocationInfo(Parcel in) {
		mTitle = in.readString();
		mAddress = in.readString();
		mStreetAddress = in.readString();
		mCity = in.readString();
		mRegion = in.readString();
		mPhoneNumbers = in.readString();
		mLocationType = in.readInt();
		// A flag of 1 means two ints follow, the latitude and then the longitude; a 0 leaves
		// mPoint null.
		if (in.readInt() == 1) {
			mPoint = new GeoPoint(in.readInt(), in.readInt());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mTitle);
		out.writeString(mAddress);
		out.writeString(mStreetAddress);
		out.writeString(mCity);
		out.writeString(mRegion);
		out.writeString(mPhoneNumbers);
		out.writeInt(mLocationType);
		out.writeInt(mPoint == null ? 0 : 1);
		if (mPoint != null) {
			// GeoPoint keeps degrees times a million as ints, so 25.5 degrees travels as 25500000.
			out.writeInt(mPoint.getLatitudeE6());
			out.writeInt(mPoint.getLongitudeE6());
		}
	}

	public static final Parcelable.Creator<LocationInfo> CREATOR = new Parcelable.Creator<LocationInfo>() {
		public LocationInfo createFromParcel(Parcel in) {
			return new LocationInfo(in);
		}

		public LocationInfo[] newArray(int size) {
			return new LocationInfo[size];
		}
	};
}
