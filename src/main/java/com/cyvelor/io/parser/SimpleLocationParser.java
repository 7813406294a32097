/*
 * Reads and writes a flat SIMPLE-LOCATION element with NAME, LATITUDE, LONGITUDE and DATE
 * children. parseInner fills a SimpleLocation from those children until the root closes, and
 * serializeToStream writes the same layout through the base class's serializer factory. The date
 * is written but not read back, so a round trip keeps name and coordinates only.
 */
package com.cyvelor.io.parser;

import android.util.Log;

import com.cyvelor.exception.CyvelorSerializeException;
import com.cyvelor.io.type.SimpleLocation;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SimpleLocationParser extends AbstractXmlParser<SimpleLocation> {
	
	private final static String TAG = "SimpleLocationParser";
	private final static String XML_ELEM_SIMPLE_LOCATION = "SIMPLE-LOCATION";
	private final static String XML_ELEM_NAME = "NAME";
	private final static String XML_ELEM_DATE = "DATE";
	private final static String XML_ELEM_LATITUDE = "LATITUDE";
	private final static String XML_ELEM_LONGITUDE = "LONGITUDE";
	
	/**
	 * The root name passed up is what the base class's parse methods check before parseInner runs.
	 */
	SimpleLocationParser() {
        super(XML_ELEM_SIMPLE_LOCATION);
    }

	@Override
	protected SimpleLocation parseInner(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		SimpleLocation simpleLocation = new SimpleLocation();

		try {
			String tag = parser.getName();
			int type;
			boolean done = false;
			while (!done) {
				type = parser.next();
				switch (type) {
				case XmlPullParser.START_TAG:
					String elemName = parser.getName();
					if (elemName.equals(XML_ELEM_NAME)) {
						simpleLocation.mName = parser.nextText();
					} else if (elemName.equals(XML_ELEM_DATE)) {
						// The date is not read back.
					} else if (elemName.equals(XML_ELEM_LATITUDE)) {
						// Text that is not a number makes parseDouble throw NumberFormatException,
						// which the catch blocks here do not handle.
						simpleLocation.mLatitude = Double.parseDouble(parser.nextText());
					} else if (elemName.equals(XML_ELEM_LONGITUDE)) {
						simpleLocation.mLongitude = Double.parseDouble(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					elemName = parser.getName();
					if (elemName.equals(mRootElement)) {
						done = true;
					}
					break;
				default:
					break;
				}
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw e;
		}
		return simpleLocation;
	}
	
	public static void serializeToStream(SimpleLocation data, OutputStream out)
			throws CyvelorSerializeException {
		try {
			XmlSerializer serializer = createXmlSerializer(out);
			if (data == null) {
				throw new CyvelorSerializeException("No data to save.");
			}

			serializer.startTag("", XML_ELEM_SIMPLE_LOCATION);
			serializer.startTag("", XML_ELEM_NAME);
			// A null name is written as an empty element, which nextText reads back as an empty
			// string rather than null.
			serializer.text(data.mName == null ? "" : data.mName);
			serializer.endTag("", XML_ELEM_NAME);
			
			serializer.startTag("", XML_ELEM_LATITUDE);
			// Concatenation uses Double.toString, e.g. 30.25 is written as "30.25", which
			// parseDouble reads back exactly.
			serializer.text("" + data.mLatitude);
			serializer.endTag("", XML_ELEM_LATITUDE);
			
			serializer.startTag("", XML_ELEM_LONGITUDE);
			serializer.text("" + data.mLongitude);
			serializer.endTag("", XML_ELEM_LONGITUDE);
			
			serializer.startTag("", XML_ELEM_DATE);
			serializer.text(data.mDate == null ? "" : data.mDate.toGMTString());
			serializer.endTag("", XML_ELEM_DATE);

			serializer.endTag("", XML_ELEM_SIMPLE_LOCATION);
			// endDocument closes any still-open tags and flushes the output.
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
			throw new CyvelorSerializeException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new CyvelorSerializeException(e.getMessage());
		} catch (IOException e) {
			throw new CyvelorSerializeException(e.getMessage());
		} catch (CyvelorSerializeException e) {
			throw e;
		}
	}

}
