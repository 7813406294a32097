/*
 * Builds GET and POST requests with their pairs URL-encoded in UTF-8, runs them on the
 * constructor's client, and returns either the reply body as text or what a parser makes of it.
 * Both doHttpRequest forms go through execute, which sets the user agent and accepts only status
 * 200 or 206. Each releases its connection in a finally block. Status, I/O and parse failures
 * become CyvelorNetworkException or CyvelorParseException, with a localized message and the
 * cause's text as the extra.
 */
package com.cyvelor.io.http;

import android.content.Context;

import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.exception.CyvelorNetworkException;
import com.cyvelor.exception.CyvelorParseException;
import com.cyvelor.io.parser.Parser;
import com.cyvelor.io.type.BaseDataType;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Builds the app's HTTP requests and runs them, turning failures into the app's exceptions.
 */
public abstract class AbstractHttpApi {

	/**
	 * Used for both the connect timeout and the socket read timeout: 60 * 1000 = 60000 ms, one
	 * minute each.
	 */
	private static final int TIMEOUT_MILLIS = 60 * 1000;
	private static final String CHARSET = "UTF-8";

	private final DefaultHttpClient mHttpClient;
	private final String mUserAgent;

	public AbstractHttpApi(DefaultHttpClient httpClient, String userAgent) {
		mHttpClient = httpClient;
		mUserAgent = userAgent;
	}

	/**
	 * A client that honours the JVM's proxy setting (http.proxyHost, http.proxyPort).
	 */
	public static DefaultHttpClient createHttpClient() {
		DefaultHttpClient client = new SystemDefaultHttpClient() {
			@Override
			protected ClientConnectionManager createClientConnectionManager() {
				// Plain http only: the app calls no https URL, and the https scheme's socket factory
				// is android-all's own SSLSocketFactory under Robolectric, which lacks what httpclient calls.
				SchemeRegistry schemes = new SchemeRegistry();
				schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
				return new PoolingClientConnectionManager(schemes);
			}
		};
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLIS);
		return client;
	}

	/** A GET of the url with the pairs as its query; a pair with a null value is sent by name. */
	public HttpGet createHttpGet(String url, NameValuePair... nameValuePairs) {
		return new HttpGet(url + "?" + URLEncodedUtils.format(Arrays.asList(nameValuePairs), CHARSET));
	}

	/** A POST of the url with the pairs as its form. */
	public HttpPost createHttpPost(String url, NameValuePair... nameValuePairs) {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(nameValuePairs), CHARSET));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run;
			// rethrowing it unchecked keeps the exception out of the signature.
			throw new IllegalStateException(e);
		}
		return post;
	}

	/** Runs the request and returns the reply's body. */
	public String doHttpRequest(HttpRequestBase request) throws CyvelorNetworkException {
		try {
			// The whole body is read into one string; UTF-8 is used only when the reply's
			// Content-Type names no charset.
			return EntityUtils.toString(execute(request).getEntity(), CHARSET);
		} catch (IOException e) {
			throw networkException(e);
		} finally {
			// Runs on success and on every failure, including the status failure thrown inside
			// execute.
			request.releaseConnection();
		}
	}

	/** Runs the request and parses the reply's body. */
	public BaseDataType doHttpRequest(HttpRequestBase request, Parser<? extends BaseDataType> parser)
			throws CyvelorNetworkException, CyvelorParseException {
		Context context = CyvelorApplication.getContext();
		try {
			InputStream in = execute(request).getEntity().getContent();
			try {
				// The parser reads the body straight from the stream, and the inner finally closes
				// the stream even when parsing throws.
				return parser.parse(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw networkException(e);
		} catch (JSONException e) {
			throw new CyvelorParseException(context.getString(R.string.http_api_err_format_gson), e.getMessage());
		} catch (XmlPullParserException e) {
			throw new CyvelorParseException(context.getString(R.string.http_api_err_format_xml), e.getMessage());
		} finally {
			request.releaseConnection();
		}
	}

	/** Runs the request; a reply other than 200 OK or 206 Partial Content fails. */
	private HttpResponse execute(HttpRequestBase request) throws IOException, CyvelorNetworkException {
		request.setHeader("User-Agent", mUserAgent);
		// Without the Expect: 100-continue handshake, a POST sends its body at once instead of
		// waiting for the server's interim reply.
		HttpProtocolParams.setUseExpectContinue(request.getParams(), false);
		HttpResponse response = mHttpClient.execute(request);
		int status = response.getStatusLine().getStatusCode();
		if (status == 200 || status == 206) {
			return response;
		}
		// The error reply's body is drained so its connection can be reused before the exception
		// leaves.
		EntityUtils.consumeQuietly(response.getEntity());
		Context context = CyvelorApplication.getContext();
		int message;
		switch (status) {
		case 400:
			message = R.string.http_api_err_status_code_400;
			break;
		case 401:
			message = R.string.http_api_err_status_code_401;
			break;
		case 404:
			message = R.string.http_api_err_status_code_404;
			break;
		case 500:
			message = R.string.http_api_err_status_code_500;
			break;
		default:
			message = R.string.http_api_err_status_code_other;
		}
		throw new CyvelorNetworkException(context.getString(message), status + " " + request.getURI());
	}

	private static CyvelorNetworkException networkException(IOException e) {
		Context context = CyvelorApplication.getContext();
		int message = R.string.http_api_err_network_io;
		// Connect and read timeouts share one message; any other I/O failure keeps the general
		// network message.
		if (e instanceof UnknownHostException) {
			message = R.string.http_api_err_server_not_found;
		} else if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
			message = R.string.http_api_err_network_time_out;
		}
		return new CyvelorNetworkException(context.getString(message), e.getMessage());
	}
}
