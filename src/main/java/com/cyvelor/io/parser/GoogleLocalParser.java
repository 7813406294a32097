/*
 * Maps the "results" array under "responseData" of a local search reply to a LocationInfoList.
 * Each result becomes one LocationInfo with its title, position, address parts and up to two phone
 * lines; a missing required key makes org.json throw JSONException.
 */
package com.cyvelor.io.parser;

import com.google.android.maps.GeoPoint;
import com.cyvelor.io.type.LocationInfo;
import com.cyvelor.io.type.LocationInfoList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLocalParser extends AbstractJsonParser<LocationInfoList> {
	
	/**
	 * Parses the local search results into a location list.
	 * @param jsonResult the JSON response to parse
	 * @return the found locations
	 */
	@Override
	protected LocationInfoList parseInner(JSONObject jsonResult) throws JSONException {
		
		JSONArray jsonArray = jsonResult.getJSONObject("responseData").getJSONArray("results");

		LocationInfoList searchResult = new LocationInfoList();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			LocationInfo resultInfo = new LocationInfo();
			resultInfo.mTitle = obj.getString("titleNoFormatting");
			// Degrees are scaled to whole microdegrees and truncated toward zero, e.g. "30.25"
			// becomes 30250000.
			int lat = (int) (Double.valueOf(obj.getString("lat")) * 1E6);
			int lng = (int) (Double.valueOf(obj.getString("lng")) * 1E6);
			resultInfo.mLocationType = 10000;
			resultInfo.mPoint = new GeoPoint(lat, lng);

			resultInfo.mCity = obj.getString("city");
			resultInfo.mRegion = obj.getString("region");
			resultInfo.mStreetAddress = obj.getString("streetAddress");
			
			JSONArray phoneNumbers = obj.optJSONArray("phoneNumbers");
			if (phoneNumbers != null) {
				// Only the first two numbers are kept, each as "type: number" with an empty type
				// shown as "Tel" and lines joined by a newline, e.g. "Tel: 111\nFax: 222"; without
				// the array the field stays unset.
				for (int j = 0; j < phoneNumbers.length() && j < 2; j++) {
					JSONObject numberObj = phoneNumbers.getJSONObject(j);
					String type = numberObj.getString("type");
					if (type == null || type.equals("")) {
						type = "Tel";
					}
					if (j == 0) {
						resultInfo.mPhoneNumbers = type;
					} else {
						resultInfo.mPhoneNumbers += "\n";
						resultInfo.mPhoneNumbers += type;
					}
					resultInfo.mPhoneNumbers += ": ";
					resultInfo.mPhoneNumbers += numberObj.getString("number");
				}
			}
			searchResult.add(resultInfo);
		}
		return searchResult;
	}
}
