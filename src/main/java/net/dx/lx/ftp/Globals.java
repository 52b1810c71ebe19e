/*
 * Plain static fields shared by the FTP screen and service: getWifiIp reads the context and a
 * failed start writes its message. Each stays null until first set.
 */
package net.dx.lx.ftp;

import android.content.Context;

/**
 * State that the FTP page and the FTP service share: the context they run in and the last error
 * the service met.
 */
public class Globals {
  private static Context context;
  private static String lastError;

  public static Context getContext() {
    return context;
  }

  public static void setContext(Context context) {
    Globals.context = context;
  }

  public static String getLastError() {
    return lastError;
  }

  public static void setLastError(String lastError) {
    Globals.lastError = lastError;
  }
}
