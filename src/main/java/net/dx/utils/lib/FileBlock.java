/*
 * Holds a begin offset, an end offset and a progress value starting at zero.
 */
package net.dx.utils.lib;

class FileBlock 
{
  public long begin;
  public long end;
  public long progress = 0;
}
