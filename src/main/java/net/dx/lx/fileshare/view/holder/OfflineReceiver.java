package net.dx.lx.fileshare.view.holder;

import android.content.Intent;

import net.dx.lx.receiver.ReceiverManager;
import net.dx.utils.LogUtil;

class OfflineReceiver implements ReceiverManager.UserChangedListener {

	final TransferManager manager;

	OfflineReceiver(TransferManager mgr) {
		manager = mgr;
	}

	@Override
	public void onUserChanged(Intent intent) {
		boolean isLoacal = intent.getBooleanExtra("LocalUser", false);
		String userIp = intent.getStringExtra("UserId");
		LogUtil.info(TransferManager.TAG, "-------offline---isLoacal: " + isLoacal + "------userId: " + userIp);
		if (isLoacal) {
			manager.offlineManager.clearTransfers(manager.uploadManager, manager.downloadManager);
		} else {
			manager.offlineManager.cancelTransfer(manager.downloadManager, manager.uploadManager, userIp);
		}
	}
}
