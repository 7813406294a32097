/*
 * Reads the whole stream as text, builds a JSONObject from it and hands that to parseInner, which
 * each subclass implements to map the object to its own data type. Input and JSON errors are
 * logged under one tag and rethrown unchanged, so callers still receive the original exception.
 */
package com.cyvelor.io.parser;

import android.util.Log;

import com.cyvelor.io.type.BaseDataType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJsonParser<T extends BaseDataType> implements
		Parser<T> {

	private static final String TAG = "AbstractJsonParser";

	@Override
	public T parse(InputStream inputStream) throws IOException, JSONException {

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					inputStream));
			String line;
			StringBuffer sb = new StringBuffer("");

			try {
				// readLine strips line breaks, so lines are joined with nothing between them.
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}

				in.close();
			} finally {
				in.close();
			}
			JSONObject jsonResult = new JSONObject(sb.toString());
			return parseInner(jsonResult);
		} catch (JSONException je) {
			Log.e(TAG, "JSONException: " + je.getMessage());
			throw je;
		} catch (IOException ie) {
			Log.e(TAG, "IOException: " + ie.getMessage());
			throw ie;
		}

	}

	protected abstract T parseInner(JSONObject jsonResult) throws JSONException;
}
