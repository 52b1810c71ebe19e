/*
 * One shared instance keeps at most one live ServerThread: start makes a new one only when the
 * last one has ended, and stop closes serverSocket, clears it and drops the thread without waiting
 * for it. The accept loop has no flag of its own, so closing its socket from outside is what ends
 * it.
 */
package net.dx.lx.hotspot;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import net.dx.utils.LogUtil;

/**
 * The share services' TCP server on port 7248, which MainActivity starts and stops with the
 * others: it takes each peer's connection and closes it, so that peers find the share open.
 */
public class SocketServer {

	static final String TAG = SocketServer.class.getSimpleName();

	private static SocketServer instance;

	ServerSocket serverSocket;

	private ServerThread thread;

	public static synchronized SocketServer getInstance() {
		if (instance == null) {
			instance = new SocketServer();
		}
		return instance;
	}

	public synchronized void start() {
		if (thread == null || !thread.isAlive()) {
			thread = new ServerThread(this);
			thread.start();
		}
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				LogUtil.debug(TAG, e.toString());
			}
			serverSocket = null;
		}
		thread = null;
	}

	/** Accepts until the socket is closed. */
	void acceptClients(ServerSocket server) {
		// Closing the socket makes a blocked accept throw; the exception is logged, and this check
		// then sees the socket closed and returns.
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				LogUtil.debug(TAG, "peer " + client.getInetAddress());
				client.close();
			} catch (IOException e) {
				LogUtil.debug(TAG, e.toString());
			}
		}
	}
}
