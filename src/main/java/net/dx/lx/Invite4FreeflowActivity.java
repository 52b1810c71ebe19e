/*
 * Shows a screen for sharing a Wi-Fi hotspot. If the launching intent carries an "SSID" extra, the
 * screen shows that name and a hint; otherwise it shows an empty view with a create button. The
 * button asks WifiApManager to create a hotspot, with this activity as the state callback, and
 * each state is forwarded to WifiApHandler. A receiver for hotspot state broadcasts lives from
 * onCreate to onDestroy and resets the screen once the manager reports the hotspot disabled.
 */
package net.dx.lx;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import net.dx.lx.base.BaseActivity;
import net.dx.lx.wifiap.WifiApManager;
import net.dx.lx.wifiap.WifiApStateCallback;
import net.dx.lx.receiver.ReceiverCallback;
import net.dx.lx.receiver.WifiApStateReceiver;
import net.dx.utils.ZWifiApUtil.WIFI_AP_STATE;

public class Invite4FreeflowActivity extends BaseActivity implements
		OnClickListener, WifiApStateCallback, ReceiverCallback {

	private TextView hintView, ssidView;
	private View emptyView, contentView;
	Button createButton;

	private WifiApHandler handler;

	String ssid;
	/**
	 * Only the value -1 lets the create button start a hotspot; the disabled broadcast puts it
	 * back to -1.
	 */
	int createStatus = -1;

	private WifiApManager wifiApManager;
	private Intent intent;
	private boolean closeWifiApOnBack;// 返回时关闭热点

	WifiApStateReceiver wifiApReceiver;

	// updates the ui
	final void updateSsidView() {
		// TextUtils.isEmpty covers both null and "", so an intent with no "SSID" extra also shows
		// the empty view.
		if (TextUtils.isEmpty(ssid)) {
			emptyView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		} else {
			// The SSID is formatted into the string resource and the result is parsed as HTML, so
			// markup in the resource is rendered.
			hintView.setText(Html.fromHtml(getString(R.string.share_wifi_hint,
					ssid)));
			ssidView.setText(ssid);
			emptyView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_freeflow);
		initTitle(R.string.invite_factor_internet, 0, 0, false);

		// initiate the handler and the wifiApReceiver
		handler = new WifiApHandler(this);
		wifiApManager = WifiApManager.getInstance();
		wifiApReceiver = new WifiApStateReceiver(this);
		wifiApReceiver.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		// Registered here and unregistered in onDestroy, however the screen ends.
		wifiApReceiver.register(this);

		hintView = (TextView) findViewById(R.id.wifi_hint);
		ssidView = (TextView) findViewById(R.id.ssid);
		createButton = (Button) findViewById(R.id.create);
		createButton.setOnClickListener(this);
		emptyView = findViewById(R.id.empty);
		contentView = findViewById(R.id.content);

		// if ssid is not empty, display the ssid view, else display the create
		// button
		intent = getIntent();
		ssid = intent.getStringExtra("SSID");
		// A missing extra defaults to false, so pressing back then leaves the hotspot running.
		closeWifiApOnBack = intent.getBooleanExtra("isCloseWifiAP", false);
		updateSsidView();
	}

	@Override
	public void onBackPressed() {
		if (closeWifiApOnBack) {
			wifiApManager.closeWifiAp();
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		wifiApReceiver.unregister();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create:
			if (createStatus == -1) {
				wifiApManager.createWifiAp(getString(R.string.wifiap_create_hint), this);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onApStateChanged(WIFI_AP_STATE state) {
		// The state travels as its enum ordinal under "WIFI_AP_STATE" with what = 0, so reordering
		// WIFI_AP_STATE constants changes the number the handler receives.
		Message msg = handler.obtainMessage(0);
		Bundle data = new Bundle();
		data.putInt("WIFI_AP_STATE", state.ordinal());
		msg.setData(data);
		handler.sendMessage(msg);
	}

	// 热点关闭后重置界面
	@Override
	public void onWifiApBroadcast(Intent intent) {
		if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent
				.getAction())) {
			// The state is read back from the manager rather than from the broadcast's extras.
			switch (wifiApManager.getWifiApState()) {
			case WIFI_AP_STATE_DISABLED:
				ssid = "";
				createStatus = -1;
				// This label is a hard-coded literal, not a string resource.
				createButton.setText("创建免流量网络");
				updateSsidView();
				break;
			default:
				break;
			}
		}

	}

}
