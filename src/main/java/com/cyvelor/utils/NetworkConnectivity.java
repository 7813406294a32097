package com.cyvelor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.cyvelor.R;

/**
 * Whether the phone has a network connection.
 */
public class NetworkConnectivity {

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No manager or no active network counts as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Like isConnected, and tells the user when there is no connection. */
	public static boolean checkNetwork(Context context) {
		if (isConnected(context)) {
			return true;
		}
		// Needs a thread with a Looper, such as the UI thread, to show the toast.
		Toast.makeText(context, R.string.http_api_err_network_unable, Toast.LENGTH_LONG).show();
		return false;
	}
}
