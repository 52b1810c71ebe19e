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
	private String prefix = "cyp";
	private HomeScanResultBean target;

	private HotspotManager() {
		apController = HotspotController.getInstance();
	}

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
		boolean is = false;
		if (ssid.length() > 7) {
			if (ssid.substring(0, 3).equals(prefix)) {
				try {
					parsePicture(ssid);
					is = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return is;
	}

	/**
	 * 根据用户信息生成ssid
	 */
	public String buildSsid(UserInfoBean user) {
		String name = user.getNickname();
		if (name.length() > 13) {
			if (name.contains(" ")) {
				name = name.substring(name.indexOf(" ") + 1, name.length());
			} else {
				name = name.substring(0, 13);
			}
		}
		// An SSID holds at most 32 bytes: the prefix, two digits and the encoded name must fit.
		while (prefix.length() + 2 + URLEncoderUtil.encode(name).length() > 32) {
			name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
		}
		return new StringBuilder(prefix).append(formatTwoDigits(user.picture))
				.append(URLEncoderUtil.encode(name)).toString();
	}

	/**
	 * 第5位之后是编码后的昵称
	 */
	public String decodeNickname(String ssid) {
		return URLEncoderUtil.decode(ssid.substring(5, ssid.length()));
	}

	/**
	 * 不足两位数的，前面加0
	 */
	public String formatTwoDigits(int number) {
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
		String num = ssid.substring(prefix.length(), 5);
		char[] chars = num.toCharArray();
		if (chars[0] == '0') {
			num = new StringBuilder().append(chars[1]).toString();
		}
		return Integer.valueOf(num);
	}

	public List<HomeScanResultBean> scanRooms(List<ScanResult> scanResults) {
		ArrayList<HomeScanResultBean> rooms = new ArrayList<HomeScanResultBean>();
		if (scanResults != null) {
			for (ScanResult sr : scanResults) {
				if (isRoomSsid(sr.SSID)) {
					addScanResult(rooms, sr);
				}
			}
			return rooms;
		} else {
			return rooms;
		}

	}

	private void addScanResult(List<HomeScanResultBean> rooms, ScanResult sr) {
		HomeScanResultBean hsr = new HomeScanResultBean(
				UserInfoBean.macAddress2Id(sr.BSSID), decodeNickname(sr.SSID),
				parsePicture(sr.SSID), sr.SSID, sr.BSSID, sr.capabilities,
				sr.level, sr.frequency);
		rooms.add(hsr);
	}

	public void createRoom(UserInfoBean user,
			HotspotController.ApStateListener stateListener) {
		String ssid = buildSsid(user);
		WifiConfiguration wc = apController.createApConfiguration(ssid);
		apController.enableAp(wc);
		apController.setApStateListener(stateListener);
	}

	public void createHotspot(String ssid, HotspotController.ApStateListener stateListener) {
		WifiConfiguration wc = apController.createApConfiguration(ssid);
		apController.enableAp(wc);
		apController.setApStateListener(stateListener);
	}

	public void stopHotspot() {
		apController.disableAp();
	}

	public void leaveRoom() {
		apController.resetWifi();
	}

	public void joinRoom(HomeScanResultBean room, HotspotController.NetworkStateListener sl) {
		target = room;
		WifiConfiguration wifiCon = buildConfiguration(room.SSID, room.BSSID,
				room.getEncryption());
		apController.connect(wifiCon);
		apController.setNetworkStateListener(sl);
	}

	public void exitRoom() {
		String SSID = apController.getConnectedSsid();
		LogUtil.debug(TAG, "退出加入=" + SSID);
		if (StringUtil.isBlank(SSID)) {
			apController.disconnect();
		} else {
			if (isRoomSsid(SSID)) {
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
		apController.setScanResultListener(null);
	}

	// 账号密码获取规则
	@SuppressLint("DefaultLocale")
	public WifiConfiguration buildConfiguration(String SSID, String BSSID,
			int type) {
		String psd = "";
		if (!StringUtil.isBlank(BSSID)) {
			String mc = BSSID.toUpperCase();// 获得MAC地址并大写
			String[] macs = mc.split(":");// spilt成6对
			psd = new StringBuilder().append(macs[4]).append(macs[1])
					.append(macs[3]).append(macs[2]).toString();
		}
		WifiConfiguration mWifiConfiguration = new WifiConfiguration();
		mWifiConfiguration.allowedAuthAlgorithms.clear();
		mWifiConfiguration.allowedGroupCiphers.clear();
		mWifiConfiguration.allowedKeyManagement.clear();
		mWifiConfiguration.allowedPairwiseCiphers.clear();
		mWifiConfiguration.allowedProtocols.clear();
		mWifiConfiguration.SSID = "\"" + SSID + "\"";
		WifiConfiguration tempConfig = apController.findConfiguration(SSID);
		if (tempConfig != null) {
			apController.removeNetwork(tempConfig.networkId);
		}
		if (type == HomeScanResultBean.TYPE_NO_PASSWD) {
			mWifiConfiguration.hiddenSSID = true;
			mWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
			mWifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			mWifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			mWifiConfiguration.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);
			mWifiConfiguration.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			mWifiConfiguration.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			mWifiConfiguration.allowedProtocols
					.set(WifiConfiguration.Protocol.RSN);
			LogUtil.info(TAG, "没有密码");
		} else if (type == HomeScanResultBean.TYPE_WEP) {
			mWifiConfiguration.hiddenSSID = true;
			mWifiConfiguration.wepKeys[0] = "\"" + psd + "\"";
			mWifiConfiguration.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			mWifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			mWifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			mWifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
			mWifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			mWifiConfiguration.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);
			mWifiConfiguration.wepTxKeyIndex = 0;
			LogUtil.info(TAG, "wep");
		} else if (type == HomeScanResultBean.TYPE_WPA) {
			mWifiConfiguration.preSharedKey = "\"" + psd + "\"";
			mWifiConfiguration.hiddenSSID = true;
			mWifiConfiguration.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			mWifiConfiguration.allowedProtocols
					.set(WifiConfiguration.Protocol.WPA);
			mWifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			mWifiConfiguration.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			mWifiConfiguration.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			mWifiConfiguration.allowedProtocols
					.set(WifiConfiguration.Protocol.RSN);
			mWifiConfiguration.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			mWifiConfiguration.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			mWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
			LogUtil.info(TAG, "wpa");
		}
		return mWifiConfiguration;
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
