/*
 * Runs two socket listeners inside an Android service: onCreate starts one thread on the
 * ServerConfig server port and one on the web port, and onDestroy shuts both down. Each listener
 * opens a ServerSocket, posts a start message, then loops on accept. It hands every client to its
 * own HttpSocket thread with a fresh ServerConfig, the shared UploadManager and the application
 * context. Start, stop and check messages go through a ServiceHandler whose listener is this
 * service.
 */
package net.dx.lx.fileshare.net.holder;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.custom.ServiceHandler;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.utils.LogUtil;
import net.dx.utils.lib.ZPackageHelper;

public class SocketService extends Service implements ServiceHandler.HandlerListener {
	private final static String TAG = "SocketService";
	private MainServerThread mainServer;
	private WebServerThread webServer;
	private ServiceHandler handler;
	private UploadManager uploadManager;
	private Context context;

	/**
	 * ServiceController uses this action together with the explicit class when it starts the
	 * service.
	 */
	public static final String ACTION_NAME = "lx.net.dx.lx.fileshare.holder.SocketService";
	public static final int MSG_START = 0;
	public static final int MSG_STOP = 1;
	/**
	 * Posted once per accepted connection; handleMessage has no case for it, so it has no effect
	 * there.
	 */
	public static final int MSG_CHECK = 3;

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.debug(TAG, "onBind()");
		// Returning null means no client can bind; the service is driven by startService and
		// stopService, as ServiceController does.
		return null;
	}

	@Override
	public void onCreate() {
		LogUtil.debug(TAG, "onCreate()");
		// The application context, not the service itself, is handed to every HttpSocket and to
		// the package lookup in the web thread.
		context = this.getApplicationContext();
		handler = new ServiceHandler(this);
		handler.setHandlerListener(this);
		uploadManager = UploadManager.getInstance(context);
		// On a fresh service instance both fields are null, so new threads are made; start() may
		// be called only once per Thread object.
		if (mainServer == null) {
			mainServer = new MainServerThread();
		}
		mainServer.start();

		if (webServer == null) {
			webServer = new WebServerThread();
		}
		webServer.start();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		LogUtil.debug(TAG, "onDestroy()");
		// shutdown closes each server socket, which makes the blocked accept call throw and ends
		// that thread's loop.
		if (mainServer != null) {
			mainServer.shutdown();
		}
		if (webServer != null) {
			webServer.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		LogUtil.debug(TAG, "onLowMemory()");
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		LogUtil.debug(TAG, "onRebind()");
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogUtil.debug(TAG, "onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.debug(TAG, "onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		LogUtil.debug(TAG, "onTrimMemory()");
		super.onTrimMemory(level);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.debug(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	/**
	 * These helpers are called from the listener threads and pass the message to the handler built
	 * in onCreate.
	 */
	private void sendStartMessage() {
		handler.obtainMessage(MSG_START).sendToTarget();
	}

	private void sendStopMessage() {
		handler.obtainMessage(MSG_STOP).sendToTarget();
	}

	private void sendCheckMessage() {
		handler.obtainMessage(MSG_CHECK).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		// Only start and stop are logged; MSG_CHECK and any other code match no case and do
		// nothing.
		switch (msg.what) {
		case MSG_START:
			LogUtil.debug(TAG, "start main socket thread");
			break;
		case MSG_STOP:
			LogUtil.debug(TAG, "stop main socket thread");
			break;
		}
	}

	private class MainServerThread extends Thread {
		private volatile boolean running;
		private String version;
		private int port;
		private int backlog;
		private ServerSocket serverSocket;
		private WifiManager.WifiLock wifiLock;

		public MainServerThread() {
			running = true;
			version = "V1.0.0";
			port = 16123;
			backlog = 30;
		}

		/**
		 * Synchronized with the block in run that opens the socket, so a shutdown either finds the
		 * socket and closes it or makes run return before opening one. The stop message and the
		 * Wi-Fi lock release happen even on a repeated call.
		 */
		public synchronized void shutdown() {
			sendStopMessage();

			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
			if (!running)
				return;
			running = false;
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					LogUtil.error(TAG, "Error stoping server thread: " + e.toString());
				}
			}
		}

		@Override
		public void run() {
			super.run();
			// running stays as the constructor or an earlier shutdown() left it.
			// The port and backlog set in the constructor are replaced here by the ServerConfig
			// values.
			port = ServerConfig.getServerPort();
			backlog = ServerConfig.getBacklog();
			// The lock is not reference counted, so one release frees it.
			if (wifiLock == null || !wifiLock.isHeld()) {
				WifiManager wifiManager = (WifiManager) SocketService.this.getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "servdroid_wifilock");
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();
			}
			// With the default server port 16223 this passes; a port of 1024 or below throws an
			// unchecked exception that ends the thread before any socket exists.
			if (port <= 1024) {
				throw new NumberFormatException("in main socket thread, port < 1024 , prot: " + port);
			}
			try {
				synchronized (this) {
					// shutdown() came first: it could not release the lock taken above, and no
					// socket is opened.
					if (!running) {
						wifiLock.release();
						return;
					}
					// A null local IP passes a null bind address, which listens on all local
					// interfaces. An unresolvable IP throws UnknownHostException, an IOException
					// caught below.
					serverSocket = new ServerSocket(port, backlog, AppConfig.localIp == null ? null : InetAddress.getByName(AppConfig.localIp));
				}
			} catch (IOException e) {
				LogUtil.error(TAG, "Error new ServerSocket : " + e.toString());
				// without a server socket there is nothing to accept on
				return;
			}
			sendStartMessage();
			while (running) {
				Socket nextClient;
				try {
					LogUtil.debug(TAG, ".........................server accpet client.........................");
					nextClient = serverSocket.accept();
				} catch (IOException ie) {
					// A close from shutdown also makes accept throw; running is false then, so no
					// warning is logged.
					if (running) {
						LogUtil.error(TAG, "Warning! One connection has been droped! mPort: " + port);
					}
					break;
				}
				LogUtil.debug(TAG, "New connection accepted , ip: " + nextClient.getInetAddress() + "  port: " + nextClient.getPort());
				sendCheckMessage();
				// Each client gets its own config and thread, so the accept loop does not wait
				// while a request is served.
				ServerConfig serverConfig = new ServerConfig(port);
				Thread connection = new HttpSocket(nextClient, serverConfig, version, uploadManager, context);
				connection.start();
			}
		}
	}

	/**
	 * Same listen-and-dispatch cycle as MainServerThread, but on the web port, without a Wi-Fi
	 * lock, and with the app's apk path put into every connection's config.
	 */
	private class WebServerThread extends Thread {
		private volatile boolean running;
		private String version;
		private int port;
		private int backlog;
		private ServerSocket serverSocket;

		public WebServerThread() {
			running = true;
			version = "V1.0.0";
			port = 16123;
			backlog = 30;
		}

		public synchronized void shutdown() {
			sendStopMessage();

			if (!running)
				return;
			running = false;
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					LogUtil.error(TAG, "Error stoping server thread: " + e.toString());
				}
			}
		}

		@Override
		public void run() {
			super.run();
			// running stays as the constructor or an earlier shutdown() left it.
			port = ServerConfig.getWebPort();
			backlog = ServerConfig.getBacklog();
			if (port <= 1024) {
				throw new NumberFormatException("in main socket thread, port < 1024 , prot: " + port);
			}
			try {
				synchronized (this) {
					// shutdown() came first, so no socket is opened.
					if (!running) {
						return;
					}
					serverSocket = new ServerSocket(port, backlog, AppConfig.localIp == null ? null : InetAddress.getByName(AppConfig.localIp));
				}
			} catch (IOException e) {
				LogUtil.error(TAG, "Error new web ServerSocket : " + e.toString());
				// without a server socket there is nothing to accept on
				return;
			}
			sendStartMessage();
			// The installed apk path is looked up once, after the socket opens, and reused for
			// every web connection. It replaces the fixed default path set by the ServerConfig
			// constructor.
			ZPackageHelper packageHelper = ZPackageHelper.getInstance(context);
			String apkPath = packageHelper.getSourceDir(context.getPackageName());
			LogUtil.info(TAG, "my app path " + apkPath);
			while (running) {
				Socket nextClient;
				try {
					LogUtil.debug(TAG, ".........................server accpet web client.........................");
					nextClient = serverSocket.accept();
				} catch (IOException ie) {
					if (running) {
						LogUtil.error(TAG, "Warning! One connection has been droped! mPort: " + port);
					}
					break;
				}
				LogUtil.debug(TAG, "New web connection accepted , ip: " + nextClient.getInetAddress() + "  port: " + nextClient.getPort());
				sendCheckMessage();
				ServerConfig serverConfig = new ServerConfig(port);
				serverConfig.setAppApkPath(apkPath);
				Thread connection = new HttpSocket(nextClient, serverConfig, version, uploadManager, context);
				connection.start();
			}
		}
	}

}
