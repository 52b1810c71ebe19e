/*
 * Waits two seconds, then asks the messenger of a DialogActivity to send a join request to the
 * bean's host address for the local user.
 */
package net.dx.lx;

import net.dx.lx.bean.HomeScanResultBean;

class DelayedConnectTask implements Runnable {
    final DialogActivity activity;
	private final HomeScanResultBean bean;

	DelayedConnectTask(DialogActivity activity, HomeScanResultBean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    @Override
	public void run() {
		try {
			// This sleep blocks whichever thread runs the task; if it is interrupted, the join
			// request is skipped entirely.
			Thread.sleep(2000L);
			activity.messenger.sendRequestJoin(bean.hostIp, activity.roomManager.localUser);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}
}
