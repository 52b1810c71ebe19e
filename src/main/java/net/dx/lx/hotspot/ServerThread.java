/*
 * Creates the shared server socket on port 7248 with a backlog of 50 if none exists, bound to
 * AppConfig.localIp or to every local address when that is null, then hands it to acceptClients. A
 * failed bind is logged and ends the thread.
 */
package net.dx.lx.hotspot;

import java.io.IOException;
import java.net.ServerSocket;

import net.dx.utils.LogUtil;

import net.dx.lx.config.AppConfig;
import java.net.InetAddress;
class ServerThread extends Thread {
	final SocketServer owner;

	ServerThread(SocketServer server) {
		super();
		owner = server;
	}

	public void run() {
		if (owner.serverSocket == null) {
			try {
				owner.serverSocket = new ServerSocket(7248, 50, AppConfig.localIp == null ? null : InetAddress.getByName(AppConfig.localIp));
			} catch (IOException e) {
				LogUtil.debug(SocketServer.TAG, e.toString());
				return;
			}
		}
		owner.acceptClients(owner.serverSocket);
		// No Runnable was given to the constructor, so this call does nothing.
		super.run();
	}

}
