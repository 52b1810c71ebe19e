/*
 * Reacts to user-changed broadcasts. When the local user is the one that changed, every transfer
 * is cleared. For any other user, only the transfers tied to that userId are cancelled in the
 * shared store.
 */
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
		// A missing "LocalUser" extra counts as a remote user, so only that userId's transfers are
		// cancelled.
		boolean isLocal = intent.getBooleanExtra("LocalUser", false);
		String userId = intent.getStringExtra("UserId");
		LogUtil.info(TransferManager.TAG, "-------offline---isLoacal: " + isLocal + "------userId: " + userId);
		if (isLocal) {
			manager.shareDataStore.clearTransfers(manager.uploadManager, manager.downloadManager);
		} else {
			manager.shareDataStore.cancelTransfer(manager.downloadManager, manager.uploadManager, userId);
		}
	}
}
