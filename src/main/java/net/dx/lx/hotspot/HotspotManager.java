/*
 * Encodes a user into a hotspot SSID and back, picks such SSIDs out of scan results, and derives
 * the join password from the hotspot's BSSID. The SSID layout is the prefix "cyp", a two-digit
 * picture number, then the URL-encoded nickname: buildSsid writes it, parsePicture reads the two
 * digits and decodeNickname reads everything from index 5. Hotspot, scan and connection work is
 * passed to the shared HotspotController, and joinRoom keeps the chosen room for getTargetRoom.
 * Both this manager and its controller are process-wide singletons.
 */
package net.dx.lx.hotspot;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.dx.lx.bean.HomeScanResultBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.utils.LogUtil;
import net.dx.utils.StringUtil;
import net.dx.utils.URLEncoderUtil;
import net.dx.utils.ZWifiApUtil;

public class HotspotManager {
	private static final String TAG = HotspotManager.class.getSimpleName();
	private HotspotController apController;
	private static HotspotManager instance;
	/**
	 * decodeNickname and parsePicture use a fixed end index of 5, so they only work while the
	 * prefix is three characters long.
	 */
	private String prefix = "cyp";
	private HomeScanResultBean target;

	private HotspotManager() {
		apController = HotspotController.getInstance();
	}

	/**
	 * Created lazily; the synchronized modifier makes concurrent first calls share one instance.
	 */
	public synchronized static HotspotManager getInstance() {
		if (instance == null) {
			instance = new HotspotManager();
		}
		return instance;
	}

	public HotspotController getApController() {
		return apController;
	}

	/**
	 * 是否为cyp开头的ssid
	 */
	public boolean isRoomSsid(String ssid) {
		boolean isRoom = false;
		// A room SSID must be longer than 7 characters, start with the prefix and have a parsable
		// picture number; a parse exception just yields false, e.g. "cyp07abc" gives true and
		// "cypxxabc" gives false.
		if (ssid.length() > 7) {
			if (ssid.substring(0, 3).equals(prefix)) {
				try {
					parsePicture(ssid);
					isRoom = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isRoom;
	}

	/**
	 * 根据用户信息生成ssid
	 */
	public String buildSsid(UserInfoBean user) {
		String name = user.getNickname();
		// Long nicknames keep only the text after the first space, else the first 13 characters,
		// e.g. "Alexander Hamilton" becomes "Hamilton"; the result can still be longer than 13.
		if (name.length() > 13) {
			if (name.contains(" ")) {
				name = name.substring(name.indexOf(" ") + 1, name.length());
			} else {
				name = name.substring(0, 13);
			}
		}
		// An SSID holds at most 32 bytes: the prefix, two digits and the encoded name must fit.
		while (prefix.length() + 2 + URLEncoderUtil.encode(name).length() > 32) {
			// Drops one whole code point per pass so surrogate pairs are never split, and
			// re-encodes each time because encoding can lengthen the text; with the 5-character
			// head the encoded name may use at most 27 characters.
			name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
		}
		// The two-digit slot holds only pictures 0 to 99.
		return new StringBuilder(prefix).append(formatTwoDigits(user.picture))
				.append(URLEncoderUtil.encode(name)).toString();
	}

	/**
	 * 第5位之后是编码后的昵称
	 */
	public String decodeNickname(String ssid) {
		// Index 5 skips the prefix and the two digits, e.g. "cyp07Tom" decodes to "Tom".
		return URLEncoderUtil.decode(ssid.substring(5, ssid.length()));
	}

	/**
	 * 不足两位数的，前面加0
	 */
	public String formatTwoDigits(int number) {
		// Pads single digits, e.g. 7 becomes "07" and 12 stays "12".
		if (number > 9) {
			return new StringBuilder().append(number).toString();
		} else {
			return "0" + number;
		}
	}

	/**
	 * 从ssid中解析出图片编号
	 */
	public int parsePicture(String ssid) {
		// Takes characters 3 and 4, e.g. "cyp07Tom" gives "07", then "7", then 7; non-digits throw
		// NumberFormatException, which isRoomSsid relies on to reject an SSID.
		String num = ssid.substring(prefix.length(), 5);
		char[] chars = num.toCharArray();
		if (chars[0] == '0') {
			num = new StringBuilder().append(chars[1]).toString();
		}
		return Integer.valueOf(num);
	}

	/**
	 * A null list gives an empty list; only SSIDs that pass isRoomSsid are converted.
	 */
	public List<HomeScanResultBean> scanRooms(List<ScanResult> scanResults) {
		ArrayList<HomeScanResultBean> rooms = new ArrayList<HomeScanResultBean>();
		if (scanResults != null) {
			for (ScanResult result : scanResults) {
				if (isRoomSsid(result.SSID)) {
					addScanResult(rooms, result);
				}
			}
			return rooms;
		} else {
			return rooms;
		}

	}

	private void addScanResult(List<HomeScanResultBean> rooms, ScanResult result) {
		// The room id comes from the BSSID, and nickname and picture are parsed again from the
		// SSID.
		HomeScanResultBean room = new HomeScanResultBean(
				UserInfoBean.macAddress2Id(result.BSSID), decodeNickname(result.SSID),
				parsePicture(result.SSID), result.SSID, result.BSSID, result.capabilities,
				result.level, result.frequency);
		rooms.add(room);
	}

	/**
	 * Builds the SSID from the user, enables the hotspot with it, then attaches the state
	 * listener.
	 */
	public void createRoom(UserInfoBean user,
			HotspotController.ApStateListener stateListener) {
		String ssid = buildSsid(user);
		WifiConfiguration config = apController.createApConfiguration(ssid);
		apController.enableAp(config);
		apController.setApStateListener(stateListener);
	}

	public void createHotspot(String ssid, HotspotController.ApStateListener stateListener) {
		WifiConfiguration config = apController.createApConfiguration(ssid);
		apController.enableAp(config);
		apController.setApStateListener(stateListener);
	}

	public void stopHotspot() {
		apController.disableAp();
	}

	public void leaveRoom() {
		apController.resetWifi();
	}

	/**
	 * The room is stored before connecting, so getTargetRoom returns it even if the connection
	 * fails.
	 */
	public void joinRoom(HomeScanResultBean room, HotspotController.NetworkStateListener listener) {
		target = room;
		WifiConfiguration config = buildConfiguration(room.SSID, room.BSSID,
				room.getEncryption());
		apController.connect(config);
		apController.setNetworkStateListener(listener);
	}

	/**
	 * Disconnects when no SSID is known or the network is a room; any other network is left
	 * connected.
	 */
	public void exitRoom() {
		String ssid = apController.getConnectedSsid();
		LogUtil.debug(TAG, "退出加入=" + ssid);
		if (StringUtil.isBlank(ssid)) {
			apController.disconnect();
		} else {
			if (isRoomSsid(ssid)) {
				apController.disconnect();
			} else {
				LogUtil.info(TAG, "不是我们的房间不用退出");
			}
		}
	}

	public void setScanResultListener(HotspotController.ScanResultListener listener) {
		apController.setScanResultListener(listener);
	}

	public void startScan() {
		apController.startScan();
	}

	/** Stops the scanning that setScanResultListener started. */
	public void stopScan() {
		// Only the listener is cleared; no call is made to the controller's scanning itself.
		apController.setScanResultListener(null);
	}

	// 账号密码获取规则
	@SuppressLint("DefaultLocale")
	public WifiConfiguration buildConfiguration(String ssid, String bssid,
			int encryption) {
		// A blank BSSID leaves the password empty; otherwise it needs at least five colon groups
		// and joins groups 5, 2, 4 and 3 in upper case, e.g. "aa:bb:cc:dd:ee:ff" gives "EEBBDDCC".
		String password = "";
		if (!StringUtil.isBlank(bssid)) {
			String mac = bssid.toUpperCase();// 获得MAC地址并大写
			String[] macs = mac.split(":");// spilt成6对
			password = new StringBuilder().append(macs[4]).append(macs[1])
					.append(macs[3]).append(macs[2]).toString();
		}
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		// WifiConfiguration expects a plain-text SSID in double quotes.
		config.SSID = "\"" + ssid + "\"";
		// Any saved network with this SSID is removed, so the new settings replace it instead of
		// clashing with it.
		WifiConfiguration saved = apController.findConfiguration(ssid);
		if (saved != null) {
			apController.removeNetwork(saved.networkId);
		}
		// Only the open, WEP and WPA types are filled in; any other encryption value returns a
		// config with just the SSID and cleared sets.
		if (encryption == HomeScanResultBean.TYPE_NO_PASSWD) {
			config.hiddenSSID = true;
			config.status = WifiConfiguration.Status.ENABLED;
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedProtocols
					.set(WifiConfiguration.Protocol.RSN);
			LogUtil.info(TAG, "没有密码");
		} else if (encryption == HomeScanResultBean.TYPE_WEP) {
			config.hiddenSSID = true;
			// Quotes mark the WEP key as a text key rather than hex.
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
			LogUtil.info(TAG, "wep");
		} else if (encryption == HomeScanResultBean.TYPE_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedProtocols
					.set(WifiConfiguration.Protocol.WPA);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedProtocols
					.set(WifiConfiguration.Protocol.RSN);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
			LogUtil.info(TAG, "wpa");
		}
		return config;
	}

	public String getLocalIp() {
		return apController.getLocalIp();
	}

	public HomeScanResultBean getTargetRoom() {
		return target;
	}

	public ZWifiApUtil.WIFI_AP_STATE getApState() {
		return apController.getApState();
	}

	public void setApListener(HotspotController.ApListener listener) {
		apController.setApListener(listener);
	}
}
