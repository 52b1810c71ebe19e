/*
 * Holds the settings for one served connection: fixed directory paths, a timeout, an enabled flag
 * and the listening port. Static getters expose the fixed server port, web port, backlog, apk file
 * name and web root name. SocketService builds a new instance for each accepted client.
 */
package net.dx.lx.fileshare.net.holder;

import android.os.Environment;

public class ServerConfig {
	private int timeout;
	private String wwwDir;
	private String errorDir;
	private String logDir;
	private String appApkPath;
	private boolean enabled;

	private int port;
	/** Static variables **/
	private static final String WEB_NAME = "web";
	private static int SERVER_PORT = 16223;
	private static int WEB_PORT = 8280;
	private static int ALT_PORT = 8290;
	private static int BACKLOG = 30;
	private static String APK_FILE_NAME = "/cyp.apk";

	/**
	 * Only the port comes from the caller; every other field starts at a fixed value, and the apk
	 * path may later be replaced through setAppApkPath.
	 */
	public ServerConfig(int port) {
		timeout = 60;
		wwwDir = "/hs_server/var/www/";
		errorDir = "/hs_server/var/error/";
		logDir = "/hs_server/var/log/";
		appApkPath = "/data/app/net.dx.lx-2.apk";
		enabled = true;
		this.port = port;
	}

	public String getWwwDir() {
		return wwwDir;
	}

	public int getTimeout() {
		return timeout;
	}

	public String getErrorDir() {
		return errorDir;
	}

	public String getLogDir() {
		return logDir;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static int getServerPort() {
		return SERVER_PORT;
	}

	public static int getBacklog() {
		return BACKLOG;
	}

	/**
	 * Asks Android for the external storage path on each call rather than storing it.
	 */
	public String getExternalDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static int getWebPort() {
		return WEB_PORT;
	}

	public static int getAltPort() {
		return ALT_PORT;
	}

	public static String getApkFileName() {
		return APK_FILE_NAME;
	}

	public String getAppApkPath() {
		return appApkPath;
	}

	public void setAppApkPath(String path) {
		appApkPath = path;
	}

	public int getPort() {
		return port;
	}

	/**
	 * With WEB_NAME set to "web" this returns "/web".
	 */
	public static String getWebRootPath() {
		return "/" + getWebDirName();
	}

	public static String getWebDirName() {
		return WEB_NAME;
	}

	/**
	 * true yields "/" and false yields "/Home.html".
	 */
	public String getHomePath(boolean isDummy) {
		return isDummy ? "/" : "/Home.html";
	}
}
