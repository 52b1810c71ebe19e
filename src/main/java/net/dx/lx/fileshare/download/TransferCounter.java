/*
 * Holds a start offset, end offset and current position as longs.
 */
package net.dx.lx.fileshare.download;

public class TransferCounter {
    public long startOffset;
    public long endOffset;
    public long position = 0;
}
