/*
 * Reports the device model string, as "" when the platform gives none.
 */
package net.dx.utils.lib;

import android.os.Build;

/**
 * The phone's model ("pattern") as sent to the store server.
 */
public class PatternHelper {

	public static String getPattern() {
		return Build.MODEL == null ? "" : Build.MODEL;
	}
}
