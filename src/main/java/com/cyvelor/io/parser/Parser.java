package com.cyvelor.io.parser;

import com.cyvelor.exception.CyvelorParseException;
import com.cyvelor.io.type.BaseDataType;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns a stream into one data object; the throws clause covers both JSON and XML parsers.
 */
public interface Parser<T extends BaseDataType> {

	/**
	 * parses the given stream into a data object.
	 * 
	 * @param inStream
	 *            the input stream to be parsed.
	 * @return the parsed data object.
	 * @throws IOException
	 * @throws JSONException 
	 * @throws CyvelorParseException
	 */
	T parse(InputStream inStream) throws IOException, JSONException, XmlPullParserException, CyvelorParseException;

}
