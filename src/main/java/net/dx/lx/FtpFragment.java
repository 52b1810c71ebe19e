/*
 * Shows the FTP sharing page: the phone's current Wi-Fi, the server address to type in, or an
 * error hint about Wi-Fi or storage. setUserVisibleHint starts FTPServerService when the page
 * becomes visible and stops it when the page is hidden. Between onStart and onStop the fragment
 * registers its handler with UiUpdater and a receiver for Wi-Fi state broadcasts; both are built
 * with this fragment and can call back into updateUi. updateUi rewrites the address text from the
 * service's state and refreshes the Wi-Fi hint through updateCurrentWifi.
 */
package net.dx.lx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;

import java.net.InetAddress;

import net.dx.lx.ftp.Defaults;
import net.dx.lx.ftp.FTPServerService;
import net.dx.lx.ftp.Globals;
import net.dx.lx.ftp.UiUpdater;
import net.dx.utils.LogUtil;
import net.dx.utils.StorageUtil;

/**
 * 功能: ftp共享
 * 
 */
public class FtpFragment extends Fragment {
	static final String	TAG				= FtpFragment.class.getSimpleName();
	private View		rootView;
	private LinearLayout centerLayout;
	private TextView	currentWifiText, errorText, inputValueText;
	private ViewFlipper	sampleFlipper;
	private WifiManager	wifiManager;
	private WifiInfo	wifiInfo;
	private Activity	activity;

	/**
	 * Registered with UiUpdater in onStart and removed in onStop, so server updates only reach a
	 * started fragment.
	 */
	@SuppressLint("HandlerLeak")
	public Handler			handler			= new FtpHandler(this);

	/**
	 * Registered and unregistered in the same onStart/onStop pair; unregistering a receiver that
	 * was never registered throws.
	 */
	private BroadcastReceiver wifiStateReceiver = new WifiStatusReceiver(this);

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.e(TAG, "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.e(TAG, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.e(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.fragment_ftp, container, false);
		centerLayout = (LinearLayout) rootView.findViewById(R.id.ft_ftp_ll_center);
		currentWifiText = (TextView) rootView.findViewById(R.id.ft_ftp_tv_current_wifi);
		inputValueText = (TextView) rootView.findViewById(R.id.ft_ftp_tv_hint_input_value);
		errorText = (TextView) rootView.findViewById(R.id.ft_ftp_tv_hint_error);
		sampleFlipper = (ViewFlipper) rootView.findViewById(R.id.ft_ftp_view_sample);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.e(TAG, "onActivityCreated()");
		activity = getActivity();
		// wifiManager and activity are only set here, so toggleServer and updateCurrentWifi called
		// earlier find them null and do nothing.
		wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

		sampleFlipper.startFlipping();
		sampleFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_in));
		sampleFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_out));

		// The FTP globals get a context only once; a later fragment instance leaves the existing
		// one in place.
		if (Globals.getContext() == null) {
			if (activity == null)
				throw new NullPointerException("Null context!?!?!?");
			Globals.setContext(activity);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.e(TAG, "onStart()");

		UiUpdater.registerClient(handler);
		// saveCredentials runs here and again inside showConfigToast, which shows the toast only
		// if the second call also fails.
		if (!saveCredentials())
			showConfigToast();

		LogUtil.info(TAG, "Registered for wifi updates");
		activity.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.e(TAG, "onResume()");
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.e(TAG, "onPause()");
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtil.e(TAG, "onStop()");
		UiUpdater.unregisterClient(handler);
		LogUtil.info(TAG, "Unregistered for wifi updates");
		activity.unregisterReceiver(wifiStateReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.e(TAG, "onDestroyView()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.e(TAG, "onDestroy()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.e(TAG, "onDetach()");
	}

	public void updateUi() {
		int wifiState = wifiManager.getWifiState();
		LogUtil.info(TAG, "Updating UI");
		if (FTPServerService.isRunning()) {
			LogUtil.info(TAG, "updateUi: server is running");
			InetAddress address = FTPServerService.getWifiIp();
			if (address != null) {
				inputValueText.setText("ftp://" + address.getHostAddress() + ":" + FTPServerService.getPort());
				inputValueText.setError(null);
			} else {
				LogUtil.info(TAG, "Null address from getServerAddress()");
				inputValueText.setText("请检查wifi后重试!");
				inputValueText.setError(null);
			}
		} else {
			LogUtil.info(TAG, "updateUi: server is not running");
			inputValueText.setText("服务处于关闭状态!");
			inputValueText.setError(null);
		}

		// The Wi-Fi state is only logged; the visible Wi-Fi hint comes from updateCurrentWifi at
		// the end.
		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			LogUtil.info(TAG, "wifiState ,enabled");
			break;

		case WifiManager.WIFI_STATE_DISABLED:
			LogUtil.info(TAG, "wifiState ,disabled");
			break;

		default:
			LogUtil.info(TAG, "wifiState ,waiting");
		}

		String errorMessage = Globals.getLastError();
		if (errorMessage != null) {
			// The last error is cleared after reading, so each error is logged once.
			Globals.setLastError(null);
			LogUtil.info(TAG, "last error : " + errorMessage);
		}
		updateCurrentWifi();
	}

	private void toggleServer(boolean isOpen) {
		// Runs first so the Wi-Fi hint is refreshed on every visibility change, even when no
		// service action follows.
		boolean isWifiOpen = updateCurrentWifi();
		if (activity != null) {
			// The service is started and stopped through the application context, so it does not
			// depend on this activity's lifetime.
			Context appContext = activity.getApplicationContext();
			Intent serverService = new Intent(appContext, FTPServerService.class);
			if (isOpen) {
				// A start needs three conditions: the server is not already running, Wi-Fi is
				// connected and external storage is present; without storage the storage hint is
				// shown, and without Wi-Fi updateCurrentWifi has already shown the Wi-Fi hint.
				if (!FTPServerService.isRunning() && isWifiOpen) {
					if (StorageUtil.isExternalStorageAvailable())
						appContext.startService(serverService);
					else
						showHintView(R.drawable.ft_ftp_error_sdcard);
				}
			} else {
				if (FTPServerService.isRunning())
					appContext.stopService(serverService);
			}
		}
	}

	private void showConfigToast() {
		if (!saveCredentials()) {
			Toast toast = Toast.makeText(activity, "must config ftp first", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	private boolean saveCredentials() {
		// Both values are read with default fallbacks and written back with commit, which writes
		// synchronously, so the defaults are stored the first time this runs.
		SharedPreferences settings = activity.getSharedPreferences(Defaults.getSettingsName(), Defaults.getSettingsMode());
		String username = settings.getString("username", "ftpuser");
		String password = settings.getString("password", "FTP_PASSWORD_PLACEHOLDER");
		if (username == null || password == null)
			return false;

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.commit();
		return true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// A pager calls this as the page is swiped in or out, so the server runs only while this
		// page is shown.
		if (isVisibleToUser) {
			LogUtil.e(TAG, "setUserVisibleHint(true)");
		} else {
			LogUtil.e(TAG, "setUserVisibleHint(false)");
		}
		toggleServer(isVisibleToUser);
	}

	private boolean updateCurrentWifi() {
		boolean wifiConnected = false;
		if (wifiManager == null) {
			wifiConnected = false;
		} else {
			wifiInfo = wifiManager.getConnectionInfo();
			String ssid = wifiInfo.getSSID();
			LogUtil.e(TAG, "setCurrentSSID() ssid = " + ssid);
			currentWifiText.setText("手机已连接：" + ssid);
			// An empty SSID, or one containing "unknown" such as "<unknown ssid>", counts as not
			// connected and shows the Wi-Fi error hint.
			if (TextUtils.isEmpty(ssid) || ssid.contains("unknown")) {
				showHintView(R.drawable.ft_ftp_error_wifi);
				wifiConnected = false;
			} else {
				showHintView(0);
				wifiConnected = true;
			}
		}
		return wifiConnected;
	}

	private void showHintView(int resId) {
		// 0 means no error: the address panel and Wi-Fi line are shown and the error text is
		// hidden.
		if (resId == 0) {
			centerLayout.setVisibility(View.VISIBLE);
			currentWifiText.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
		} else {
			centerLayout.setVisibility(View.GONE);
			currentWifiText.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			errorText.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
			// The message follows the drawable: the Wi-Fi error drawable gets the Wi-Fi text, and
			// any other drawable gets the storage text.
			errorText.setText(resId == R.drawable.ft_ftp_error_wifi ? R.string.ft_ftp_hint_error_wifi : R.string.ft_ftp_hint_error_sdcard);
		}
	}
}
