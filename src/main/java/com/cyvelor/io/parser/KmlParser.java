/*
 * Parses a KML document into a Kml holding one route. The pull loop in parseInner opens a route at
 * each Document element, hands every Placemark to parserPlaceMarker, which reads up to its closing
 * tag, and stores the route when the Document closes. After the tree is read, the route marker's
 * description is searched for distance and travel time, which are stored on the route with a
 * formatted summary.
 */
package com.cyvelor.io.parser;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.cyvelor.exception.CyvelorParseException;
import com.cyvelor.io.type.Kml;
import com.cyvelor.utils.Lists;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a KML route document.
 */
public class KmlParser extends AbstractXmlParser<Kml> {

	private final static String TAG = "KmlParser";

	private final static String XML_ELEM_KML = "kml";
	private final static String XML_ELEM_DOCUMENT = "Document";
	private final static String XML_ELEM_NAME = "name";
	private final static String XML_ELEM_DESCRIPTION = "description";
	private final static String XML_ELEM_ADDRESS = "address";

	private final static String XML_ELEM_STYLE = "Style";
	private final static String XML_ELEM_LINE_STYLE = "LineStyle";
	private final static String XML_ELEM_COLOR = "color";
	private final static String XML_ELEM_WIDTH = "width";

	private final static String XML_ELEM_POINT = "Point";
	private final static String XML_ELEM_COORDINATES = "coordinates";
	private final static String XML_ELEM_GEOMETRY_COLLECTION = "GeometryCollection";
	private final static String XML_ELEM_LINE_STRING = "LineString";
	private final static String XML_ELEM_PLACE_MARK = "Placemark";

	/**
	 * Shared by every instance; each constructor call sets it to at most one fraction digit, so
	 * 12.34 formats as "12.3" and 12.0 as "12".
	 */
	private final static DecimalFormat mDf = new DecimalFormat();

	/**
	 * constructor.
	 */
	public KmlParser() {
		super(XML_ELEM_KML);

		mDf.setMinimumFractionDigits(0);
		mDf.setMaximumFractionDigits(1);
	}

	/**
	 * the method that does the actual work, ie. parsing the XML tree.
	 * 
	 * @param parser
	 *            the pull-parser (pointing to the XML root)
	 * @return the parsed Kml object
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws CyvelorParseException
	 */
	@Override
	protected Kml parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, CyvelorParseException {

		Kml kml = new Kml();

		try {
			String tag = parser.getName();
			int type;
			boolean done = false;
			Kml.KmlRoute route = null;
			
			// A Placemark with line points becomes the route marker, a later one replacing an
			// earlier; others go into a list created on first use. Placemarks seen before any
			// Document are dropped because route is still null.
			while (!done) {
				type = parser.next();
				switch (type) {
				case XmlPullParser.START_TAG:
					String elemName = parser.getName();
					if (elemName.equals(XML_ELEM_DOCUMENT)) {
						route = new Kml.KmlRoute();
					} else if (elemName.equals(XML_ELEM_PLACE_MARK)) {
						Kml.KmlPlaceMark marker = parserPlaceMarker(parser);
						if (marker != null && route != null) {
							if (marker.mLinePoints != null) {
								route.mRouteMarker = marker;
							} else {
								if (route.mPlaceMarkList == null) {
									route.mPlaceMarkList = Lists.newArrayList();
								}
								route.mPlaceMarkList.add(marker);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					elemName = parser.getName();
					if (elemName.equals(XML_ELEM_DOCUMENT)) {
						if (route != null) {
							kml.mRoute = route;
						}
					} else if (elemName.equals(XML_ELEM_PLACE_MARK)) {

					} else if (elemName.equals(mRootElement)) {
						done = true;
					}

				default:
					break;
				}
			}

		} catch (XmlPullParserException e) {
			// Pull-parser and stream errors both surface as CyvelorParseException, so callers see
			// a single failure type.
			Log.e(TAG, e.getMessage());
			throw new CyvelorParseException(e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new CyvelorParseException(e.getMessage());
		}
		
		Log.e(TAG, "OK before get the route");
		// Distance and time are searched only when the route has both a line marker and at least
		// one other place mark; otherwise these fields keep their defaults.
		if (kml.mRoute != null && kml.mRoute.mPlaceMarkList != null && !kml.mRoute.mPlaceMarkList.isEmpty()
				&& kml.mRoute.mRouteMarker != null){
			Kml.KmlPlaceMark kpm = kml.mRoute.mRouteMarker;

			try {
				Log.e(TAG, "Name/Route is : "+kpm.mName+"/"+ kpm.mDescription);
				if (kpm.mDescription != null && ("路线".equals(kpm.mName) || "Route".equals(kpm.mName))) {
					// The bracket is a character class, so any one of its characters before ": "
					// starts a match. Groups take the value before the non-breaking space entity,
					// the unit before " (" and the time in parentheses ahead of "<br", e.g.
					// "Distance: 1500&#160;m (20 mins)<br" gives "1500", "m", "20 mins".
					Pattern p = Pattern.compile("[路程|Distance]: (.*)&#160;(.*) \\((.*)\\)<br");
					Matcher m = p.matcher(kpm.mDescription);
					if (m.find()){
						String distanceValue = m.group(1);
						String distanceUnit = m.group(2);
						float distance = Float.parseFloat(distanceValue);
						// Metre units become kilometres, so 1500 m is stored as 1.5 and summarised
						// as "1.5", the kilometre suffix and "(20 mins)"; other units are kept as
						// is.
						if (distanceUnit.equals("米") || distanceUnit.equals("m")) {
							distance /= 1000;
						}
						kml.mRoute.mDistance = distance;
						kml.mRoute.mStrTime = m.group(3);
						kml.mRoute.mDistTimeDescr = mDf.format(kml.mRoute.mDistance) + "公里" + "(" + kml.mRoute.mStrTime + ")";
						Log.e(TAG, distanceValue + distanceUnit + distance);
					}
				}
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				Log.e(TAG, e.getMessage());
				kml.mRoute.mDistance = 0;
				kml.mRoute.mStrTime = "未知";
				kml.mRoute.mDistTimeDescr = "未知";
			}
		}

		return kml;
	}

	/**
	 * parses a place mark and its properties from an XML tree.
	 * 
	 * @param parser
	 *            the pull-parser
	 * @return the created place mark, or null if the parser is not on a
	 *         place mark
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private Kml.KmlPlaceMark parserPlaceMarker(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Returns null unless called on a Placemark start tag; otherwise reads through that
		// Placemark's end tag, so the caller's loop resumes after it.
		String tag = parser.getName();
		if (tag.equals(XML_ELEM_PLACE_MARK)) {
			Kml.KmlPlaceMark placeMark = new Kml.KmlPlaceMark();

			int type;
			boolean done = false;
			while (!done) {
				type = parser.next();
				switch (type) {
				case XmlPullParser.START_TAG:
					String elemName = parser.getName();
					if (elemName.equals(XML_ELEM_NAME)) {
						parser.next();
						placeMark.mName = parser.getText();
					} else if (elemName.equals(XML_ELEM_DESCRIPTION)) {
						parser.next();
						placeMark.mDescription = parser.getText();
					} else if (elemName.equals(XML_ELEM_ADDRESS)) {
						parser.next();
						placeMark.mAddress = parser.getText();
					} else if (elemName.equals(XML_ELEM_POINT)) {

					} else if (elemName.equals(XML_ELEM_GEOMETRY_COLLECTION)) {

					} else if (elemName.equals(XML_ELEM_LINE_STRING)) {

					} else if (elemName.equals(XML_ELEM_COORDINATES)) {
						parser.next();
						List<GeoPoint> pt = parseGeoPoint(parser.getText());
						// One coordinate makes a point marker, several make a line, and none
						// leaves both fields unset.
						if (pt.size() > 0) {
							if (pt.size() == 1) {
								placeMark.mPoint = pt.get(0);
							} else {
								placeMark.mLinePoints = pt;
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					elemName = parser.getName();
					if (elemName.equals(XML_ELEM_POINT)) {

					} else if (elemName.equals(XML_ELEM_PLACE_MARK)) {
						done = true;
					}
				default:
					break;
				}
			}

			return placeMark;
		} else {
			Log.e(TAG, "Wrong KML place marker format");
			return null;
		}

	}

	private GeoPoint parseSingleGeoPoint(String formatPoint) {
		if (formatPoint == null) {
			return null;
		}

		// KML gives "longitude,latitude[,altitude]", so index 1 is latitude, e.g. "120.5,30.25,0"
		// gives GeoPoint(30250000, 120500000); fewer than two parts, as with an empty string,
		// gives null.
		String[] strArray = formatPoint.split(",");

		if (strArray.length >= 2) {
			return new GeoPoint((int) (Double.valueOf(strArray[1]) * 1E6),
					(int) (Double.valueOf(strArray[0]) * 1E6));
		} else {
			return null;
		}
	}

	private List<GeoPoint> parseGeoPoint(String formatPoint) {
		List<GeoPoint> ptList = new ArrayList<GeoPoint>();
		if (formatPoint == null) {
			return ptList;
		}

		// Tuples are split on whitespace; runs of whitespace yield empty pieces, which
		// parseSingleGeoPoint rejects.
		String[] strArray = formatPoint.split("\\s");
		for (String str : strArray) {
			GeoPoint pt = parseSingleGeoPoint(str);
			if (pt != null) {
				ptList.add(pt);
			}
		}

		return ptList;
	}

}
