/*
 * Routes messages to a DialogActivity. For what 0, the Wi-Fi AP state in the bundle reports create
 * failure or success, and what 1 reports a successful join.
 */
package net.dx.lx;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.dx.utils.ZWifiApUtil;

class WifiApStateHandler extends Handler {
    final DialogActivity activity;

	WifiApStateHandler(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Bundle data = msg.getData();
			int stateIndex = data.getInt("WIFI_AP_STATE");

			// The stored int is used as an ordinal into the enum values, so an index outside that
			// range throws. Every other state is ignored.
			switch (ZWifiApUtil.WIFI_AP_STATE.values()[stateIndex]) {
			case WIFI_AP_STATE_FAILED:
				activity.onCreateFailed();
				break;
			case WIFI_AP_STATE_ENABLED:
				activity.onCreateSucceeded();
				break;
			default:
				break;
			}
			break;
		case 1:
            activity.onJoinSucceeded();
            break;
		}
		super.handleMessage(msg);
	}
}
