package net.dx.lx.fileshare.callback;

/**
 * Maps an item to a long, such as a time, so items can be filtered by it.
 */
public interface ValueExtractor<T> {
  /**
   * Extracts a numerical value from an object.
   * 
   * @param o an object of type <T>, from which we extract a numerical value.
   * @return the extracted numerical value
   */
  public long extract(T o);
}
