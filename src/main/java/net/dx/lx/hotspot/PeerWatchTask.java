/*
 * Timer task that, while the hotspot is on, polls the client list and reports each client seen on
 * the previous run but missing now to the controller; once the hotspot is off it asks the
 * controller to stop watching.
 */
package net.dx.lx.hotspot;

import java.util.ArrayList;
import java.util.TimerTask;

import net.dx.utils.LogUtil;
import net.dx.utils.ZWifiApUtil;

class PeerWatchTask extends TimerTask {
	ArrayList<ZWifiApUtil.ClientInfo> lastPeers;
	final HotspotController owner;

	PeerWatchTask(HotspotController apController) {
		super();
		owner = apController;
	}

	@Override
	public void run() {
		if (owner.apUtil.isWifiApEnabled()) {
			ArrayList<ZWifiApUtil.ClientInfo> peers = owner.apUtil.getClientList(true, 15000);
			// The first run only records a baseline, so nobody is reported as leaving.
			if (lastPeers != null) {
				// 上次在而这次不在的客户端视为离开
				for (ZWifiApUtil.ClientInfo peer : lastPeers) {
					if (!peers.contains(peer)) {
						LogUtil.debug(HotspotController.TAG, "离开====>"
								+ peer.toString());
						owner.notifyClientLeft(peer);
					}
				}
			}
			lastPeers = peers;
		} else {
			owner.stopClientWatch();
		}

	}

}
