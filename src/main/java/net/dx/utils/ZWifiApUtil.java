/*
 * Drives the device's Wi-Fi hotspot through WifiManager methods that the SDK does not expose,
 * found by reflection at run time. Every reflective call goes through call, which turns any
 * failure into null, and each public method maps null to a failed state or false. The clients are
 * read from an ARP table file rather than from WifiManager, and each one can be probed for
 * reachability. A ZWifiApUtil holds only its WifiManager, so instances may be made freely.
 */
package net.dx.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The Wi-Fi hotspot through WifiManager's hidden methods: its state, its configuration, turning it
 * on and off, and the clients connected to it.
 */
public class ZWifiApUtil {

	static final String TAG = ZWifiApUtil.class.getSimpleName();

	/** The hotspot's states, in the order of WifiManager's WIFI_AP_STATE_* values 10 to 14. */
	public enum WIFI_AP_STATE {
		WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
	}

	/** A device that the hotspot's ARP table lists. */
	public static class ClientInfo {
		public String ipAddress;
		public String macAddress;
		public String device;
		public boolean isReachable;

		@Override
		public boolean equals(Object o) {
			// Two clients match when their hardware addresses match ignoring case; a client whose
			// address is null equals no client, itself included.
			return o instanceof ClientInfo && macAddress != null && macAddress.equalsIgnoreCase(((ClientInfo) o).macAddress);
		}

		@Override
		public int hashCode() {
			// Upper-casing here matches the case-blind equals, so "aa:bb:.." and "AA:BB:.." land
			// in the same hash bucket.
			return macAddress == null ? 0 : macAddress.toUpperCase().hashCode();
		}
	}

	/**
	 * Where the kernel lists the devices it has seen, one a line after a header. The setting
	 * lx.arp.table replaces it (the Wi-Fi stand-in points it at the table it keeps).
	 */
	static String arpTable = "/proc/net/arp";

	private final WifiManager wifiManager;

	public ZWifiApUtil(Context context) {
		// The application context is used so the WifiManager does not keep an Activity alive.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Looks up a public WifiManager method by name and parameter types and invokes it; a missing
	 * method, a denied access or an exception thrown inside all end here, are logged, and give
	 * null.
	 */
	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method m = WifiManager.class.getMethod(name, types);
			return m.invoke(wifiManager, args);
		} catch (Exception e) {
			LogUtil.warn(TAG, name + ": " + e);
			return null;
		}
	}

	public WIFI_AP_STATE getWifiApState() {
		Object state = call("getWifiApState", new Class<?>[0]);
		// A failed reflective call counts as the FAILED state, so callers always get a value.
		return toApState(state == null ? WifiManager.WIFI_AP_STATE_FAILED : (Integer) state);
	}

	/** A WifiManager AP state value (as in getWifiApState and the AP state broadcast) as a WIFI_AP_STATE. */
	public static WIFI_AP_STATE toApState(int s) {
		// WifiManager's values start at 10 (disabling); older releases counted from 0.
		s = s >= WifiManager.WIFI_AP_STATE_DISABLING ? s - WifiManager.WIFI_AP_STATE_DISABLING : s;
		// For example 13 becomes 3, ENABLED; an older 3 stays 3, also ENABLED; anything left
		// outside 0 to 4, such as 20 or a negative value, becomes FAILED.
		return s >= 0 && s < WIFI_AP_STATE.values().length ? WIFI_AP_STATE.values()[s] : WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
	}

	public boolean isWifiApEnabled() {
		return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
	}

	public WifiConfiguration getWifiApConfiguration() {
		return (WifiConfiguration) call("getWifiApConfiguration", new Class<?>[0]);
	}

	/**
	 * Turns the hotspot on with config, or off. Wi-Fi is turned off first, since the two cannot
	 * run together. Releases without setWifiApEnabled have startSoftAp / stopSoftAp instead.
	 */
	public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		// Only when turning on is Wi-Fi switched off; turning the hotspot off leaves Wi-Fi as it
		// is.
		if (enabled && wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
		Object done = call("setWifiApEnabled", new Class<?>[] { WifiConfiguration.class, boolean.class }, config, enabled);
		// Null means setWifiApEnabled was missing or failed, so the softAp pair is tried instead;
		// stopSoftAp takes no configuration.
		if (done == null) {
			done = enabled ? call("startSoftAp", new Class<?>[] { WifiConfiguration.class }, config)
					: call("stopSoftAp", new Class<?>[0]);
		}
		// Only a returned Boolean true counts; null or any other result gives false.
		return Boolean.TRUE.equals(done);
	}

	/**
	 * The devices in the ARP table with a hardware address; with onlyReachables, only those that
	 * answer within reachableTimeout milliseconds.
	 */
	public ArrayList<ClientInfo> getClientList(boolean onlyReachables, int reachableTimeout) {
		ArrayList<ClientInfo> result = new ArrayList<ClientInfo>();
		BufferedReader br = null;
		try {
			// The system property, when set, overrides the default path, which lets the table be
			// read from another file.
			br = new BufferedReader(new FileReader(System.getProperty("lx.arp.table", arpTable)));
			// This first read discards the header line, so the loop sees only device rows.
			String line = br.readLine();
			while ((line = br.readLine()) != null) {
				// Columns are split on runs of spaces: 0 is the IP address, 3 the hardware address
				// and 5 the device name.
				String[] parts = line.trim().split(" +");
				// Short rows, rows whose fourth column is not six colon-separated pairs, and rows
				// whose address is all zeros are skipped.
				if (parts.length < 6 || !parts[3].matches("..:..:..:..:..:..") || "00:00:00:00:00:00".equals(parts[3])) {
					continue;
				}
				ClientInfo client = new ClientInfo();
				client.ipAddress = parts[0];
				client.macAddress = parts[3];
				client.device = parts[5];
				// Every row is probed, even when reachables are not wanted, and each probe may
				// wait up to reachableTimeout milliseconds, so the call takes longer as rows grow.
				client.isReachable = InetAddress.getByName(parts[0]).isReachable(reachableTimeout);
				if (!onlyReachables || client.isReachable) {
					result.add(client);
				}
			}
		} catch (IOException e) {
			// An IOException here, from the file or from a probe, stops the scan and the clients
			// found so far are still returned.
			LogUtil.warn(TAG, "getClientList: " + e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
