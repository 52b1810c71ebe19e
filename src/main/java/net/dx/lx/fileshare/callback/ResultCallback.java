/*
 * Callback that reports a request's success flag, its name and a payload string.
 */
package net.dx.lx.fileshare.callback;

public interface ResultCallback {
  void onResult(boolean result, String requestName, String payload);
}
