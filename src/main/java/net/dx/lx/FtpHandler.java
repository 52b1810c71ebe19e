/*
 * Handler for FtpFragment messages: what 0 refreshes its UI, and what 1 only clears the queue.
 */
package net.dx.lx;

import android.os.Handler;
import android.os.Message;

class FtpHandler extends Handler {
    final FtpFragment fragment;

    FtpHandler(FtpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// Drops any queued duplicates, so a burst of refresh requests ends in a single
			// updateUi call.
			removeMessages(0);
            fragment.updateUi();
			break;
		case 1:
			removeMessages(1);
			break;
		}

	}
}
