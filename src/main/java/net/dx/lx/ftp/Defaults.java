/*
 * Names the shared-preferences file that holds the FTP settings and the private mode it is opened
 * with.
 */
package net.dx.lx.ftp;

import android.content.Context;

/**
 * Where the FTP settings (username, password) are kept.
 */
public class Defaults {
  protected static final String settingsName = "FtpSettings";
  protected static final int settingsMode = Context.MODE_PRIVATE;

  public static String getSettingsName() {
    return settingsName;
  }

  public static int getSettingsMode() {
    return settingsMode;
  }
}
