/*
 * Callback told when a share object is added to or removed from an instance.
 */
package net.dx.lx.fileshare.callback;

public interface ShareObserver {
  void notifyAdded(String instanceId, Object shareObject, String id);

  void notifyRemoved(String instanceId, Object shareObject, String id);
}
