/*
 * Stand-in for the Wi-Fi radio (a device), for runs and tests under Robolectric: a shadow of
 * WifiManager, registered in src/test/resources/robolectric.properties. It keeps the hotspot's
 * state and sends the system broadcasts for it, for Wi-Fi on/off, scans and the joined network.
 * Instances of the app on this machine meet in one folder (setting lx.rooms.dir, default
 * <tmp>/lx-rooms): an open hotspot is a file "<MAC>.room" there, which the others list as a scan
 * result and can join with its password; the hotspot's clients are kept in "<MAC>.arp" in the
 * kernel's ARP table format, which ZWifiApUtil reads (the stand-in points lx.arp.table at it).
 * The joined network reports this instance's own address (lx.local.ip, default 127.0.0.1) and
 * each instance has its own MAC (lx.mac, default derived from lx.local.ip) so that user ids differ.
 */
package net.dx.stubs;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {

	/** How long the hotspot takes to go on or off. */
	static final long SWITCH_MILLIS = 100;

	static final String ARP_HEADER = "IP address       HW type     Flags       HW address            Mask     Device";

	/** The instances with a joined room, whose watch a test's end stops. */
	private static final List<ShadowWifiRadio> JOINED = new ArrayList<ShadowWifiRadio>();

	private int apState = WifiManager.WIFI_AP_STATE_DISABLED;
	/** The room joined, or null. */
	private Properties joined;
	private int joinedNetworkId = -1;
	private Timer joinedWatch;
	/** Takes this instance off the joined hotspot's table when its process ends. */
	private Thread leaveOnExit;

	/** Stops the watches of joined rooms, for the end of a test. */
	public static void reset() {
		synchronized (JOINED) {
			for (ShadowWifiRadio radio : JOINED) {
				radio.joinedWatch.cancel();
			}
			JOINED.clear();
		}
	}

	public static File roomsDir() {
		return new File(System.getProperty("lx.rooms.dir", new File(System.getProperty("java.io.tmpdir"), "lx-rooms").getPath()));
	}

	public static String localIp() {
		return System.getProperty("lx.local.ip", "127.0.0.1");
	}

	/** lx.mac, else "02:00:" and the four bytes of lx.local.ip. */
	public static String mac() {
		String mac = System.getProperty("lx.mac");
		if (mac != null) {
			return mac.toUpperCase();
		}
		StringBuilder sb = new StringBuilder("02:00");
		for (String part : localIp().split("\\.")) {
			sb.append(String.format(":%02X", Integer.parseInt(part)));
		}
		return sb.toString();
	}

	private static File roomFile(String mac) {
		return new File(roomsDir(), mac.replace(":", "") + ".room");
	}

	private static File arpFile(String mac) {
		return new File(roomsDir(), mac.replace(":", "") + ".arp");
	}

	/**
	 * Opens a hotspot in the rooms folder as the instance with the given MAC would: ssid, password
	 * (null: open), and the process that keeps it.
	 */
	public static void openRoom(String ssid, String mac, String password, long pid) throws IOException {
		Properties room = new Properties();
		room.setProperty("ssid", ssid);
		room.setProperty("bssid", mac);
		room.setProperty("capabilities", password == null ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]");
		room.setProperty("password", password == null ? "" : password);
		room.setProperty("pid", String.valueOf(pid));
		roomsDir().mkdirs();
		writeArp(arpFile(mac), new ArrayList<String>());
		File tmp = new File(roomsDir(), mac.replace(":", "") + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			room.store(out, "hotspot of " + mac);
		} finally {
			out.close();
		}
		Files.move(tmp.toPath(), roomFile(mac).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** The open hotspots of live instances in the rooms folder. */
	static List<Properties> rooms() {
		List<Properties> rooms = new ArrayList<Properties>();
		File[] files = roomsDir().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".room")) {
					Properties room = readRoom(f);
					if (room != null) {
						rooms.add(room);
					}
				}
			}
		}
		return rooms;
	}

	private static Properties readRoom(File f) {
		Properties room = new Properties();
		try {
			InputStream in = new FileInputStream(f);
			try {
				room.load(in);
			} finally {
				in.close();
			}
			long pid = Long.parseLong(room.getProperty("pid"));
			return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false) ? room : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Adds (add) or removes the line for ip/mac in the ARP table of the hotspot with hostMac, as
	 * the instance with mac does when it joins or leaves that hotspot.
	 */
	public static void editArp(String hostMac, String ip, String mac, boolean add) {
		editArp(arpFile(hostMac), ip, mac, add);
	}

	/**
	 * The lock covers this process only; other instances write the same table by moving a
	 * temporary file over it, and a line is dropped when it contains mac in any case.
	 */
	static synchronized void editArp(File arp, String ip, String mac, boolean add) {
		List<String> lines = new ArrayList<String>();
		try {
			if (arp.exists()) {
				lines.addAll(Files.readAllLines(arp.toPath(), StandardCharsets.UTF_8));
			}
			if (!lines.isEmpty()) {
				lines.remove(0);
			}
			for (int i = lines.size() - 1; i >= 0; i--) {
				if (lines.get(i).toUpperCase().contains(mac.toUpperCase())) {
					lines.remove(i);
				}
			}
			if (add) {
				lines.add(String.format("%-16s 0x1         0x2         %-17s     *        wlan0", ip, mac.toLowerCase()));
			}
			writeArp(arp, lines);
		} catch (IOException e) {
			System.err.println("ShadowWifiRadio: " + e);
		}
	}

	private static void writeArp(File arp, List<String> lines) throws IOException {
		lines.add(0, ARP_HEADER);
		File tmp = new File(arp.getPath() + ".tmp");
		Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
		Files.move(tmp.toPath(), arp.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void send(final android.content.Intent intent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
			}
		});
	}

	// ---- the hotspot

	@Implementation
	protected int getWifiApState() {
		return apState;
	}

	@Implementation
	protected boolean isWifiApEnabled() {
		return apState == WifiManager.WIFI_AP_STATE_ENABLED;
	}

	@Implementation
	protected boolean startSoftAp(WifiConfiguration config) {
		if (config == null) {
			config = getWifiApConfiguration();
		}
		if (config == null) {
			config = new WifiConfiguration();
			config.SSID = "AndroidAP";
		}
		setWifiApConfiguration(config);
		setApState(WifiManager.WIFI_AP_STATE_ENABLING);
		try {
			openRoom(config.SSID, mac(), config.preSharedKey, ProcessHandle.current().pid());
		} catch (IOException e) {
			System.err.println("ShadowWifiRadio: " + e);
			setApState(WifiManager.WIFI_AP_STATE_FAILED);
			return false;
		}
		System.setProperty("lx.arp.table", arpFile(mac()).getPath());
		setApStateLater(WifiManager.WIFI_AP_STATE_ENABLING, WifiManager.WIFI_AP_STATE_ENABLED);
		return true;
	}

	@Implementation
	protected boolean stopSoftAp() {
		if (apState != WifiManager.WIFI_AP_STATE_DISABLED) {
			setApState(WifiManager.WIFI_AP_STATE_DISABLING);
			// Joined instances notice the removed room only at their watch's next check, up to a
			// second later.
			roomFile(mac()).delete();
			arpFile(mac()).delete();
			setApStateLater(WifiManager.WIFI_AP_STATE_DISABLING, WifiManager.WIFI_AP_STATE_DISABLED);
		}
		return true;
	}

	/** A radio takes a while to switch: state to follows state from a moment later, unless it changed. */
	private void setApStateLater(final int from, final int to) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (apState == from) {
					setApState(to);
				}
			}
		}, SWITCH_MILLIS);
	}

	private void setApState(int state) {
		android.content.Intent intent = new android.content.Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state);
		intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_AP_STATE, apState);
		apState = state;
		send(intent);
	}

	// ---- Wi-Fi, scans and the joined network

	@Implementation
	protected boolean setWifiEnabled(boolean enabled) {
		int previous = getWifiState();
		if (!enabled) {
			leave();
		}
		boolean done = super.setWifiEnabled(enabled);
		if (previous != getWifiState()) {
			android.content.Intent intent = new android.content.Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intent.putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState());
			intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous);
			send(intent);
		}
		return done;
	}

	@Implementation
	protected boolean startScan() {
		if (!isWifiEnabled()) {
			return false;
		}
		android.content.Intent intent = new android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intent.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
		send(intent);
		return true;
	}

	/** The hotspots open in the rooms folder (but this instance's own), then any set on the shadow. */
	@Implementation
	protected List<ScanResult> getScanResults() {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (Properties room : rooms()) {
			if (!mac().equalsIgnoreCase(room.getProperty("bssid"))) {
				ScanResult sr = new ScanResult();
				sr.SSID = room.getProperty("ssid");
				sr.BSSID = room.getProperty("bssid");
				sr.capabilities = room.getProperty("capabilities");
				// Every room reports the same level and frequency here, while a real radio reports
				// what its last scan measured; rooms are also listed without any startScan.
				sr.level = -45;
				sr.frequency = 2437;
				results.add(sr);
			}
		}
		List<ScanResult> set = super.getScanResults();
		if (set != null) {
			results.addAll(set);
		}
		return results;
	}

	/** Joins the room whose SSID the network has when its password matches; else a failed join. */
	@Implementation
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		boolean done = super.enableNetwork(netId, attemptConnect);
		WifiConfiguration config = getWifiConfiguration(netId);
		if (done && attemptConnect && config != null) {
			leave();
			String ssid = unquote(config.SSID);
			// Open rooms store an empty password, so a config without preSharedKey joins them; a
			// quoted key such as "\"pw\"" is compared as pw.
			String password = config.preSharedKey == null ? "" : unquote(config.preSharedKey);
			for (Properties room : rooms()) {
				if (room.getProperty("ssid").equals(ssid) && room.getProperty("password").equals(password)) {
					joined = room;
					joinedNetworkId = netId;
					final File arp = arpFile(room.getProperty("bssid"));
					editArp(arp, localIp(), mac(), true);
					leaveOnExit = new Thread(() -> editArp(arp, localIp(), mac(), false));
					Runtime.getRuntime().addShutdownHook(leaveOnExit);
					watchJoined();
					// The join finishes inside this call with its broadcast posted, while the
					// platform only starts the attempt and reports the outcome later.
					sendNetworkState(NetworkInfo.DetailedState.CONNECTED);
					return true;
				}
			}
			// A wrong password or unknown SSID still returns done, with only a DISCONNECTED
			// broadcast to show the failure.
			sendNetworkState(NetworkInfo.DetailedState.DISCONNECTED);
		}
		return done;
	}

	@Implementation
	protected boolean disconnect() {
		leave();
		return true;
	}

	@Implementation
	protected WifiInfo getConnectionInfo() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = Shadow.extract(info);
		shadow.setMacAddress(mac());
		Properties room = joined;
		if (room != null) {
			shadow.setSSID(room.getProperty("ssid"));
			shadow.setBSSID(room.getProperty("bssid"));
			shadow.setNetworkId(joinedNetworkId);
			try {
				shadow.setInetAddress(InetAddress.getByName(localIp()));
			} catch (IOException e) {
				System.err.println("ShadowWifiRadio: " + e);
			}
		}
		return info;
	}

	/** Leaves the joined room, if any, with a DISCONNECTED broadcast. */
	private synchronized void leave() {
		Properties room = joined;
		if (room != null) {
			joined = null;
			joinedNetworkId = -1;
			joinedWatch.cancel();
			synchronized (JOINED) {
				JOINED.remove(this);
			}
			editArp(arpFile(room.getProperty("bssid")), localIp(), mac(), false);
			// The hook is dropped because the table line was already removed above; the hook only
			// clears it when the process ends while still joined.
			Runtime.getRuntime().removeShutdownHook(leaveOnExit);
			sendNetworkState(NetworkInfo.DetailedState.DISCONNECTED);
		}
	}

	/** The connection drops when the joined room's hotspot goes off. */
	private void watchJoined() {
		final File file = roomFile(joined.getProperty("bssid"));
		joinedWatch = new Timer("ShadowWifiRadio", true);
		synchronized (JOINED) {
			JOINED.add(this);
		}
		joinedWatch.schedule(new TimerTask() {
			@Override
			public void run() {
				// readRoom also gives null when the hotspot's process has died, so a host that
				// exits without stopSoftAp still drops its clients.
				if (readRoom(file) == null) {
					leave();
				}
			}
		}, 1000, 1000);
	}

	private void sendNetworkState(NetworkInfo.DetailedState state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		android.content.Intent intent = new android.content.Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		send(intent);
	}

	private static String unquote(String s) {
		return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}
}
