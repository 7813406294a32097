/*
 * Wraps the app's server endpoints and several map web services behind blocking calls that build a
 * request, send it through one shared HTTP client, and turn the reply into a return value or an
 * exception. The public request methods first check connectivity. Server calls post a JSON object
 * as a single form field and read a "result" field from the JSON reply. Server URLs join the
 * static base URL set in the constructor with a relative path, so that base must be set before any
 * server call. Map calls go through the inner adapter, which keeps the last search's keyword,
 * point, span and page so that searchNextPage can continue a search that searchLocal started.
 */
package com.cyvelor.io.http;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.exception.CyvelorErrorResult;
import com.cyvelor.exception.CyvelorException;
import com.cyvelor.exception.CyvelorNetworkException;
import com.cyvelor.exception.CyvelorParseException;
import com.cyvelor.io.parser.DownloadFileInfoListParser;
import com.cyvelor.io.parser.GoogleLocalParser;
import com.cyvelor.io.parser.KmlParser;
import com.cyvelor.io.type.DownloadFileInfoList;
import com.cyvelor.io.type.Kml;
import com.cyvelor.io.type.LocationInfoList;
import com.cyvelor.utils.NetworkConnectivity;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyvelorHttpApi {
	
	private static final String TAG = "CyvelorHttpApi";

	/**
	 * Relative paths that fullUrl prefixes with mApiBaseUrl; URL_FIX_LOCATION and the adapter's
	 * URLs are absolute and are used as they are.
	 */
	private static final String URL_API_REGISTER = "mobile/register.jspx";
	
	private static final String URL_API_LOGIN = "mobile/login.jspx";
	
	private static final String URL_API_TOUR_DOWNLOAD_LIST = "mobile/tourDownload.jspx";
	
	private static final String URL_API_GET_FRIEND_EVENT = "mobile/friendevent.jspx";
	
	private static final String URL_API_GET_LOCAL_NEWS = "mobile/localnews.jspx";
	
	private static final String URL_API_MBLOG_PULISH = "mobile/mblogpublish.jspx";
	
	private static final String URL_API_GET_LOCAL_FRIEND_EVENT = "mobile/localfriendevent.jspx";
	
	private static final String URL_API_VOUCHER_REQUEST = "phonecode/phoneCode.html";
	
	private final static String URL_FIX_LOCATION = "http://geo-offset.example/goffset/goffset1.php";
	
	/**
	 * Created once per instance and passed to HttpApiDefault, so every request from this object,
	 * including the adapter's, goes over this one client.
	 */
	private final DefaultHttpClient mHttpClient = AbstractHttpApi.createHttpClient();

	private HttpApiDefault mHttpApi;
	private HttpGoogleMapAdapter mGoogleMapApi;
	
	private Context mAppContext;
	
	/**
	 * Static, so each new CyvelorHttpApi overwrites the base URL seen by every instance.
	 */
	public static String mApiBaseUrl;
	
	public CyvelorHttpApi(String apiBaseUrl, String userAgent) {
		mApiBaseUrl = apiBaseUrl;
		Log.d(TAG, "base url " + mApiBaseUrl);
		mHttpApi = new HttpApiDefault(mHttpClient, userAgent);
		mGoogleMapApi = new HttpGoogleMapAdapter(mHttpApi);
		// The application context serves two purposes: looking up localized error strings and
		// testing connectivity.
		mAppContext = CyvelorApplication.getContext();
	}

	private String fullUrl(String uri) {
		// Plain concatenation with no separator, and the paths have no leading slash, so the base
		// must end in a slash for the two to join.
		return mApiBaseUrl + uri;
	}
	
	/**
	 * Returns 1 only on success; codes 2 to 4 and any other value are raised as CyvelorErrorResult
	 * with a localized message.
	 */
	public int login(String userName, String password) 
			throws CyvelorErrorResult, CyvelorNetworkException, CyvelorParseException {
		int ret = 0;
			
		try {
			// Called inside the try, but only JSONException is caught below, so the offline
			// CyvelorNetworkException reaches the caller unchanged.
			checkNetwork();
			
			JSONObject userinfo = new JSONObject();			
			userinfo.put("user_name", userName);
			userinfo.put("password", password);
			
			// The credentials travel as one form field, user_info, whose value is the JSON text
			// holding user_name and password.
			HttpPost post = mHttpApi.createHttpPost(fullUrl(URL_API_LOGIN), new BasicNameValuePair("user_info", userinfo.toString()));
			// A reply that is not a JSON object, or that lacks an integer result, raises
			// JSONException, which the catch below turns into CyvelorParseException.
			JSONObject res = new JSONObject(mHttpApi.doHttpRequest(post));
			ret = res.getInt("result");
			
			switch(ret) {
				case 1: 
					break;		
				case 2:
					throw new CyvelorErrorResult(mAppContext.getString(R.string.msg_login_error_account_not_exist));
				case 3:
					throw new CyvelorErrorResult(mAppContext.getString(R.string.msg_login_error_password_not_correct));
				case 4:
					throw new CyvelorErrorResult(mAppContext.getString(R.string.msg_server_exception));
				default: 
					// Unknown codes also carry the raw number as text, so a reply code of 7 is
					// passed as "7".
					throw new CyvelorErrorResult(mAppContext.getString(R.string.http_api_err_unrecogonized_return_result), ret + "");
			}
			
		} catch(JSONException e) {
			throw new CyvelorParseException(mAppContext.getString(R.string.http_api_err_format_gson), e.getMessage());
		}
		
		return ret;
	}
	
	public int register(String acct, String email, String password)
		throws CyvelorParseException, CyvelorNetworkException, CyvelorErrorResult {
		// Same protocol as login with email added to user_info; each code from 2 to 4, and any
		// other value, maps to its own localized CyvelorErrorResult.
		int ret = 0;
		
		try {
			checkNetwork();
			
			JSONObject userinfo = new JSONObject();			
			userinfo.put("user_name", acct);
			userinfo.put("password", password);
			userinfo.put("email", email);
			
			HttpPost post = mHttpApi.createHttpPost(fullUrl(URL_API_REGISTER), new BasicNameValuePair("user_info", userinfo.toString()));
			JSONObject res = new JSONObject(mHttpApi.doHttpRequest(post));
			ret = res.getInt("result");
			
			switch(ret) {
				case 1: 
					ret = res.getInt("result");
					break;		
				case 2:
					throw new CyvelorErrorResult(mAppContext.getString(R.string.msg_create_account_err_existed));
				case 3:
					throw new CyvelorErrorResult(mAppContext.getString(R.string.msg_create_email_err_existed));
				case 4:
					throw new CyvelorErrorResult(mAppContext.getString(R.string.msg_server_exception));
				default: 
					throw new CyvelorErrorResult(mAppContext.getString(R.string.http_api_err_unrecogonized_return_result), ret + "");
			}
			
		} catch(JSONException e) {
			throw new CyvelorParseException(mAppContext.getString(R.string.http_api_err_format_gson), e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Requests one page of the tour download list. pageNum, pageSize and newsType are sent
	 * unchanged as page, count and status inside the tour_download field. The reply goes to
	 * DownloadFileInfoListParser rather than being read here.
	 */
	public DownloadFileInfoList downloadTourFileList(int pageNum, int pageSize, int newsType)  
		throws CyvelorNetworkException, CyvelorParseException, CyvelorErrorResult  {
		
		try {
			checkNetwork();
			
			JSONObject tourListRequest = new JSONObject();			
			tourListRequest.put("page", pageNum);
			tourListRequest.put("count", pageSize);
			tourListRequest.put("status", newsType);
		
			HttpPost post = mHttpApi.createHttpPost(fullUrl(URL_API_TOUR_DOWNLOAD_LIST), new BasicNameValuePair("tour_download", tourListRequest.toString()));
			return (DownloadFileInfoList) mHttpApi.doHttpRequest(post, new DownloadFileInfoListParser());
			
		} catch(JSONException e) {
			throw new CyvelorParseException(mAppContext.getString(R.string.http_api_err_format_gson), e.getMessage());
		}
		
	}
    
	/**
	 * Handled failures do not propagate. On a bad reply, an offline device, an interruption, or
	 * after 10 replies of "0,0", the same input Location is returned. Only a reply that parses
	 * yields a new Location.
	 */
	public Location getFixedLocation(Location location) {
		Location nLocation = location;
		try {
            checkNetwork();
			// Built once and reused for every attempt; the latitude and longitude are sent as
			// their default Java decimal text.
			HttpGet httpGet = mHttpApi.createHttpGet(URL_FIX_LOCATION, 
															new BasicNameValuePair("lat", location.getLatitude() + ""),
															new BasicNameValuePair("lon", location.getLongitude() + ""));
			int attemp = 0;
			// the service answers "0,0" while it is not ready yet; retry up to 10 times
			while (attemp < 10) {
				String result = mHttpApi.doHttpRequest(httpGet);
				Log.e(TAG, "getFixedLocation result=" + result);
				// The reply is split at its first comma, so "31.2,121.4" gives 31.2 and 121.4,
				// while "1,2,3" leaves "2,3" for the longitude. Double.parseDouble then throws
				// NumberFormatException, and the caught exception yields the input location.
				int index = result.indexOf(",");
				if (result.trim().equals("0,0")) {
					// Waits one second between attempts, so an unready service can block the
					// calling thread for about ten seconds.
					Thread.sleep(1000);
					attemp++;
					continue;
				}
				if (index < 0) {
					// Raised only to reach the catch below, which logs it and returns the
					// unchanged location.
					throw new CyvelorNetworkException("bad result format");
				}
				double lat = Double.parseDouble(result.substring(0, index));
				double lon = Double.parseDouble(result.substring(index + 1));
				// The copy constructor keeps the input's other fields, such as provider and time,
				// and leaves the input object untouched.
				nLocation = new Location(location);
				nLocation.setLatitude(lat);
				nLocation.setLongitude(lon);
				break;
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad result result");
			return nLocation;
		}
		catch (CyvelorNetworkException net) {
			Log.e(TAG, net.getMessage() + net.getExtra());
			return nLocation;
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return nLocation;
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
			return nLocation;
		}
		return nLocation;
	}
    
    /**
     * Called first in every public request so no request is built while offline; the caller gets a
     * CyvelorNetworkException with a readable message.
     */
    private void checkNetwork() throws CyvelorNetworkException {
        if (!NetworkConnectivity.isConnected(mAppContext)) {
            throw new CyvelorNetworkException(mAppContext.getString(R.string.http_api_err_network_unable));
        }
    }
    
    public String getAddressFromGoogleMapApi(double lat, double lon) {
    	try {
            checkNetwork();
            // The adapter checks connectivity again and catches its own JSON and parse failures,
            // returning null; this layer adds a null return for the offline case.
            return mGoogleMapApi.getAddressFromGoogleMapApi(lat, lon);
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad result result");
		}
		catch (CyvelorNetworkException net) {
			Log.e(TAG, net.getMessage() + net.getExtra());
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
    }
    
    /**
     * Starts a new search from the first page. Parse failures give null; I/O failures are rethrown
     * as CyvelorNetworkException.
     */
    public LocationInfoList searchLocal(String keyWord, GeoPoint pt, String sspn) throws CyvelorException {
    	try {
            checkNetwork();
            // Paging restarts at the first page. A null or blank keyword returns null without any
            // request.
            return mGoogleMapApi.searchLocal(keyWord, pt, sspn);
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad result result");
		}
		catch (ParseException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new CyvelorNetworkException(e.getMessage());
		}
		return null;
    }
    
    /**
     * Continues the cached search one page further. The page counter is raised before the request,
     * so it stays raised even when the result is null or an exception follows.
     */
    public LocationInfoList searchNextPage() throws CyvelorException {
    	try {
    		checkNetwork();
    		return mGoogleMapApi.searchNextPage();
     	} catch (NumberFormatException e) {
 			Log.e(TAG, "bad result result");
 		}
 		catch (ParseException e) {
 			Log.e(TAG, e.getMessage());
 		} catch (IOException e) {
 			Log.e(TAG, e.getMessage());
 			throw new CyvelorNetworkException(e.getMessage());
 		}
 		return null;
    }
    
    public Kml searchRoute(GeoPoint fromPt, GeoPoint toPt, int routeType) throws CyvelorException {
    	try {
            checkNetwork();
            // Goes straight to the adapter's doSearchRoute; a null point on either end gives null.
            return mGoogleMapApi.doSearchRoute(fromPt, toPt, routeType);
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad result result");
		}
		catch (ParseException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new CyvelorNetworkException(e.getMessage());
		}
		return null;
    }
    
    /**
     * Returns the "result" field as a string; a missing field raises CyvelorParseException.
     */
    public String getVoucher(String mobile, int id) throws CyvelorErrorResult, CyvelorNetworkException, CyvelorParseException {
    	try {
    		checkNetwork();
    		JSONObject mobileJsObj = new JSONObject();
    		// The phone number and id go as telphone and code_num inside the phoneinfo field.
    		// Unlike login, the returned result is not checked against any code list.
    		mobileJsObj.put("telphone", mobile);
    		mobileJsObj.put("code_num", id);
    		
    		HttpPost post = mHttpApi.createHttpPost(fullUrl(URL_API_VOUCHER_REQUEST), new BasicNameValuePair("phoneinfo", mobileJsObj.toString()));
			JSONObject res = new JSONObject(mHttpApi.doHttpRequest(post));
			return res.getString("result");
    		
    	} catch (JSONException err) {
    		throw new CyvelorParseException(mAppContext.getString(R.string.http_api_err_format_gson), err.getMessage());
    	}       
    }
    
	/**
	 * Inner, non-static class: it uses the outer mHttpApi and checkNetwork, so it only exists with
	 * a CyvelorHttpApi.
	 */
	public class HttpGoogleMapAdapter {
		/**
		 * Route types for doSearchRoute. RT_CAR, and any value not listed here, leaves the dirflg
		 * value null.
		 */
		public final static int RT_CAR = 1;
		public final static int RT_PUBLIC = 2;
		public final static int RT_WALK = 3;
		public final static int RT_BIKE = 4;
		
		/**
		 * Holds the same HttpApiDefault as the outer mHttpApi, because the outer constructor
		 * passes it in; the methods below use both names for it.
		 */
		private HttpApiDefault mHttpClient;
		
		private static final String URL_GOOGEL_DITU_SERACH = "http://ditu.google.cn/maps";
		private static final String URL_GOOGLE_MAP_SEARCH = "http://ajax.googleapis.com/ajax/services/search/local";
		private static final String URL_GOOGLE_MAP_GET_ADDRESS = "http://maps.googleapis.com/maps/api/geocode/json";
		
		private static final String TAG = "HttpGoogleMapAdapter";
		
		/**
		 * The last non-blank search, replayed by searchNextPage. mCachedKeyWord starts as "", so a
		 * next-page call before any search sends nothing and returns null.
		 */
		private GeoPoint mCachedPoint;
		private String mCachedKeyWord;
		private String mCachedSspn;
		
		/**
		 * Zero-based page index. The request offset is mCachedStart * REQUEST_SIZE, so index 2
		 * asks for results starting at 16, eight at a time.
		 */
		private int mCachedStart;
		private static final int REQUEST_SIZE = 8;
		
		private HttpGoogleMapAdapter(HttpApiDefault httpClient) {
			mHttpClient = httpClient;
			mCachedKeyWord = "";
		}
		
		private String getAddressFromGoogleMapApi(double lat, double lon) {
			String address = null;
			try {
				checkNetwork();
				HttpGet httpGet = mHttpApi.createHttpGet(URL_GOOGLE_MAP_GET_ADDRESS, 
																new BasicNameValuePair("sensor", "false"),
																new BasicNameValuePair("language", "zh_cn"),
																new BasicNameValuePair("latlng", lat + "," + lon));
				String result = mHttpApi.doHttpRequest(httpGet);
				Log.e(TAG, "getAddressFromGoogleMapApi result=" + result);
				JSONObject obj = new JSONObject(result);
				// Only the first entry's formatted_address is used. An empty results array or a
				// missing key raises JSONException, and the method then returns null.
				JSONArray results = (JSONArray)obj.get("results");
				
				address = results.getJSONObject(0).getString("formatted_address");
				
			} catch (NumberFormatException e) {
				Log.e(TAG, "bad result result");
			}
			catch (CyvelorNetworkException net) {
				Log.e(TAG, net.getMessage() + net.getExtra());
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			return address;
		}
		
		private LocationInfoList searchLocal(String keyWord, GeoPoint geoPt,
													String sspn) throws CyvelorException, IOException {
			// Reset before searching so that a fresh keyword always starts at offset 0.
			mCachedStart = 0;
			return doSearchLocal(keyWord, geoPt, sspn);
		}
		
		private LocationInfoList searchNextPage() throws CyvelorException, IOException {
			mCachedStart++;
			return doSearchLocal(mCachedKeyWord, mCachedPoint, mCachedSspn);
		}
		
		private LocationInfoList doSearchLocal(String keyWord, GeoPoint geoPt,
												String sspn) throws CyvelorException, IOException {
			
			// Blank keywords skip both the request and the cache update, leaving any earlier
			// search intact for searchNextPage.
			if (keyWord != null && !keyWord.trim().equals("")) {
				mCachedKeyWord = keyWord;
				mCachedPoint = geoPt;
				mCachedSspn = sspn;
				String sll = null;
				if (geoPt != null) {
					// GeoPoint holds microdegrees, and the cast to double happens before the
					// division, so 31230416 becomes 31.230416 rather than being truncated. With no
					// point, sll stays null.
					sll = new StringBuilder().append(Double.toString((double) geoPt.getLatitudeE6()/1E6)).append(",")
					   						.append(Double.toString((double) geoPt.getLongitudeE6()/1E6)).toString();
				}
				HttpGet httpGet = mHttpClient.createHttpGet(URL_GOOGLE_MAP_SEARCH,
															new BasicNameValuePair("v", "1.0"),
															new BasicNameValuePair("rsz", Integer.toString(REQUEST_SIZE)),
															new BasicNameValuePair("start", Integer.toString(mCachedStart * REQUEST_SIZE)),
															new BasicNameValuePair("hl", "zh_cn"),
															new BasicNameValuePair("mrt", "localonly"),
															new BasicNameValuePair("q", keyWord),
															new BasicNameValuePair("sll", sll),
															new BasicNameValuePair("sspn", sspn));

				httpGet.addHeader("Referer", "www.tour-guide.example");
				return (LocationInfoList) mHttpClient.doHttpRequest(httpGet, new GoogleLocalParser());
			}
			return null;
		}
		
		// flag=b bike; r public transport; w walk; car sends no flag
		private Kml searchRoute(GeoPoint fromPt, GeoPoint toPt, int routeType) throws CyvelorException, IOException {
			return doSearchRoute(fromPt, toPt, routeType);
		}
		
		private Kml doSearchRoute(GeoPoint fromPt, GeoPoint toPt, int routeType) throws CyvelorException, IOException {
			String flag = null;
			if(routeType == RT_BIKE) {
				flag = "b";
			} else if (routeType == RT_PUBLIC) {
				flag = "r";
			} else if (routeType == RT_WALK) {
				flag = "w";
			}
			
			// Both endpoints are required; if either is null, no request is made and the method
			// returns null.
			if (fromPt != null && toPt != null) {
				String sll = new StringBuilder().append(Double.toString((double) fromPt.getLatitudeE6()/1E6)).append(",").append(Double.toString((double) fromPt.getLongitudeE6()/1E6)).toString();
				String ell = new StringBuilder().append(Double.toString((double) toPt.getLatitudeE6()/1E6)).append(",").append(Double.toString((double) toPt.getLongitudeE6()/1E6)).toString();
				// Both points become "lat,lon" text in degrees by the same microdegree division as
				// in doSearchLocal, and the reply is asked for as KML for KmlParser to read.
				HttpGet httpGet = mHttpClient.createHttpGet(URL_GOOGEL_DITU_SERACH,
																new BasicNameValuePair("f", "d"),
																new BasicNameValuePair("hl", "zh_cn"),
																new BasicNameValuePair("saddr", sll),
																new BasicNameValuePair("daddr", ell),
																new BasicNameValuePair("ie", "UTF8"),
																new BasicNameValuePair("om", "0"),
																new BasicNameValuePair("dirflg", flag),
																new BasicNameValuePair("output", "kml"));
				
				httpGet.addHeader("Referer", "www.tour-guide.example");
				return (Kml) mHttpClient.doHttpRequest(httpGet, new KmlParser());
			}	
			return null;
		}
	}
}
