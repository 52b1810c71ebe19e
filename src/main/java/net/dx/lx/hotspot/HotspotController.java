/*
 * One controller per process, made on first use, owns a registered ReceiverManager and turns its
 * Wi-Fi broadcasts into calls on at most one listener of each kind. An ENABLED hotspot broadcast
 * starts a timer that runs PeerWatchTask every CLIENT_WATCH_PERIOD, and disableAp stops it. While
 * a scan listener is set, each scan result starts a ScanDelayTask thread unless one is already
 * held. Listener fields are read into locals before each call, so one cleared meanwhile from
 * another thread is not called as null.
 */
package net.dx.lx.hotspot;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Timer;

import net.dx.lx.CrashApplication;
import net.dx.lx.config.AppConfig;
import net.dx.lx.receiver.ReceiverManager;
import net.dx.utils.LogUtil;
import net.dx.utils.ZWifiApUtil;

/**
 * The Wi-Fi radio for rooms: opens and closes the hotspot, joins and leaves networks and scans
 * through WifiManager, and passes the system's Wi-Fi broadcasts on to the listeners the screens set.
 */
public class HotspotController implements ReceiverManager.ConnectivityListener, ReceiverManager.ScanResultListener {
	static final String TAG = HotspotController.class.getSimpleName();
	/** How often the hotspot's clients are listed to see who has left, in milliseconds. */
	private static final long CLIENT_WATCH_PERIOD = 5000;

	/**
	 * No code in this class ever clears it, so the receiver registered in the constructor stays
	 * registered.
	 */
	private static HotspotController instance;

	final WifiManager wifiManager;
	final ZWifiApUtil apUtil;
	private final ReceiverManager wifiReceiver;
	private final ScanHolder scanHolder = new ScanHolder(this);
	/**
	 * Non-null exactly while the client watch timer runs; changed only in the synchronized start
	 * and stop methods.
	 */
	private Timer clientWatch;

	private ApStateListener apStateListener;
	private ScanResultListener scanResultListener;
	private NetworkStateListener networkStateListener;
	private ApListener apListener;

	private HotspotController() {
		Context context = CrashApplication.getInstance();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		apUtil = new ZWifiApUtil(context);
		wifiReceiver = new ReceiverManager(context);
		// Only these three actions reach the two callbacks below.
		wifiReceiver.addActions(ReceiverManager.WIFI_AP_STATE_ACTION, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION,
				WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiReceiver.setConnectivityListener(this);
		wifiReceiver.setScanListener(this);
		wifiReceiver.register();
	}

	/**
	 * Synchronized so two threads cannot each build a controller and register a second receiver.
	 */
	public synchronized static HotspotController getInstance() {
		if (instance == null) {
			instance = new HotspotController();
		}
		return instance;
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	/**
	 * A WPA2 hotspot named ssid. Its password comes from this device's MAC by the rule that joining
	 * devices apply to the hotspot's BSSID (HotspotManager.buildConfiguration).
	 */
	public WifiConfiguration createApConfiguration(String ssid) {
		// The MAC is upper-cased and split on colons; for AA:BB:CC:DD:EE:FF, fields 4, 1, 3 and 2
		// give the key "EEBBDDCC".
		String[] macs = wifiManager.getConnectionInfo().getMacAddress().toUpperCase().split(":");
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.preSharedKey = new StringBuilder().append(macs[4]).append(macs[1]).append(macs[3])
				.append(macs[2]).toString();
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		return config;
	}

	/** Turns the hotspot on; a request that the system refuses is reported as FAILED. */
	public void enableAp(WifiConfiguration config) {
		LogUtil.debug(TAG, "enableAp " + config.SSID);
		// Only a refusal is reported here; success is reported when the system's AP state
		// broadcast arrives.
		if (!apUtil.setWifiApEnabled(config, true)) {
			notifyApState(ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_FAILED);
		}
	}

	public void disableAp() {
		// The client watch stops first; only the next ENABLED broadcast starts it again.
		stopClientWatch();
		apUtil.setWifiApEnabled(apUtil.getWifiApConfiguration(), false);
	}

	/** Back to plain Wi-Fi: the hotspot off and Wi-Fi on. */
	public void resetWifi() {
		if (apUtil.isWifiApEnabled()) {
			disableAp();
		}
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/** Joins the network that config describes; the outcome arrives as network state changes. */
	public void connect(WifiConfiguration config) {
		// resetWifi comes first, so joining also turns off this device's hotspot and turns Wi-Fi
		// on.
		resetWifi();
		int networkId = wifiManager.addNetwork(config);
		// A new saved network is added on every call, and enabling it with true disables the other
		// saved networks so the device joins this one.
		wifiManager.enableNetwork(networkId, true);
	}

	public void disconnect() {
		wifiManager.disconnect();
	}

	/** The saved network named ssid, or null. */
	public WifiConfiguration findConfiguration(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// Saved SSIDs carry double quotes, so "Room" matches a stored "\"Room\"".
				if (("\"" + ssid + "\"").equals(config.SSID)) {
					return config;
				}
			}
		}
		return null;
	}

	public void removeNetwork(int networkId) {
		wifiManager.removeNetwork(networkId);
	}

	public void startScan() {
		wifiManager.startScan();
	}

	/** The joined network's SSID without quotes (the system's placeholder when none). */
	public String getConnectedSsid() {
		String ssid = wifiManager.getConnectionInfo().getSSID();
		return ssid == null ? null : ssid.replace("\"", "");
	}

	/** The SSID this device is on: its hotspot's while that is on, else the joined network's. */
	public String getSsid() {
		if (apUtil.isWifiApEnabled()) {
			WifiConfiguration config = apUtil.getWifiApConfiguration();
			// The hotspot's SSID is returned as its configuration holds it, with no quotes
			// removed; with no configuration it is an empty string.
			return config == null ? "" : config.SSID;
		}
		return getConnectedSsid();
	}

	/**
	 * The address at which the room's peers reach this device: the hotspot's gateway address
	 * (AppConfig.hostIp) while its hotspot is on, else its address on the joined network, e.g. "192.168.43.2".
	 */
	public String getLocalIp() {
		if (apUtil.isWifiApEnabled()) {
			return AppConfig.hostIp;
		}
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public ZWifiApUtil.WIFI_AP_STATE getApState() {
		return apUtil.getWifiApState();
	}

	public void setApStateListener(ApStateListener listener) {
		apStateListener = listener;
	}

	/**
	 * With a listener, scans (Wi-Fi on first) and keeps scanning, handing it each result list;
	 * null stops the scanning.
	 */
	public void setScanResultListener(ScanResultListener listener) {
		scanResultListener = listener;
		// Setting a listener turns Wi-Fi on and scans at once; each result list then comes through
		// onScanResult.
		if (listener != null) {
			resetWifi();
			wifiManager.startScan();
		} else {
			// Interrupting the waiting thread is how a pending rescan is dropped; with the
			// listener now null, onScanResult hands out nothing further.
			Thread scanThread = scanHolder.scanThread;
			if (scanThread != null) {
				scanThread.interrupt();
			}
		}
	}

	public void setNetworkStateListener(NetworkStateListener listener) {
		networkStateListener = listener;
	}

	public void setApListener(ApListener listener) {
		apListener = listener;
	}

	@Override
	public void onScanResult(Intent intent) {
		// Read once, so a listener cleared on another thread between the check and the call is
		// never called as null.
		ScanResultListener listener = scanResultListener;
		if (listener != null) {
			listener.onScanResults(wifiManager.getScanResults());
			// the next scan starts a while after this one
			if (scanHolder.scanThread == null) {
				scanHolder.scanThread = new Thread(new ScanDelayTask(scanHolder));
				scanHolder.scanThread.start();
			}
		}
	}

	@Override
	public void onConnectivityChanged(Intent intent) {
		String action = intent.getAction();
		if (ReceiverManager.WIFI_AP_STATE_ACTION.equals(action)) {
			// An intent without the state extra is treated as FAILED.
			ZWifiApUtil.WIFI_AP_STATE state = ZWifiApUtil.toApState(intent.getIntExtra(
					WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_FAILED));
			// Only ENABLED starts the client watch; other states leave it as it is.
			if (state == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
				startClientWatch();
			}
			notifyApState(state);
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			// A network change without NetworkInfo, or with no listener set, is ignored.
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			NetworkStateListener listener = networkStateListener;
			if (info != null && listener != null) {
				listener.onNetworkStateChanged(info.getState());
			}
		}
	}

	private void notifyApState(ZWifiApUtil.WIFI_AP_STATE state) {
		ApStateListener listener = apStateListener;
		if (listener != null) {
			listener.onWifiApStateChanged(state);
		}
	}

	/**
	 * Synchronized with stopClientWatch, so two ENABLED broadcasts still start a single timer; the
	 * daemon timer runs its first check at once, then every CLIENT_WATCH_PERIOD.
	 */
	synchronized void startClientWatch() {
		if (clientWatch == null) {
			clientWatch = new Timer(TAG, true);
			clientWatch.schedule(new PeerWatchTask(this), 0, CLIENT_WATCH_PERIOD);
		}
	}

	synchronized void stopClientWatch() {
		if (clientWatch != null) {
			// A cancelled Timer cannot schedule again, so it is dropped and startClientWatch makes
			// a new one.
			clientWatch.cancel();
			clientWatch = null;
		}
	}

	void notifyClientLeft(ZWifiApUtil.ClientInfo peer) {
		ApListener listener = apListener;
		if (listener != null) {
			listener.onClientLeft(peer);
		}
	}

	/** The scan that is waiting to start, if any (ScanDelayTask). */
	static class ScanHolder {
		final HotspotController controller;
		/**
		 * Set when a delay thread starts; while it is non-null onScanResult starts no other.
		 */
		Thread scanThread;

		ScanHolder(HotspotController controller) {
			this.controller = controller;
		}
	}

	/** The hotspot's state changes. */
	public interface ApStateListener {
		void onWifiApStateChanged(ZWifiApUtil.WIFI_AP_STATE state);
	}

	/** Each scan's results. */
	public interface ScanResultListener {
		void onScanResults(List<ScanResult> results);
	}

	/** The joined network's state changes. */
	public interface NetworkStateListener {
		void onNetworkStateChanged(NetworkInfo.State state);
	}

	/** A device that has left the hotspot. */
	public interface ApListener {
		void onClientLeft(ZWifiApUtil.ClientInfo peer);
	}
}
