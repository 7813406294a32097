/*
 * Copies the code, message and error message from the reply's nested "result" object into an
 * HttpResult; any missing key raises JSONException.
 */
package com.cyvelor.io.parser;

import com.cyvelor.io.type.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResultParser extends AbstractJsonParser<HttpResult> {

	@Override
	protected HttpResult parseInner(JSONObject jsonResult) throws JSONException {
		JSONObject jObj = jsonResult.getJSONObject("result");
		
		HttpResult result = new HttpResult();
		
		result.mResultCode = jObj.getInt("result_code");
		result.mResultMsg = jObj.getString("result_msg");
		result.mErrorMsg = jObj.getString("error_msg");
		
		return result;
	}
}
