/*
 * Runs an Apache FtpServer as an Android service: a start command builds and starts one unless it
 * is already running, and onDestroy stops it. The server sits in a static field, so isRunning and
 * getPort answer for any caller, and each start or stop asks UiUpdater to refresh its clients. A
 * failed start leaves its message in Globals and stops the service.
 */
package net.dx.lx.ftp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import net.dx.utils.LogUtil;
/**
 * Shares the external storage over FTP while it runs: anonymous users may list, download and
 * upload. Apache FtpServer does the protocol work. The server starts on the start command and
 * stops in onDestroy; each change is told to UiUpdater's clients.
 */
public class FTPServerService extends Service {
  static final String TAG = FTPServerService.class.getSimpleName();

  /** Above 1024 and used by no other part of the app; the setting lx.ftp.port changes it. */
  protected static final int port = Integer.getInteger("lx.ftp.port", 2121);

  /**
   * Static so isRunning can see the server from outside the service; null before a start, after a
   * failed start and after a stop.
   */
  protected static FtpServer server;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A repeated start command while the server runs changes nothing and sends no UI update.
    if (!isRunning()) {
      try {
        server = createServer();
        server.start();
        LogUtil.info(TAG, "FTP server started on port " + port);
      } catch (Exception e) {
        LogUtil.error(TAG, "FTP server failed to start: " + e);
        // Cleared so isRunning stays false after a failed start; the message goes to Globals
        // before the service stops itself.
        server = null;
        Globals.setLastError(e.getMessage());
        stopSelf();
      }
      UiUpdater.updateClients();
    }
    // START_STICKY asks the system to recreate the service if its process is killed.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    if (server != null) {
      server.stop();
      server = null;
      LogUtil.info(TAG, "FTP server stopped");
    }
    // Clients are told even when no server was running.
    UiUpdater.updateClients();
    super.onDestroy();
  }

  /** A server on the port whose one (anonymous) user has the external storage as its home. */
  private static FtpServer createServer() throws Exception {
    FtpServerFactory serverFactory = new FtpServerFactory();
    ListenerFactory listenerFactory = new ListenerFactory();
    listenerFactory.setPort(port);
    serverFactory.addListener("default", listenerFactory.createListener());

    NativeFileSystemFactory fileSystem = new NativeFileSystemFactory();
    // The anonymous user's home directory is created if it is missing.
    fileSystem.setCreateHome(true);
    serverFactory.setFileSystem(fileSystem);

    BaseUser anonymous = new BaseUser();
    anonymous.setName("anonymous");
    anonymous.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
    // WritePermission is the only authority given, which lets the user upload as well as download.
    anonymous.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
    serverFactory.getUserManager().save(anonymous);
    return serverFactory.createServer();
  }

  public static boolean isRunning() {
    // isStopped covers a server that has been stopped but whose field is not yet cleared.
    return server != null && !server.isStopped();
  }

  public static int getPort() {
    return port;
  }

  /**
   * The address that Wi-Fi gives this device, or null without one.
   */
  public static InetAddress getWifiIp() {
    Context context = Globals.getContext();
    // Null too until the FTP screen has put a context in Globals.
    if (context == null) {
      return null;
    }
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    int ip = wifiManager.getConnectionInfo().getIpAddress();
    // 0 means Wi-Fi has given no address.
    if (ip == 0) {
      return null;
    }
    // WifiManager gives the address with its first byte lowest.
    byte[] bytes = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
    try {
      return InetAddress.getByAddress(bytes);
    } catch (UnknownHostException e) {
      return null;
    }
  }
}
