/*
 * Keeps a static list of Handlers; updateClients sends each registered one an empty message whose
 * what is 0.
 */
package net.dx.lx.ftp;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class UiUpdater {
  protected static final String TAG = "UiUpdater";
  protected static List<Handler> clients = new ArrayList<Handler>();

  public static void registerClient(Handler handler) {
    if (!clients.contains(handler)) {
      clients.add(handler);
    }
  }

  public static void unregisterClient(Handler handler) {
    // Loops until no copy remains, since remove drops only the first match.
    while (clients.contains(handler)) {
      clients.remove(handler);
    }
  }

  public static void updateClients() {
    for (Handler h : clients) {
      h.sendEmptyMessage(0);
    }
  }

}
