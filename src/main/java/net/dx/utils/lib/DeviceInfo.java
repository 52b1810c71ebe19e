/*
 * Gives the device identifier sent to the store server, falling back from the telephony IMEI to
 * the Android id.
 */
package net.dx.utils.lib;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device's identity as the store server knows it.
 */
public class DeviceInfo {

	/**
	 * The IMEI when the system gives it, else the Android id, else "".
	 */
	@SuppressWarnings("deprecation")
	public static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			// Newer systems keep the IMEI from apps.
		}
		if (imei == null || imei.length() == 0) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Never null: with neither identifier available the result is "".
		return imei == null ? "" : imei;
	}
}
