package net.dx.room.comm;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another room member, outside the app, on its own loopback address (127.0.0.x): it listens on the
 * message port and the ack port there, acks each chunk that asks for it, puts messages together
 * from their chunks and sends its own in the app's datagram format.
 */
public class LoopbackPeer implements Closeable {
    public final String ip;
    /** Whole messages, in the order they were completed (a resent one comes again). */
    final BlockingQueue<DataBodyBean> messages = new LinkedBlockingQueue<DataBodyBean>();
    /** Every datagram received on the message port. */
    final BlockingQueue<byte[]> datagrams = new LinkedBlockingQueue<byte[]>();
    /** Every ack received on the ack port. */
    final BlockingQueue<byte[]> acks = new LinkedBlockingQueue<byte[]>();
    /** Whether chunks that ask for an ack get one. */
    volatile boolean ack = true;
    /** How many of the next datagrams are lost: neither acked nor looked at. */
    volatile int lose = 0;

    private final DatagramSocket dataSocket;
    private final DatagramSocket ackSocket;
    private final Map<String, byte[][]> parts = new HashMap<String, byte[][]>();
    private final Gson gson = new Gson();

    public LoopbackPeer(String ip) throws IOException {
        this.ip = ip;
        InetAddress address = InetAddress.getByName(ip);
        dataSocket = new DatagramSocket(UdpServer.PORT, address);
        ackSocket = new DatagramSocket(AckServer.PORT, address);
        listen(dataSocket, true);
        listen(ackSocket, false);
    }

    /** Sends a message to the app at toIp as the app's BroadcastSender would, once. */
    void send(String toIp, DataBodyBean bean) throws IOException {
        byte[] id = PacketCodec.createPacketId();
        for (byte[] packet : PacketCodec.splitPackets(ip, id, bean.toJson().getBytes("UTF-8"), 8192,
                bean.needRequest)) {
            sendRaw(toIp, packet);
        }
    }

    void sendRaw(String toIp, byte[] packet) throws IOException {
        dataSocket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(toIp), UdpServer.PORT));
    }

    /** The next whole message of that type, skipping others; null after the wait. */
    public DataBodyBean await(DataBodyBean.DataType type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            DataBodyBean bean = messages.poll(left, TimeUnit.MILLISECONDS);
            if (bean != null && bean.dataType == type) {
                return bean;
            }
        }
        return null;
    }

    private void listen(final DatagramSocket socket, final boolean data) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[64 * 1024];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    byte[] bytes = Arrays.copyOf(packet.getData(), packet.getLength());
                    if (!data) {
                        acks.add(bytes);
                    } else if (lose > 0) {
                        lose--;
                    } else {
                        datagrams.add(bytes);
                        onDatagram(packet.getAddress(), bytes);
                    }
                }
            }
        }, "peer-" + ip);
        thread.setDaemon(true);
        thread.start();
    }

    /** Header: 0-2 id, 3 chunk index, 4 chunk count, 6-8 datagram length, 9 ack flag. */
    private void onDatagram(InetAddress from, byte[] bytes) {
        try {
            if (bytes[9] == 1 && ack) {
                byte[] reply = new byte[] {bytes[0], bytes[1], bytes[2], bytes[3]};
                dataSocket.send(new DatagramPacket(reply, 4, from, AckServer.PORT));
            }
            int index = bytes[3] & 0xFF;
            int count = bytes[4] & 0xFF;
            int length = ((bytes[6] & 0xFF) << 16) | ((bytes[7] & 0xFF) << 8) | (bytes[8] & 0xFF);
            String key = from.getHostAddress() + Arrays.toString(Arrays.copyOf(bytes, 3));
            byte[][] chunks = parts.get(key);
            if (chunks == null) {
                chunks = new byte[count][];
                parts.put(key, chunks);
            }
            chunks[index] = Arrays.copyOfRange(bytes, 10, length);
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] chunk : chunks) {
                if (chunk == null) {
                    return;
                }
                whole.write(chunk);
            }
            parts.remove(key);
            messages.add(gson.fromJson(whole.toString("UTF-8"), DataBodyBean.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        dataSocket.close();
        ackSocket.close();
    }
}
