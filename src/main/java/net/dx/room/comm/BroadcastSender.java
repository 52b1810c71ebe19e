/*
 * Keeps outgoing UDP messages pending and resends each one on a timer until it is removed or
 * expires. Adding a bean under lock starts one loop task on the shared pool. That loop takes a
 * snapshot of the pending beans once a second, drops any older than 30 s as failed, and hands any
 * not sent in the last 3 s to a SendTask. Each SendTask splits the JSON into chunks tagged with a
 * packet id that stays fixed for that run number, caches the chunks, and sends whatever chunks
 * remain cached. removeBean clears the id, chunks, timing and key entries for a run number
 * together.
 */
package net.dx.room.comm;

import android.content.Context;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import net.dx.data.collection.cache.LimitedCache;
import net.dx.utils.LogUtil;
import net.dx.utils.TimeUtil;

/**
 * 广播消息发送组件
 * 定时重发待发送的数据，直到被移除或过期
 */
public class BroadcastSender {
    private static final String tag = BroadcastSender.class.getSimpleName();
    private static BroadcastSender instance = null;
    Thread loopThread = null;
    Future<?> loopFuture = null;
    LoopTask loopTask;
    Gson gson = new Gson();
    Context context;
    UdpServer manager;
    /**
     * Guards pendingBeans and loopFuture. removeBean takes the packetChunks and packetKeys
     * monitors while holding this lock.
     */
    protected Object lock = new Object();
    /**
     * The packet id created on a run number's first send; it is reused on resends, so each retry
     * carries the same id.
     */
    protected Map<String, byte[]> packetBytes;      // 数据包标记，用于生成key
    protected Map<String, Long> sendTimes;          // 用于管理任务发送间隔时间
    /**
     * Maps a header key, the target IP plus the encoded packet id, back to its run number, so an
     * id seen later can be resolved to the pending bean.
     */
    protected Map<String, String> packetKeys;       // packetId 到任务key的映射
    protected Map<String, DataBodyBean> pendingBeans;

    /**
     * Chunk lists keyed by header key, shrunk by removeChunk and reused by later resends; the
     * shown code reaches this map only while synchronized on it.
     */
    private Map<String, List<byte[]>> packetChunks;

    private BroadcastSender(Context context) {
        this.context = context;
        loopTask = new LoopTask();
        packetBytes = new LimitedCache<>();
        packetChunks = new LimitedCache<>();
        sendTimes = new LimitedCache<>();
        packetKeys = new LimitedCache<>();
        pendingBeans = new LimitedCache<>();
        listeners = new ArrayList<>();
    }


    /**
     * Lazy singleton: the context passed on the first call is kept, and contexts passed later are
     * ignored.
     */
    protected static synchronized BroadcastSender getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastSender(context);
        }
        return instance;
    }

    /**
     * If the pool rejects the task, the content is parsed back into a DataBodyBean and its run
     * number is removed as failed, so the bean does not sit pending until it expires.
     */
    protected void submitSend(String runNumber, String targetIp, String content, boolean needAck) {
        try {
            ThreadPoolHolder.EXECUTOR.execute(new SendTask(runNumber, targetIp, UdpServer.PORT, content, needAck));
        } catch (RejectedExecutionException e) {
            LogUtil.info(tag, e.toString());
            LogUtil.info(tag, "SendMsgRunable" + e.toString());
            DataBodyBean dataBody = gson.fromJson(content, DataBodyBean.class);
            LogUtil.error(tag, "dataBody.dataType=" + dataBody.dataType);
            instance.removeBean(dataBody.runNumber, false);
        }
    }

    protected void addBean(DataBodyBean bean) {
        synchronized (lock) {
            // A bean whose run number is already pending replaces the old one, and the loop is
            // submitted again if it is not running.
            this.pendingBeans.put(bean.runNumber, bean);
            scheduleLoop();
        }
    }

    protected void addBeans(List<DataBodyBean> beans) {
        synchronized (lock) {
            // An empty list changes nothing and does not start the loop.
            if (beans.size() > 0) {
                for (DataBodyBean b : beans) {
                    this.pendingBeans.put(b.runNumber, b);
                }
                scheduleLoop();
            }
        }
    }

    protected void removeBean(String runNumber, boolean success) {
        synchronized (lock) {
            try {
                // Cleanup and dispatch happen only for a bean that was still pending, so removing
                // the same run number twice, or one that already expired, does nothing.
                DataBodyBean removedBean = this.pendingBeans.remove(runNumber);
                if (removedBean != null) {
                    byte[] id = this.packetBytes.remove(runNumber);
                    if (id != null) {
                        // Rebuilds the header key that sendPackets used: the part of the run
                        // number before the first '-', which is the target IP, plus the encoded
                        // packet id.
                        synchronized (packetChunks) { this.packetChunks.remove(runNumber.split("-")[0] + PacketCodec.encodePacketId(id)); }
                    }
                    this.sendTimes.remove(runNumber);
                    // values().remove drops one mapping whose value equals this run number.
                    synchronized (packetKeys) { this.packetKeys.values().remove(runNumber); }
                    dispatchBean(removedBean, success);
                }
            } catch (Exception e1) {
                LogUtil.printException(e1);
            }
        }
    }

    /**
     * Each bean is copied with its copy constructor under lock, so the loop can iterate without
     * holding lock while other threads add or remove beans.
     */
    private Map<String, DataBodyBean> copyPendingBeans() {
        synchronized (lock) {
            Map<String, DataBodyBean> copiedBeans = new LimitedCache<>();
            for (Map.Entry<String, DataBodyBean> entry : this.pendingBeans.entrySet()) {
                copiedBeans.put(entry.getKey(), new DataBodyBean(entry.getValue()));
            }
            return copiedBeans;
        }
    }

    protected interface SendCallback {
        void onResult(DataBodyBean bean, boolean success);
    }

    List<SendCallback> listeners;

    protected DataBodyBean getBean(String runNumber) {
        synchronized (lock) {
            return this.pendingBeans.get(runNumber);
        }
    }

    /**
     * Empties the pending beans and packet ids without dispatching, so the loop's next check finds
     * the queue empty and exits.
     */
    protected void clearAll() {
        synchronized (lock) {
            pendingBeans.clear();
            packetBytes.clear();
        }
    }


    protected void onBeanRemoved(DataBodyBean dataBody, boolean success) {

    }

    /**
     * Returns the stored list itself, not a copy.
     */
    protected List<byte[]> getChunks(String key) {
        synchronized (packetChunks) {
            return packetChunks.get(key);
        }
    }

    protected void putChunks(String key, List<byte[]> list) {
        synchronized (packetChunks) {
            packetChunks.put(key, list);
        }
    }

    protected boolean removeChunk(List<byte[]> list, int index) {
        synchronized (packetChunks) {
            // Byte 3 of each chunk holds its index, read as unsigned, so index 200 matches a
            // stored byte 0xC8 (-56 as a signed byte). Returns whether any chunk was removed.
            return list.removeIf(packet -> (packet[3] & 0xFF) == index);
        }
    }

    /**
     * Callers hold lock. The loop resets the future under lock as it exits on a drained queue, so
     * a null or finished future means no loop runs and one is submitted. On rejection the future
     * is reset so the next add retries.
     */
    private void scheduleLoop() {
        try {
            if (loopFuture == null) {
                loopFuture = ThreadPoolHolder.EXECUTOR.submit(loopTask);
                LogUtil.info(tag, "初始化发送");
            } else if (loopFuture.isDone()) {
                loopFuture = ThreadPoolHolder.EXECUTOR.submit(loopTask);
                LogUtil.info(tag, "任务发送结束，初始化发送");
            } else {
                LogUtil.info(tag, "任务还在执行");
            }
        } catch (RejectedExecutionException e1) {
            LogUtil.error(tag, "sendLoopMsg=" + e1.toString());
            loopFuture = null;
        }
    }

    /**
     * Each pass works on a copy, so beans added during a pass are picked up on the next one. The
     * loop exits only after finding pendingBeans empty under lock.
     */
    private void runSendLoop() {
        String runNumber;
        String target;
        long now;
        while (true) {
            try {
                Map<String, DataBodyBean> copy = copyPendingBeans();
                if (copy.size() > 0) {
                    Map<String, DataBodyBean> safeCopy = new LimitedCache<>();
                    safeCopy.putAll(copy);
                    Set<Map.Entry<String, DataBodyBean>> entries = safeCopy.entrySet();
                    now = TimeUtil.now();
                    for (Map.Entry<String, DataBodyBean> entry : entries) {
                        runNumber = entry.getKey();
                        // Run numbers are read as target, '-', then insertion time in ms. parts[0]
                        // is the destination address.
                        String[] parts = runNumber.split("-");
                        target = parts[0];
                        long insertTime = Long.valueOf(parts[1]);
                        long age = now - insertTime;
                        DataBodyBean dataBody = entry.getValue();
                        Long lastSent = sendTimes.get(runNumber);
                        // A bean that was never sent has lastTime 0, so interval equals the
                        // current time and the first pass sends it at once.
                        long lastTime = lastSent == null ? 0 : lastSent;
                        long interval = now - lastTime;
                        // Example: inserted at 10 000 ms and checked at 40 001 ms gives age 30 001
                        // > 30 000, so the bean is removed and reported as failed without another
                        // send.
                        if (age > 30 * 1000) {
                            LogUtil.info(tag, "移除过期任务" + runNumber);
                            removeBean(runNumber, false);
                            continue;
                        }
                        // With the 1 s sleep below, a bean is resent about every 3 s, which gives
                        // about ten sends within its 30 s life.
                        if (interval >= 3 * 1000) {
                            submitSend(dataBody.runNumber, target, dataBody.toJson(), dataBody.needRequest);
                            LogUtil.info(tag, "发送任务" + runNumber + "----" + dataBody.dataType);
                            // The time is recorded when the task is queued, not when the datagram
                            // leaves.
                            sendTimes.put(runNumber, now);
                        }
                    }
                    Thread.sleep(1000);
                } else {
                    // Checked again under lock because a bean may arrive after the copy was taken;
                    // if one has, the loop runs another pass instead of exiting.
                    synchronized (lock) {
                        // Under lock, so that a bean added from here on submits a new loop.
                        if (this.pendingBeans.size() == 0) {
                            loopFuture = null;
                            break;
                        }
                    }
                }

            } catch (Exception e1) {
                LogUtil.error(tag, "workTask=" + e1.toString());
            }
        }
        LogUtil.info(tag, "任务发送结束");
    }

    /**
     * Runs under the packetChunks monitor, so resends for the same header key do not interleave
     * with removeChunk or removeBean.
     */
    private void sendPackets(String runNumber, DatagramSocket socket, String content, boolean needAck, String targetIp, int targetPort) throws Exception {
        synchronized (packetChunks) {
            byte[] packetId = packetBytes.get(runNumber);
            if (packetId == null) {
                packetId = PacketCodec.createPacketId();
                packetBytes.put(runNumber, packetId);
            }
            String headerKey = targetIp + PacketCodec.encodePacketId(packetId);
            LogUtil.info("mu", "send----" + headerKey);
            packetKeys.put(headerKey, runNumber);
            if (needAck) {
                LogUtil.info(AckServer.TAG, "sender packetId=" + headerKey);
            }
            List<byte[]> packets = packetChunks.get(headerKey);
            if (packets == null) {
                // On the first send the content bytes are split by PacketCodec, with 8192 passed
                // as the size argument, and the result is cached.
                packets = PacketCodec.splitPackets(headerKey, packetId, content.getBytes(), 8192, needAck);
                packetChunks.put(headerKey, packets);
            } else {
                // Later sends reverse the cached list in place, so successive resends alternate
                // the chunk order. Chunks taken out by removeChunk are no longer sent.
                Collections.reverse(packets);
                packetChunks.put(headerKey, packets);
            }
            int index = 0;
            for (byte[] packet : packets) {
                DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, InetAddress.getByName(targetIp), targetPort);
                socket.send(datagramPacket);
                // index counts positions in this send's order, not the chunk index stored in byte
                // 3.
                LogUtil.verbose("mu", headerKey + "--->send 第" + index + "包,size=" + packet.length);
                index++;
            }
        }
    }

    /**
     * One send attempt of a bean's content to one address and port.
     */
    class SendTask implements Runnable {
        String runNumber;
        String address;
        int port;
        String data;
        boolean needAck;

        SendTask(String runNumber, String address, int port, String data, boolean needAck) {
            this.address = address;
            this.port = port;
            this.data = data;
            this.runNumber = runNumber;
            this.needAck = needAck;
        }

        @Override
        public void run() {
            DatagramSocket socket = null;
            try {
                // A fresh socket on an ephemeral port is bound to the local address, with
                // broadcast enabled so the target can be a broadcast address. It is closed in
                // finally on success or failure.
                socket = new DatagramSocket(0, UdpServer.localAddress());
                socket.setBroadcast(true);
                sendPackets(runNumber, socket, data, needAck, this.address, this.port);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    /**
     * 发送请求数据
     */
    protected void sendRequest(final byte[] packetId, final int chunkIndex, final String targetIp, final int targetPort) {
        DatagramSocket socket = null;
        ByteBuffer bb = null;
        try {
            socket = new DatagramSocket(0, UdpServer.localAddress());
            // The request is 4 bytes: the packet id followed by one chunk index byte. An id longer
            // than 3 bytes overflows the buffer and ends in the catch.
            bb = ByteBuffer.allocate(4);
            bb.put(packetId);
            // The cast keeps only the low 8 bits, so chunk index 258 is sent as 2.
            bb.put((byte) chunkIndex);
            final byte[] ack = bb.array();
            DatagramPacket packet = new DatagramPacket(ack, ack.length, InetAddress.getByName(targetIp), targetPort);
            socket.send(packet);
        } catch (Exception e) {
            LogUtil.error(tag, "sendRequestData=" + e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
            if (bb != null) {
                bb.clear();
            }
        }
    }

    /**
     * One instance is created in the constructor and resubmitted by each call to scheduleLoop.
     */
    class LoopTask implements Runnable {
        @Override
        public void run() {
            LogUtil.info(tag, "线程开始执行");
            runSendLoop();
            LogUtil.info(tag, "线程执行结束");
        }
    }

    protected void addListener(SendCallback listener) {
        // A listener already present, by equals, is not added again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    protected void removeListener(SendCallback listener) {
        listeners.remove(listener);
    }

    protected void dispatchBean(DataBodyBean bean, boolean success) {
        // Every data type takes the default branch, which only refreshes manager from
        // UdpServer.getInstanceOrNull().
        switch (bean.dataType) {
            default:
                manager = UdpServer.getInstanceOrNull();
                break;
        }
    }
}
