/*
 * Receives four-byte acknowledgements over UDP and uses each one to clear the acknowledged chunk
 * from the BroadcastSender's pending chunks. When a message has no chunks left, the whole bean is
 * removed by its run number. start binds the socket and submits the receive loop to the shared
 * ThreadPoolHolder executor. The loop hands every datagram to an AckTask on that executor, and
 * stop closes the socket and waits for the loop to end. handleAck is synchronized on the single
 * instance, so concurrent acks update the chunk lists one at a time.
 */
package net.dx.room.comm;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import net.dx.utils.LogUtil;

public class AckServer implements Runnable {
    protected static final String TAG = AckServer.class.getSimpleName();
    private static AckServer instance = null;
    private DatagramSocket socket = null;
    /**
     * An ack holds three packet-id bytes followed by one chunk-index byte, which is how handleAck
     * reads it; receive truncates a longer datagram to this size.
     */
    private static final int ACK_SIZE = 4;
    byte[] buffer = new byte[ACK_SIZE];
    private DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
    /**
     * This flag gates start and stop and is also the receive loop's condition, so clearing it lets
     * the loop exit after its current receive.
     */
    protected Boolean active = false;
    private Future<?> loop;

    private BroadcastSender sender;
    Context context;

    protected static final int PORT = 7246;

    private AckServer(Context context) {
        this.context = context;
        this.sender = BroadcastSender.getInstance(context);
    }

    /**
     * 单例获取同步
     * 
     * @param context
     * @return
     */
    protected static synchronized AckServer getInstance(Context context) {

        // The context from the first call is kept; later calls return the same instance and ignore
        // their argument.
        if (instance == null)
            instance = new AckServer(context);
        return instance;
    }

    /**
     * 初始化Socket
     */
    protected void initSocket() {
        LogUtil.verbose(TAG, "DoInit-->init");
        try {
            // The socket binds to the same local address as UdpServer, or to the wildcard address
            // when none is set. Any failure is rethrown, so start's catch logs it and active stays
            // false.
            socket = new DatagramSocket(PORT, UdpServer.localAddress());
            socket.setReceiveBufferSize(8192);
            socket.setSoTimeout(0);
        } catch (Exception ex) {
            LogUtil.info(TAG, ex.toString());
            throw new IllegalStateException(ex);
        }

    }

    /**
     * 开始接收
     */
    protected void start() {
        LogUtil.info(TAG, "IsActived=" + active);
        if (!active) {
            try {
                initSocket();
                LogUtil.verbose(TAG, "DoStart-->start");
                // active must be true before the submit, otherwise run's while condition fails at
                // once and the loop ends immediately.
                active = true;
                try {
                    loop = ThreadPoolHolder.EXECUTOR.submit(this);
                } catch (RejectedExecutionException ex) {
                    LogUtil.warn(TAG,  ex.toString());
                    // active is reset so that a later start call tries again.
                    active = false;
                }
            } catch (Exception ex) {
                LogUtil.info(TAG, ex.toString());
            }

        }
    }

    /**
     * 停止接收
     */
    protected void stop() {
        LogUtil.info(TAG, "IsActived=" + active);
        if (active) {
            try {
                // Closing the socket makes the blocked receive throw, which breaks the loop so
                // that loop.get can return.
                socket.close();
                // The port is free only once the receive loop has left the closed socket.
                loop.get();
            }
            catch (Exception ex) {
            }
            finally {
                LogUtil.verbose(TAG, "DoStop-->stop");
                active = false;
                // The finally block always runs, so the state is reset even when loop.get fails or
                // is interrupted.
                socket = null;
            }
        }
    }

    protected void shutdown() {
        stop();
        // The executor is shared with UdpServer, so after this call any submit from either class
        // throws RejectedExecutionException and their start methods leave active false.
        ThreadPoolHolder.EXECUTOR.shutdownNow();
        // Clearing the singleton makes the next getInstance build a fresh AckServer.
        instance = null;
    }

    @Override
    public void run() {
        // 一直监听。
        LogUtil.info(TAG, "IsActived=" + active);
        while (active) {
            try {
                // A new buffer and packet are made for each receive because the previous pair was
                // handed to an AckTask that may still be reading them on another thread.
                buffer = new byte[ACK_SIZE];
                packet = new DatagramPacket(buffer, buffer.length);

                LogUtil.verbose(TAG, "run-->run  C ");
                socket.receive(packet);

                if (packet.getAddress() != null) {
                    try {
                        ThreadPoolHolder.EXECUTOR.execute(new AckTask(packet, buffer));
                    } catch (RejectedExecutionException ex) {
                        LogUtil.warn(TAG, ex.toString());
                    }
                } else {
                    LogUtil.info(TAG,  "null data");
                }
            }
            catch (Exception ioe) {
                // Any failure, including the exception caused by closing the socket in stop, ends
                // the loop for good.
                LogUtil.error(ioe);
                break;
            }
        }
        LogUtil.info(TAG, "run end");
    }

    class AckTask  implements Runnable {
        DatagramPacket packet;
        byte[] data;
        public  AckTask(DatagramPacket packet, byte[] data) {
            this.packet = packet;
            this.data = data;
        }

        @Override
        public void run() {
            handleAck(packet,data);
        }

   }
    /**
     * The key is the sender IP followed by PacketCodec.toId of the first three ack bytes. For
     * example, an ack [a, b, c, 2] from IP X gives key X + toId(a, b, c) and chunk index 2. If
     * removing chunk 2 empties the list, the bean is removed as well.
     */
    protected synchronized void handleAck(DatagramPacket packet, byte[] data) {
        // The ack is cut to the bytes actually received, because the packet's buffer is always
        // ACK_SIZE long.
        byte[] ack = Arrays.copyOfRange(data, 0, packet.getLength());
        String ip = packet.getAddress().getHostAddress();
        String headerKey = ip
                + PacketCodec
                        .toId(Arrays.copyOfRange(ack, 0, 3));
        LogUtil.info(TAG,Arrays.toString(ack));
        LogUtil.info(TAG,"packetId=" + headerKey);
        List<byte[]> chunks = this.sender.getChunks(headerKey);
        
        // Masking with 0xFF turns the signed byte into an index from 0 to 255, so index 200 is not
        // read as -56.
        int chunkIndex = ack[3] & 0xFF;
        // When no list exists for the key, or removeChunk returns false, only the log line in the
        // else branch runs.
        if (chunks != null && this.sender.removeChunk(chunks, chunkIndex)) {
            LogUtil.info(TAG, "packetId=" + headerKey + ",buffer[3]="
                    + (ack[3] & 0xFF));
            if (chunks.size() == 0) {
                // packetKeys maps the header key to the run number that removeBean needs.
                String runNumber = this.sender.packetKeys.get(headerKey);
                this.sender.removeBean(runNumber,true);
                LogUtil.info(TAG,"移除任务=" + headerKey);
            }
        } else {
            LogUtil.info(TAG,"数据没有找到或已经移除");
        }
    }

}
