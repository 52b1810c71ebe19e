package net.dx.lx.hotspot;

class ScanDelayTask implements Runnable {
	final HotspotController.ScanHolder target;

	ScanDelayTask(HotspotController.ScanHolder scanHolder) {
		target = scanHolder;

	}

	@Override
	public void run() {
		try {
			Thread.sleep(3000);
			target.controller.wifiManager.startScan();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} finally {
			target.scanThread = null;
		}

	}

}
