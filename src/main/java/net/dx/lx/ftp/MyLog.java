package net.dx.lx.ftp;

import net.dx.utils.LogUtil;

/**
 * A logger bound to one tag; it writes through LogUtil.
 */
public class MyLog {
  protected final String tag;

  public MyLog(String tag) {
    this.tag = tag;
  }

  public void d(String msg) {
    LogUtil.debug(tag, msg);
  }

  public void i(String msg) {
    LogUtil.info(tag, msg);
  }

  public void e(String msg) {
    LogUtil.error(tag, msg);
  }
}
