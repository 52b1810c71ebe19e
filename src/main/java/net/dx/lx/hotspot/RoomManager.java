/*
 * Keeps the member list of the current room, keyed by user id, and reacts to Wi-Fi and hotspot
 * broadcasts. As host it builds the list itself and drops a member when the hotspot controller
 * reports that client gone; as guest it replaces the list with each HomeInfoBean synced from the
 * host. Changes go out as "net.dx.HOMEMANAGE_CHANGED" and "net.dx.USER_CHANGED" broadcasts.
 * setHostMode must run first, since it creates the host's map and registers the receiver; reset
 * undoes both.
 */
package net.dx.lx.hotspot;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import java.util.Map;
import java.util.Set;

import net.dx.lx.CrashApplication;
import net.dx.lx.DialogActivity;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.receiver.ReceiverManager;
import net.dx.utils.LogUtil;
import net.dx.utils.ZWifiApUtil;

public class RoomManager implements HotspotController.ApListener, ReceiverManager.ConnectivityListener {
	private static final String TAG = null;
	private HomeInfoBean homeInfo;
	private boolean isHost;
	private Map<String, UserInfoBean> userMap;
	public static RoomManager instance;
	private ReceiverManager wifiReceiver;
	private HotspotManager apManager;
	private Context context;
	public UserInfoBean localUser;
	private Intent dialogIntent;

	/**
	 * NEW_TASK is required because the dialog is started from the application context, not from an
	 * activity.
	 */
	private RoomManager() {
		context = CrashApplication.getInstance();
		dialogIntent = new Intent(context, DialogActivity.class);
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		localUser = CrashApplication.getInstance().getUserInfo();
		apManager = HotspotManager.getInstance();
		wifiReceiver = new ReceiverManager(context);
		wifiReceiver.addActions(WifiManager.NETWORK_STATE_CHANGED_ACTION,
				WifiManager.WIFI_STATE_CHANGED_ACTION,
				ConnectivityManager.CONNECTIVITY_ACTION,
				"android.net.wifi.WIFI_AP_STATE_CHANGED");
		wifiReceiver.setConnectivityListener(this);
	}

	public synchronized static RoomManager getInstance() {
		if (instance == null) {
			instance = new RoomManager();
		}
		return instance;

	}

	public UserInfoBean getLocalUser() {
		return localUser;
	}

	/**
	 * The host starts a fresh room holding only the local user at AppConfig.hostIp and listens to
	 * the hotspot; a guest only clears its host flag. The receiver is registered in both modes.
	 */
	public void setHostMode(boolean host) {
		isHost = host;
		if (isHost) {
			homeInfo = new HomeInfoBean();
			userMap = homeInfo.getUserInfos2Map();
			localUser.isHost = true;
			localUser.ip = AppConfig.hostIp;
			userMap.put(localUser.id, localUser);
			LogUtil.debug(TAG, "创建房间模式");
			apManager.setApListener(this);
		} else {
			localUser.isHost = false;
			LogUtil.debug(TAG, "加入房间模式");
		}
		wifiReceiver.register();
	}

	/**
	 * Guests ignore this; a known id keeps its existing object and copies the new values into it.
	 */
	public void addUser(UserInfoBean newUser) {
		if (isHost) {
			UserInfoBean user = userMap.get(newUser.id);
			if (user != null) {
				user.setNewValues(newUser);
			} else {
				userMap.put(newUser.id, newUser);
			}
			context.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
		}
	}

	/**
	 * Returns null for guests and unknown ids; the list broadcast goes out on every host call, the
	 * user broadcast only when someone was removed.
	 */
	public UserInfoBean removeUser(String userId) {
		UserInfoBean removed = null;
		if (isHost) {
			removed = userMap.remove(userId);
			context.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
			if (removed != null) {
				broadcastUserChanged(userId,false);
			}
		}
		return removed;
	}

	/**
	 * Guests only: each old id missing from the new map is announced as gone before the map is
	 * replaced; on the first sync userMap is null, so nothing is announced.
	 */
	public void syncFromHome(HomeInfoBean homeInfo) {
		if (!isHost) {
			if (userMap != null) {
				Set<Map.Entry<String, UserInfoBean>> set = userMap.entrySet();
				Map<String, UserInfoBean> newMap = homeInfo.getUserInfos2Map();
				for (Map.Entry<String, UserInfoBean> entry : set) {
					String userId = entry.getKey();
					if (!newMap.containsKey(userId)) {
						broadcastUserChanged(userId,false);
					}
				}
			}
			this.homeInfo = homeInfo;
			userMap = homeInfo.getUserInfos2Map();
			localUser.isHost = false;
			localUser.ip = apManager.getLocalIp();
			// The local user is put in again with this device's own IP, overwriting any entry the
			// host sent under the same id.
			userMap.put(localUser.id, localUser);
			context.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
		}
	}

	private void broadcastUserChanged(String userId,boolean isLocalUser) {
		Intent intent = new Intent("net.dx.USER_CHANGED");
		intent.putExtra("UserId", userId);
		intent.putExtra("LocalUser", isLocalUser);
		context.sendBroadcast(intent);
	}

	/**
	 * homeInfo is null before setHostMode or a sync and after reset, so this needs an active room.
	 */
	public UserInfoBean getHost() {
		return homeInfo.getHost();
	}

	public HomeInfoBean getHomeInfo() {
		return homeInfo;
	}

	public boolean isHost() {
		return isHost;
	}

	/**
	 * Announces the local user's departure with the local flag set, then clears all room state.
	 */
	public void exitRoom() {
		broadcastUserChanged(localUser.id,true);
		reset();
	}

	/**
	 * Clears members, detaches the hotspot listener and stops broadcasts; localUser itself is
	 * kept.
	 */
	public void reset() {
		if (userMap != null) {
			userMap.clear();
		}
		apManager.setApListener(null);
		wifiReceiver.unregister();
		homeInfo = null;
		isHost = false;
	}

	@Override
	public void onConnectivityChanged(Intent intent) {
		if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
			switch (apManager.getApState()) {
			case WIFI_AP_STATE_DISABLED:
				if (isHost) {
					launchDialog(isHost);
					LogUtil.debug(TAG, "热点关闭了");
				}
				break;

			default:
				break;
			}
		}
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
			case WifiManager.WIFI_STATE_DISABLED:
				if (!isHost) {
					LogUtil.debug(TAG, "wifi关闭了");
					launchDialog(isHost);
				}
				break;
			default:
				break;
			}
		}
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			Parcelable parcelableExtra = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (null != parcelableExtra) {
				NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
				NetworkInfo.State state = networkInfo.getState();
				switch (state) {
				case DISCONNECTED:
					if (!isHost) {
						LogUtil.debug(TAG, "连接断开了");
						launchDialog(isHost);
					}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Unregistering the receiver stops further broadcasts from opening the dialog again; the local
	 * user is then announced as changed.
	 */
	private void launchDialog(boolean isHost) {
		dialogIntent.putExtra("MODE", isHost);
		context.startActivity(dialogIntent);
		wifiReceiver.unregister();
		broadcastUserChanged(localUser.id,true);

	}

	@Override
	public void onClientLeft(ZWifiApUtil.ClientInfo peer) {
		if (isHost) {
			// 离开
			String userId = UserInfoBean.macAddress2Id(peer.macAddress);
			if (userMap.containsKey(UserInfoBean.macAddress2Id(peer.macAddress))) {
				UserInfoBean removed = removeUser(userId);// 发送广播
				notifyListener(removed);
			}
		}
	}

	/**
	 * One listener only; setting a new one replaces the old.
	 */
	private UserChangeListener listener;

	public void setListener(UserChangeListener listener) {
		this.listener = listener;
	}

	public void notifyListener(UserInfoBean changed) {
		if (listener != null) {
			listener.onUserChanged(changed);
		}
	}

	public interface UserChangeListener {
		public void onUserChanged(UserInfoBean changed);
	}
}
