/*
 * Small static helpers for download rows and launching apps; sizes are formatted through
 * StringUtils.formatFileSizeTwoDecimals.
 */
package net.dx.utils.lib;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dx.utils.LogUtil;

/**
 * Progress and speed text for download rows, launching an installed app, and URL encoding.
 */
public class AppUtils {

	static final String TAG = AppUtils.class.getSimpleName();

	/**
	 * Whole percent of progress in size, 0 while the size is unknown. For example, 512 of 2048
	 * gives 25.
	 */
	public static int getPercent(long progress, long size) {
		if (size <= 0) {
			return 0;
		}
		// Integer division truncates, so 1023 of 2048 gives 49, not 50.
		return (int) (progress * 100 / size);
	}

	/** For example, "1.00MB/4.00MB". */
	public static String formatProgress(long progress, long size) {
		return StringUtils.formatFileSizeTwoDecimals(progress) + "/" + StringUtils.formatFileSizeTwoDecimals(size);
	}

	/** speed is in bytes per second; for example, 1536 gives "1.50KB/s". */
	public static String formatSpeed(float speed) {
		// The fraction of a byte is dropped first, so 1536.9 bytes per second still shows
		// "1.50KB/s".
		return StringUtils.formatFileSizeTwoDecimals((long) speed) + "/s";
	}

	/**
	 * Opens the package's launcher activity. Returns false when it has none or it can't start.
	 */
	public static boolean launchApp(Context context, String pkg) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			LogUtil.d(TAG, "no launcher activity in " + pkg);
			return false;
		}
		// Needed because the context may not be an Activity, and starting an activity from
		// elsewhere requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			LogUtil.logException(e);
			return false;
		}
	}

	/**
	 * Encodes the characters of url outside printable ASCII (and spaces), leaving the URL's own
	 * syntax as it is. For example, "http://h/a b/应用.apk" gives "http://h/a%20b/%E5%BA%94%E7%94%A8.apk".
	 */
	public static String urlEncode(String url, String charset) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Spaces become "%20" here because URLEncoder would turn them into "+", which a URL
			// path keeps literally.
			if (c == ' ') {
				sb.append("%20");
			} else if (c > 0x20 && c < 0x7f) {
				sb.append(c);
			} else {
				// Characters 0x21 to 0x7e pass through unchanged, "%", "?" and "/" included;
				// control characters, DEL and anything beyond ASCII are encoded one code point at
				// a time.
				int end = i + 1;
				// A high surrogate is taken together with the next char so the charset sees a
				// whole code point rather than half of one.
				if (Character.isHighSurrogate(c) && end < url.length()) {
					end++;
				}
				sb.append(URLEncoder.encode(url.substring(i, end), charset));
				// Setting i to the last char consumed lets the loop's own increment move past the
				// pair.
				i = end - 1;
			}
		}
		return sb.toString();
	}
}
