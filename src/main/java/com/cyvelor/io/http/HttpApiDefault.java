package com.cyvelor.io.http;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP API with the app's default behaviour.
 */
public class HttpApiDefault extends AbstractHttpApi {

	public HttpApiDefault(DefaultHttpClient httpClient, String userAgent) {
		super(httpClient, userAgent);
	}
}
