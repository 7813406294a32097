/*
 * Wraps Apache HttpClient to send POST requests whose response body is parsed as JSON.
 * getRequestByJSON builds a POST with the given entity and a fresh client, then hands both to
 * getResultByJSONObject. That method sets the user agent and timeouts, executes the request, reads
 * the body as UTF-8 through retrieveInputStream and parses it. Protocol and IO failures come back
 * as a JSONException with a localized message. The client's connection manager is shut down in
 * every case.
 */
package com.cyvelor.utils;

import android.content.Context;
import android.util.Log;

import com.cyvelor.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static final String USER_AGENT = "Mozilla/4.5";
	
	
	public static HttpGet getHttpGet(String url) {
		return new HttpGet(url);
	}

	public static HttpPost getHttpPost(String url) {
		return new HttpPost(url);
	}

	/**
	 * Each call builds a new DefaultHttpClient; the caller owns the response and its entity.
	 */
	public static HttpResponse getHttpResponse(HttpGet request)
			throws ClientProtocolException, IOException {
		return new DefaultHttpClient().execute(request);
	}

	public static HttpResponse getHttpResponse(HttpPost request)
			throws ClientProtocolException, IOException {
		return new DefaultHttpClient().execute(request);
	}

	
	public static JSONObject getRequestByJSON(Context context, String url, HttpEntity requestData ) throws JSONException {
		HttpPost request = getHttpPost( url );
		request.setEntity( requestData );
		HttpClient httpClient = new DefaultHttpClient( new BasicHttpParams() );
		return getResultByJSONObject( context, request, httpClient );
	}
	
	public static JSONObject getResultByJSONObject( Context context, 
			HttpPost request, HttpClient httpClient )
	  throws JSONException {

		JSONObject resultJson;
		request.setHeader("User-Agent", USER_AGENT);
		try {
			
			// Values are in milliseconds: 50 s to connect and 120 s between reads.
			httpClient.getParams().setIntParameter("http.connection.timeout", 50000);
			httpClient.getParams().setIntParameter("http.socket.timeout", 120000);
			
			HttpResponse httpResponse = httpClient.execute(request);
			// The status code is only logged; the body is parsed whatever the status, so a
			// non-JSON error page fails in the JSONObject constructor.
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			Log.d( TAG, "statuscode = " + statusCode );
			String result = retrieveInputStream(httpResponse.getEntity());
			resultJson = new JSONObject(result);
        }catch (ClientProtocolException e) {
			e.printStackTrace();
			// Network errors are rethrown as JSONException, so callers catch a single exception
			// type and get a displayable message.
			throw new JSONException( context.getString(R.string.error_network_exception) );
		} catch (IOException e) {
			throw new JSONException( context.getString(R.string.error_network_timeout) );
		}finally{
			// This runs after the body has been fully read inside the try, so the connection is
			// not closed mid-read.
			httpClient.getConnectionManager().shutdown();
		}
		return resultJson;
	}
	
	public static String retrieveInputStream(HttpEntity httpEntity) throws IOException {
		// The content length sets both the initial StringBuffer capacity and the read chunk size.
		int length = (int) httpEntity.getContentLength();
		// the number of bytes of the content, or a negative number if unknown. 
		//If the content length is known but exceeds Integer.MAX_VALUE, 
		//a negative number is returned.
		if (length < 0) {
			// An unknown or too-large length falls back to 10000 characters.
			length = 10000;
		}
		StringBuffer stringBuffer = new StringBuffer(length);
		try {
			InputStreamReader inputStreamReader = new InputStreamReader( httpEntity.getContent(), "UTF-8");
			char buffer[] = new char[length];
			int count;
			// Reads at most length characters per pass; with a length of 0 it reads nothing and
			// returns an empty string.
			while ((count = inputStreamReader.read(buffer, 0, length)) > 0 ) {
				stringBuffer.append(buffer, 0, count);
			}
			// Reading to end of stream and consuming the entity releases the connection.
			httpEntity.consumeContent();
		} catch (UnsupportedEncodingException e) {
			// Encoding and state errors are only logged, and whatever was read so far is returned,
			// possibly an empty string.
			Log.e( TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e( TAG, e.getMessage() );
		} catch (IOException e) {
			Log.e( TAG, e.getMessage() );
			// a timeout or reset reaches the caller as such, not as a partial body
			throw e;
		}
		return stringBuffer.toString();
	}
	
}
