/*
 * Waits two seconds on the thread that runs it, then sends a join request to the chosen result's
 * host IP with the local user.
 */
package net.dx.lx.home;

import net.dx.lx.bean.HomeScanResultBean;

class DelayedConnectRunnable implements Runnable{
    final ScanHomeActivity activity;
    private final HomeScanResultBean bean;

    DelayedConnectRunnable(ScanHomeActivity activity, HomeScanResultBean bean){
        this.activity = activity;
        this.bean = bean;
    }

    public void run() {
        try {
            //Delay to connect
            Thread.sleep(2000);
            activity.commManager.sendRequestJoin(bean.hostIp, activity.roomManager.localUser);
        } catch (InterruptedException e) {
            // An interrupt during the wait skips the join request.
            e.printStackTrace();
        }
    }
}
