/*
 * Receives room messages as UDP datagrams, each holding one chunk of a message behind a fixed
 * header. Chunks are collected in packetCache under the sender IP plus packet id until all indices
 * have arrived, then joined and decoded as a JSON DataBodyBean. Beans with needRequest set are
 * dropped as repeats when their runNumber is already in beanCache. Each chunk that asks for it is
 * acknowledged to the sender's AckServer port, and the AckServer starts and stops together with
 * this server. Work moves through the shared executor: the receive loop, then PacketTask,
 * RawPacketTask and BeanTask, with listener delivery serialized by listenerLock.
 */
package net.dx.room.comm;

import android.content.Context;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import net.dx.data.collection.cache.LimitedCache;
import net.dx.lx.CrashApplication;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.utils.LogUtil;

public class UdpServer implements Runnable {

    /**
     * receive truncates a datagram longer than this buffer, and the length check in handlePacket
     * then rejects it when its declared length is larger than what arrived.
     */
    private static final int BUFFER_SIZE = 1024 * 8 + 10;
    protected static final int PORT = 7245;

    protected static final String TAG = UdpServer.class.getSimpleName();
    private static UdpServer instance = null;
    HomeInfoBean home;
    private DatagramSocket socket = null;
    byte[] buffer = new byte[BUFFER_SIZE];

    private DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
    protected Boolean active = false;
    private Future<?> loop;
    
    /**
     * This maps each sender IP plus packet id to a map from chunk index to chunk payload, capped
     * by the 1000 given to LimitedCache.
     */
    LimitedCache<String, Map<Integer, byte[]>> packetCache;
    /**
     * Remembers the runNumbers of beans already accepted with needRequest set, so that repeats of
     * them are dropped.
     */
    LimitedCache<String, DataBodyBean> beanCache;
    Context context;
    protected BroadcastSender sender;
    Gson gson = new Gson();
    /**
     * cacheLock makes the beanCache check and put one step; listenerLock makes listeners receive
     * one bean at a time.
     */
    Object cacheLock = new Object();
    Object listenerLock = new Object();
    List<MessageListener> listeners;
    CrashApplication app;
    AckServer ackServer;
    
    private UdpServer(Context context) {
        this.context = context;
        sender = BroadcastSender.getInstance(context);
        packetCache = new LimitedCache<String, Map<Integer,byte[]>>(1000);
        beanCache = new LimitedCache<String, DataBodyBean>(1000);
        app = CrashApplication.getInstance();
        listeners = new CopyOnWriteArrayList<MessageListener>();
        // The AckServer is held here so that start and stop can drive it together with this
        // server.
        ackServer = AckServer.getInstance(context);
    }

    /**
     * 单例获取同步
     * 
     * @param context
     * @return
     */
    protected static synchronized UdpServer getInstance(Context context) {
        if (instance == null)
            instance = new UdpServer(context);
        return instance;
    }

    /**
     * 得到获取的实例
     * 
     * @return
     */
    protected static synchronized UdpServer getInstanceOrNull() {
        return instance;
    }

    /**
     * This instance's own address (AppConfig.localIp) that every socket binds to, or null for
     * any address when none is set.
     */
    protected static InetAddress localAddress() throws UnknownHostException {
        // An unresolvable AppConfig.localIp throws here, and initSocket wraps that failure in
        // IllegalStateException.
        return AppConfig.localIp == null ? null : InetAddress.getByName(AppConfig.localIp);
    }

    /**
     * 初始化Socket
     */
    protected void initSocket() {
        LogUtil.verbose(TAG, "DoInit-->init");
        try {
            // The socket binds to the same local address as AckServer, on a different port.
            socket = new DatagramSocket(PORT, localAddress());
            socket.setReceiveBufferSize(1024 * 1024);
            socket.setSoTimeout(0);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.warn(TAG, e.toString());
            throw new IllegalStateException(e);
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
                // AckServer.start catches its own failures, so this server still starts when the
                // ack socket cannot be bound.
                ackServer.start();
                LogUtil.verbose(TAG, "DoStart-->start");
                // active must be true before the submit, or run's loop ends at once.
                active = true;
                try {
                    loop = ThreadPoolHolder.EXECUTOR.submit(this);
                } catch (RejectedExecutionException ex) {
                    LogUtil.warn(TAG,  ex.toString());
                    active = false;
                }
            } catch (Exception ex) {
                LogUtil.warn(TAG, ex.toString());
                ex.printStackTrace();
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
                // Closing the socket unblocks receive so the loop can end; AckServer is stopped
                // before waiting on this loop.
                socket.close();
                if (ackServer != null) {
                    ackServer.stop();
                }
                // The port is free only once the receive loop has left the closed socket.
                loop.get();
            }
            catch (Exception ex) {
                LogUtil.warn(TAG,"not join home");
                ex.printStackTrace();
            }
            finally {
                LogUtil.verbose(TAG, "DoStop-->stop");
                active = false;
                if (packetCache != null) {
                    // Half-assembled messages are discarded, but beanCache is kept, so runNumbers
                    // seen before a restart are still treated as repeats.
                    packetCache.clear();
                }
                socket = null;
            }
        }
    }

    protected void restart() {
        stop();
        start();
    }

    @Override
    public void run() {
        // 一直监听。
        LogUtil.info(TAG, "IsActived=" + active);
        while (active) {
            try {

                LogUtil.verbose(TAG, "run-->run  C ");
                // A fresh buffer is needed for each receive because the previous packet, which
                // shares that array, now belongs to a PacketTask.
                buffer = new byte[BUFFER_SIZE];
                packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);

                // Only the field's reference is dropped; the packet still holds the array for its
                // task.
                buffer = null;
                if (packet.getAddress() != null) {
                    try {
                        ThreadPoolHolder.EXECUTOR.execute(new PacketTask(packet));
                    } catch (RejectedExecutionException ex) {
                        LogUtil.info(TAG,ex.toString());
                        ex.printStackTrace();
                    }
                } else {
                    LogUtil.warn(TAG,  "null data=" + packet.getData());
                }
            } catch (Exception ioe) {
                LogUtil.error(ioe);
                break;
            }
        }
        LogUtil.info(TAG, "run end");
    }
    
    class PacketTask implements Runnable {
        DatagramPacket packet;
        public PacketTask(DatagramPacket packet) {
            this.packet = packet;
        }
        @Override
        public void run() {
            handlePacket(packet);
        }
    }

    /**
     * The whole method is synchronized on packetCache, so storing a chunk and checking whether the
     * message is complete happen as one step across concurrent PacketTasks.
     */
    protected void handlePacket(DatagramPacket packet) {
        synchronized (packetCache) {
            String ip = packet.getAddress().getHostAddress();
            byte[] inData = packet.getData();
            // 包头：0-2 编号，3 分片序号，4 分片总数，6-8 总长度，9 是否需要回执，10 起为数据
            if (packet.getLength() < PacketCodec.HEADER_SIZE) {
                LogUtil.warn(TAG, "包长度不足 " + packet.getLength());
                return;
            }
            byte[] lengthBytes = new byte[] {inData[6] , inData[7],inData[8]};
            // The declared length counts the header too, since it is checked against HEADER_SIZE
            // and the received length and then used as the copy end.
            int length = PacketCodec.toLength(lengthBytes);
            if (length < PacketCodec.HEADER_SIZE || length > packet.getLength()) {
                LogUtil.warn(TAG, "包长度无效 len=" + length + ",inPacket.size=" + packet.getLength());
                return;
            }
            // The index must be below the count, both read as 0 to 255, so a count of 0 rejects
            // the chunk.
            if ((inData[3] & 0xFF) >= (inData[4] & 0xFF)) {
                LogUtil.warn(TAG, "分片序号无效 i=" + (inData[3] & 0xFF) + ",count=" + (inData[4] & 0xFF));
                return;
            }
            // Bytes past the declared length are cut off before the id and payload are read.
            byte[] datagram = Arrays.copyOfRange(inData, 0, length);
            String packetId = PacketCodec.toId(Arrays.copyOfRange(datagram, 0, 3));
            String headerKey = ip + packetId;
            // The ack is sent before the chunk is stored, so a chunk that is sent again also gets
            // acknowledged again. The ack carries the three id bytes and the chunk index, which is
            // the layout AckServer reads.
            if (datagram[9] == 1) {
                sender.sendRequest(Arrays.copyOfRange(datagram, 0, 3), datagram[3] & 0xFF, ip, AckServer.PORT);
            }
            Map<Integer, byte[]> chunks = packetCache.get(headerKey);
            if (chunks == null) {
                LogUtil.info(TAG,"初始化" + headerKey);
                chunks = new LimitedCache<Integer, byte[]>();
                packetCache.put(headerKey, chunks);
            } else {
                LogUtil.info(TAG, "拿缓存" + headerKey);
            }
            byte[] chunk = Arrays.copyOfRange(datagram, PacketCodec.HEADER_SIZE, datagram.length);
            // A repeated index replaces the chunk stored earlier under the same key.
            chunks.put(datagram[3] & 0xFF, chunk);
            LogUtil.verbose(TAG, "packetId=" + headerKey + " pack i="
                    + datagram[3] + " pack ="
                    + (datagram[4] & 0xFF) + "   " + chunk.length
                    + "==byteBuffer.size=" + chunks.size()
                    + ",inPacket.size=" + packet.getLength()
                    + ",inPacket.offsize=" + packet.getOffset());
            // For example, with count 3 and chunks 0 and 2 stored, the loop finds index 1 missing
            // and returns. The chunk stays cached until index 1 arrives and the loop passes.
            int count = datagram[4] & 0xFF;
            int size = 0;
            for (int i = 0; i < count; i++) {
                byte[] part = chunks.get(i);
                LogUtil.verbose(TAG,"data=" + part + ",i=" + i);
                if (part != null) {
                    size += part.length;
                } else {
                    LogUtil.verbose(TAG, "继续缓存");
                    return;
                }
            }
            // The first pass sums the chunk lengths so the buffer has the exact size; this pass
            // copies the chunks in index order.
            ByteBuffer message = ByteBuffer.allocate(size);

            for (int i = 0; i < count; i++) {
                byte[] part = chunks.get(i);
                message.put(part);
            }
            LogUtil.info(TAG, "解析-->" + headerKey);
            // Decoding runs as a separate task, so the packetCache lock is released without
            // waiting for JSON parsing or the listeners.
            ThreadPoolHolder.EXECUTOR.execute(new RawPacketTask(ip, message.array()));
            chunks.clear();
            ((Buffer) message).clear();
            // Removing the key means a later message with the same IP and id starts with an empty
            // chunk map.
            packetCache.remove(headerKey);
        }

    }

    /**
     * The bytes are decoded with the platform default charset, then parsed by Gson into a
     * DataBodyBean.
     */
    protected void handleData(String senderId, byte[] data) {
        try {
            DataBodyBean bodyBean = gson.fromJson(new String(data, 0, data.length), DataBodyBean.class);
            boolean needRequest = bodyBean.needRequest;
            if (needRequest) {
                // The check and the put happen under one lock, so two copies decoded at the same
                // time cannot both pass.
                synchronized (cacheLock) {
                    // Beans with needRequest false are never cached and are always delivered.
                    if (isCached(bodyBean.runNumber)) {
                        LogUtil.info(TAG,"任务已经接受无需重复接受");
                        LogUtil.info(TAG,"发送反馈" + bodyBean.runNumber);
                        return;
                    } else {
                        LogUtil.info(TAG,"存储已接收的数据");
                        cacheBean(bodyBean);
                    }
                }
                LogUtil.info(TAG, "数据解析");
            }
            ThreadPoolHolder.EXECUTOR.execute(new BeanTask(senderId, bodyBean));
            if (needRequest) {
                LogUtil.info(TAG,"发送反馈" + bodyBean.runNumber);
                LogUtil.info(TAG,"needRequest=" + needRequest);
            }
        } catch (Exception e) {
            // Malformed JSON is only logged and dropped, and so is a null bean from empty text,
            // which fails at the needRequest read.
            LogUtil.error(e);
        }
    }

    private void cacheBean(DataBodyBean bean) {
        beanCache.put(bean.runNumber, bean);
    }

    private boolean isCached(String runNumber) {
        return beanCache.get(runNumber) != null;
    }

    class RawPacketTask implements Runnable {
        String senderId;
        byte[] data;
        
        public RawPacketTask(String senderId, byte[] data) {
            this.senderId = senderId;
            this.data = data;
        }
        @Override
        public void run() {
            try {
                handleData(senderId,data);
            } catch (Exception e) {
                LogUtil.warn(TAG, e.toString());
                e.printStackTrace();
            }
        }

    }
    class BeanTask implements Runnable {
        String senderId;
        DataBodyBean bean;
        
        public BeanTask(String senderId, DataBodyBean bean) {
            this.senderId = senderId;
            this.bean = bean;
        }
        @Override
        public void run() {
            try {
                dispatchSynchronized(senderId, bean);
            } catch (Exception e) {
                LogUtil.warn(TAG, e.toString());
                e.printStackTrace();
            }
        }
        
    }

    /**
     * Holding listenerLock means only one bean reaches the listeners at a time; beans may still
     * arrive in any order, because the tasks run on a pool.
     */
    private void dispatchSynchronized(String senderId, DataBodyBean bean) {
        synchronized (listenerLock) {
            notifyListeners(senderId, bean);
        }
    }
    protected interface MessageListener {
        void onMessage(String senderId, DataBodyBean bean);
    }
    
    protected void addListener(MessageListener listener){
        // A listener that is already registered, compared with equals, is not added a second time.
        if (!listeners.contains(listener)) {
            LogUtil.info(TAG, "addLister="+listener.toString());
            listeners.add(listener);
        }
    }
    
    protected void removeListener(MessageListener listener){
        listeners.remove(listener);
    }
    
    private void notifyListeners(String senderId, DataBodyBean bean) {
        // The copy-on-write list iterates over a snapshot, so a listener can be added or removed
        // during delivery.
        for (MessageListener listener : listeners) {
            listener.onMessage(senderId,bean);
        }
    }

}
