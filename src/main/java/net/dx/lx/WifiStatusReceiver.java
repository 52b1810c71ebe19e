/*
 * Broadcast receiver that refreshes FtpFragment's UI whenever any broadcast it is registered for
 * arrives.
 */
package net.dx.lx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dx.utils.LogUtil;

class WifiStatusReceiver extends BroadcastReceiver {
    final FtpFragment fragment;

    WifiStatusReceiver(FtpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.debug(FtpFragment.TAG, "Wifi status broadcast received");
        // The intent's contents are not read, so every delivery triggers a full refresh.
        fragment.updateUi();
    }
}
