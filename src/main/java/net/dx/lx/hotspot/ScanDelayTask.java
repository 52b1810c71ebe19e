/*
 * Waits three seconds, then asks the controller's WifiManager to scan; holder.scanThread is
 * cleared in finally, whether the scan ran or the sleep was interrupted.
 */
package net.dx.lx.hotspot;

class ScanDelayTask implements Runnable {
	final HotspotController.ScanHolder holder;

	ScanDelayTask(HotspotController.ScanHolder scanHolder) {
		holder = scanHolder;

	}

	@Override
	public void run() {
		try {
			Thread.sleep(3000);
			holder.controller.wifiManager.startScan();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} finally {
			holder.scanThread = null;
		}

	}

}
