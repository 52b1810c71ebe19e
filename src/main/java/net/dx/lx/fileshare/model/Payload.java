/*
 * Holds a title and a summary, both starting empty, plus an arbitrary attached object.
 */
package net.dx.lx.fileshare.model;

public class Payload {
  public String title = "";
  
  public String summary = "";
  
  /* attached object */
  public Object attachment;
}
