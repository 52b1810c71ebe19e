/*
 * Supplies each share's finishedTime as its numeric value, which ShareDataStore hands to
 * FileIconHelper.filterRecent to keep only recent shares.
 */
package net.dx.lx.fileshare.manager;

import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.callback.ValueExtractor;

class FinishedTimeExtractor implements ValueExtractor<ShareData> {

  final ShareDataStore store;

  FinishedTimeExtractor(ShareDataStore shareStore) {
    this.store = shareStore;
  }

  @Override
  public long extract(ShareData item) {
    return item.finishedTime;
  }

}
