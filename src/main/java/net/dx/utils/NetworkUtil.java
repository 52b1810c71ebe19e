/*
 * Each check reads the active network again from ConnectivityManager when it is called, and
 * nothing is cached between calls. If there is no manager or no active network, every check
 * returns false.
 */
package net.dx.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The type of the active network.
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network counts as wifi only when it is connected as well, so one that is still
		// connecting gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobile(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
