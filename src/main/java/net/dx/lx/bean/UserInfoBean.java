/*
 * Describes one member of a home: address, id, nickname, avatar, contributed traffic, host flag,
 * chance count, and heartbeat and login times. Static helpers convert between a MAC address and a
 * "CY_"-prefixed id, and isWeekFirstLogin checks the login time against the current week range.
 */
package net.dx.lx.bean;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import net.dx.utils.LogUtil;
import net.dx.utils.TimeUtil;

/**
 * 用户bean
 */
public class UserInfoBean {

	public final static String TAG = UserInfoBean.class.getSimpleName();

	/** 地址 */
	public String ip;
	/** 用户id */
	public String id = "";
	/** 用户昵称 */
	private String nickname = "";
	/** 用户头像 */
	public int picture = 0;
	/** 贡献流量 */
	public long flow = 0;
	/** 是否房主 */
	public boolean isHost;
	/** 机会数 */
	public int chanceCount;
	/** 上一次心跳时间 */
	public long heartbeat;
	/** 登陆时间 */
	public long loginTime;

	public UserInfoBean() {

	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * MAC转ID
	 */
	public static String macAddress2Id(String macAddr) {
		String id = "";
		if (!TextUtils.isEmpty(macAddr)) {
			// Upper-cases the address and drops its colons, so "aa:bb:cc:dd:ee:ff" becomes
			// "CY_AABBCCDDEEFF"; an empty or null address gives "".
			id = "CY_" + macAddr.toUpperCase(Locale.getDefault()).replaceAll(":", "");
			LogUtil.e(TAG, "macAddress2Id()" + macAddr + " -> " + id);
		}
		return id;
	}

	/**
	 * ID转MAC
	 */
	public static String id2MacAddress(String id) {
		String macAddr = "";
		if (!TextUtils.isEmpty(id)) {
			// Reverses macAddress2Id by cutting the 12 characters after the prefix into six pairs
			// joined by colons. If fewer than 12 characters remain after the prefix, substring
			// throws.
			id = id.replaceAll("CY_", "");
			macAddr += id.substring(0, 2) + ":";
			macAddr += id.substring(2, 4) + ":";
			macAddr += id.substring(4, 6) + ":";
			macAddr += id.substring(6, 8) + ":";
			macAddr += id.substring(8, 10) + ":";
			macAddr += id.substring(10, 12);
		}
		LogUtil.e(TAG, "id2MacAddress() " + id + " -> " + macAddr);
		return macAddr;
	}

	/**
	 * 登陆时间是否不在本周范围内
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public boolean isWeekFirstLogin() {
		boolean isFirst = false;
		Map<String, Long> weekRange = TimeUtil.getWeekRange();
		long mon = weekRange.get("mon");
		long sun = weekRange.get("sun");
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		LogUtil.e(TAG, "登录时：" + sd.format(loginTime));
		// Both bounds are exclusive, so a login exactly at mon or sun counts as outside the week
		// and the method returns true.
		if (loginTime > mon && loginTime < sun) {
			isFirst = false;
			LogUtil.e(TAG, "isWeekFirstLogin(false)");
		} else {
			isFirst = true;
			LogUtil.e(TAG, "isWeekFirstLogin(true)");
		}
		return isFirst;
	}

	/**
	 * 设置新的用户数据.
	 * 
	 * @param bean
	 */
	public void setNewValues(UserInfoBean bean) {

		// Copies identity and counters only; ip, isHost and heartbeat keep this bean's own values.
		this.id = bean.id;
		this.nickname = bean.nickname;
		this.picture = bean.picture;
		this.loginTime = bean.loginTime;
		this.chanceCount = bean.chanceCount;
		this.flow = bean.flow;
	}

	/*
	 * 设置在线离线
	 */
	public void setOnline(boolean isOnLine) {
	}

	/** 获取 是否在线 */
	public boolean isOnline(HomeInfoBean home) {
		boolean isOnline = false;
		return isOnline;
	}

}
