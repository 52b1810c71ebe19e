/*
 * A sender makes one id with createPacketId and passes it to splitPackets, which gives one
 * datagram per chunk. A receiver reads the id bytes with toId and the length bytes with toLength,
 * and the text form from encodePacketId is what sender and receiver compare. The class has only
 * static members and cannot be instantiated.
 */
package net.dx.room.comm;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dx.utils.LogUtil;

/**
 * The datagram header that BroadcastSender writes and UdpServer and AckServer read. Each datagram
 * is a 10-byte header followed by up to one chunk of the message:
 * bytes 0-2 packet id, 3 chunk index, 4 chunk count, 5 unused, 6-8 datagram length (header
 * included, big-endian), 9 ack flag (1 = the receiver acks each chunk), 10 on the chunk.
 * An ack is the 3 id bytes followed by the chunk index.
 */
public class PacketCodec {

    /**
     * The chunk data starts at this offset in every datagram.
     */
    static final int HEADER_SIZE = 10;
    /** A chunk count must fit in one byte. */
    private static final int MAX_CHUNKS = 255;

    private static final String TAG = PacketCodec.class.getSimpleName();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * These are the digits for encodePacketId, in lower case.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private PacketCodec() {
    }

    /**
     * A new random 3-byte packet id.
     */
    public static byte[] createPacketId() {
        byte[] id = new byte[3];
        // SecureRandom fills all 3 bytes, so any id is equally likely.
        RANDOM.nextBytes(id);
        return id;
    }

    /**
     * The packet id as text (lower-case hex), the form that the ack path matches on.
     */
    public static String encodePacketId(byte[] id) {
        StringBuilder sb = new StringBuilder(id.length * 2);
        for (byte b : id) {
            // The high nibble is masked after the shift because the byte is sign-extended: 0xA5
            // gives 'a' and then '5', "a5".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The 3 id bytes of a header as text; the same as encodePacketId.
     */
    public static String toId(byte[] idBytes) {
        // Only the first 3 bytes are used, so a whole header can be passed; an array shorter than
        // 3 is padded with zeros.
        return encodePacketId(Arrays.copyOf(idBytes, 3));
    }

    /**
     * The 3 length bytes of a header (big-endian) as a number.
     */
    public static int toLength(byte[] lengthBytes) {
        // Each byte is masked to stop sign extension: 00 05 DC gives 1500.
        return ((lengthBytes[0] & 0xFF) << 16) | ((lengthBytes[1] & 0xFF) << 8) | (lengthBytes[2] & 0xFF);
    }

    /**
     * Splits a message into datagrams of at most chunkSize data bytes each, every one with its
     * header. An empty message still gives one datagram.
     */
    public static List<byte[]> splitPackets(String tag, byte[] id, byte[] content, int chunkSize, boolean needAck) {
        // This is a ceiling division: 2500 bytes in chunks of 1000 gives (2500 + 999) / 1000 = 3,
        // and an empty message gives 0, raised to 1. A chunkSize of 0 throws ArithmeticException.
        int count = Math.max(1, (content.length + chunkSize - 1) / chunkSize);
        // The count is stored in header byte 4, so a value over 255 would wrap.
        if (count > MAX_CHUNKS) {
            throw new IllegalArgumentException("message of " + content.length + " bytes needs " + count
                    + " chunks, at most " + MAX_CHUNKS);
        }
        List<byte[]> packets = new ArrayList<byte[]>(count);
        for (int i = 0; i < count; i++) {
            int from = i * chunkSize;
            // Only the last chunk can be short: in the 2500-byte example it is 500 bytes, and an
            // empty message gives a datagram that is only the header.
            int size = Math.min(chunkSize, content.length - from);
            int length = HEADER_SIZE + size;
            byte[] packet = new byte[length];
            packet[0] = id[0];
            packet[1] = id[1];
            packet[2] = id[2];
            // The index is at most 254 here, so the cast never wraps.
            packet[3] = (byte) i;
            packet[4] = (byte) count;
            // Only the low 24 bits of the length are written. Byte 5 is never set, so it stays 0
            // in the new array.
            packet[6] = (byte) (length >> 16);
            packet[7] = (byte) (length >> 8);
            packet[8] = (byte) length;
            packet[9] = (byte) (needAck ? 1 : 0);
            System.arraycopy(content, from, packet, HEADER_SIZE, size);
            packets.add(packet);
        }
        LogUtil.verbose(TAG, tag + " split " + content.length + " bytes into " + count + " packets");
        return packets;
    }
}
