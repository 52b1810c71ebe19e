package net.dx.utils;

import android.util.Log;

import net.dx.lx.DebugConfig;

/**
 * The app's one log: debug and verbose lines are written only while DebugConfig.DEBUG is set,
 * everything else always.
 */
public final class LogUtil {

	/**
	 * This is the tag for the Throwable overloads, which take no tag of their own.
	 */
	private static final String DEFAULT_TAG = "lx";

	private LogUtil() {
	}

	public static void d(String tag, String msg) {
		if (DebugConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void verbose(String tag, String msg) {
		if (DebugConfig.DEBUG) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void log(String tag, String msg) {
		d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void error(Throwable t) {
		// The Throwable is also passed as its own argument, so its stack trace is logged.
		Log.e(DEFAULT_TAG, String.valueOf(t), t);
	}

	public static void log(Throwable t) {
		error(t);
	}

	public static void logError(Throwable t) {
		error(t);
	}

	public static void logException(Throwable t) {
		error(t);
	}

	public static void printException(Throwable t) {
		error(t);
	}
}
