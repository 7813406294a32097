package com.cyvelor.io.type;

import com.google.android.maps.GeoPoint;

import java.util.List;

/**
 * A route found by the route search: its stops, its line, and its distance and time.
 */
public class Kml implements BaseDataType {

	/**
	 * Null until a parser sets it.
	 */
	public KmlRoute mRoute;

	public static class KmlRoute {
		/** The travel method that was asked for (CyvelorHttpApi.HttpGoogleMapAdapter.RT_*). */
		public int mMethod;
		/** The place mark that holds the route's line. */
		public KmlPlaceMark mRouteMarker;
		/** The single-point place marks: the route's steps. */
		public List<KmlPlaceMark> mPlaceMarkList;
		/** In kilometres. */
		public float mDistance;
		public String mStrTime;
		public String mDistTimeDescr;
	}

	public static class KmlPlaceMark {
		public String mName;
		public String mDescription;
		public String mAddress;
		public GeoPoint mPoint;
		/**
		 * Used by the route's line mark; the single-point marks use mPoint.
		 */
		public List<GeoPoint> mLinePoints;
	}
}
