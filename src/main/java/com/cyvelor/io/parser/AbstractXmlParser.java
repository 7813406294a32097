package com.cyvelor.io.parser;

import android.util.Log;

import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.exception.CyvelorParseException;
import com.cyvelor.exception.CyvelorSerializeException;
import com.cyvelor.io.type.BaseDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Parses an XML data stream and creates a data object of concrete subtype (T)
 * thereof.
 * 
 * 
 * @param <T>
 *            Specific type of data.
 */
public abstract class AbstractXmlParser<T extends BaseDataType> implements
		Parser<T> {

	private static final String TAG = "AbstractXmlParser";
	protected String mRootElement; // Root element tag name.
	/**
	 * Shared by every parser and serializer; created once when the class loads.
	 */
	private static XmlPullParserFactory mFactory; // XML-pull parser factory.

	static {

		try {
			mFactory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Could not create XmlPullParseFactory");
			// Without a factory no parser here can work, so class loading fails outright.
			throw new IllegalStateException(
					"Could not create XmlPullParseFactory");
		}
	}

	/**
	 * Default constructor.
	 * 
	 * @param rootElem
	 *            The root tag name this parser will work with.
	 */
	AbstractXmlParser(String rootElem) {
		mRootElement = rootElem;
	}

	/**
	 * Parses the given input stream into T object.
	 */
	@Override
	public final T parse(InputStream inputStream) throws IOException,
			XmlPullParserException, CyvelorParseException {

		XmlPullParser parser = createXmlPullParser(inputStream);

		try
		{
			// Only a fresh stream sits on START_DOCUMENT; nextTag moves to the first element so
			// the root name can be checked before parseInner runs.
			if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
				parser.nextTag();
				String tag = parser.getName();

				// A wrong root aborts before any subclass parsing; the user-facing text comes from
				// resources, the detail names both tags.
				if (!tag.equals(mRootElement)) {
					throw new CyvelorParseException(
							CyvelorApplication
									.getContext()
									.getString(
											R.string.http_api_err_unexpected_format_xml),
							"Expected XML root is " + mRootElement
									+ "; actual tag is " + tag);
				}
			}

			return parseInner(parser);
		} catch (IOException ie) {
			Log.e(TAG, "IOException: " + ie);
			throw ie;
		} catch (XmlPullParserException xpe) {
			Log.e(TAG, "XmlPullParserException: " + xpe);
			throw xpe;
		}
	}

	/**
	 * 
	 * @param parser
	 *            A pull-parser pointing to the first element that defines the
	 *            T.
	 * @return Parsed object.
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws CyvelorParseException
	 */
	public final T parse(XmlPullParser parser) throws IOException,
			XmlPullParserException, CyvelorParseException {
		try {
			// getName is null unless the parser is on a tag, so a caller off a tag gets a
			// NullPointerException here.
			String tag = parser.getName();
			if (!tag.equals(mRootElement)) {
				throw new CyvelorParseException(
						CyvelorApplication
								.getContext()
								.getString(
										R.string.http_api_err_unexpected_format_xml),
						"Expected XML root is " + mRootElement
								+ "; actual tag is " + tag);
			}
			return parseInner(parser);
		} catch (IOException ie) {
			Log.e(TAG, "IOException: " + ie);
			throw ie;
		} catch (XmlPullParserException xpe) {
			Log.e(TAG, "XmlPullParserException: " + xpe);
			throw xpe;
		}
	}

	/**
	 * Concrete sub classes must implement this method to do the real work of
	 * parsing the XML stream.
	 * 
	 * @param parser
	 *            A pull-parser pointing to the first element that defines the
	 *            T.
	 * @return Parsed object.
	 * @throws IOException
	 *             In case a stream-reader error occurs.
	 * @throws XmlPullParserException
	 *             In case of an XML format error.
	 * @throws CyvelorParseException
	 */
	protected abstract T parseInner(XmlPullParser parser) throws IOException,
			XmlPullParserException, CyvelorParseException;

	public String getRootElement() {
		return mRootElement;
	}

	/**
	 * Name of the wrapping element for a list of this type, e.g. root "SIMPLE-LOCATION" gives
	 * "SIMPLE-LOCATION-LIST".
	 */
	public String getListElement() {
		return mRootElement + "-LIST";
	}

	/**
	 * Returns a new pull-parser from an underlying XML data stream.
	 * 
	 * @param is
	 *            The underlying data stream.
	 * @return A new pull-parser object.
	 */
	public static final XmlPullParser createXmlPullParser(InputStream is) {
		try {
			XmlPullParser parser = mFactory.newPullParser();
			// A null encoding lets the parser detect it from the stream.
			parser.setInput(is, null);
			return parser;
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Could not create XmlPullParseFactory");
			// The cause and message are dropped; callers only see an unchecked exception.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Skip an entire sub-tree on parse-graph.
	 * 
	 * @param parser
	 *            Parsing to skip subtree on, i.e: skip subtree on:
	 * 
	 *            <tag> <ignore_me_child> .... nested <sub_child>...</sub_child>
	 *            </ignore_me_child> </tag>
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static void skipSubTree(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Must start on a START_TAG; when the loop ends the parser sits on its matching END_TAG,
		// so the caller's next() continues after the subtree.
		parser.require(XmlPullParser.START_TAG, null, null);
		int level = 1;
		while (level > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				--level;
			} else if (eventType == XmlPullParser.START_TAG) {
				++level;
			}
		}
	}

	public static final XmlSerializer createXmlSerializer(OutputStream os)
			throws CyvelorSerializeException {
		try {
			XmlSerializer serializer = mFactory.newSerializer();
			// Null encoding leaves the choice to the serializer; all setup failures are turned
			// into CyvelorSerializeException.
			serializer.setOutput(os, null);
			return serializer;
		} catch (XmlPullParserException e) {
			throw new CyvelorSerializeException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new CyvelorSerializeException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new CyvelorSerializeException(e.getMessage());
		} catch (IOException e) {
			throw new CyvelorSerializeException(e.getMessage());
		}
	}
}
