/*
 * Drives the share's transfers end to end inside one process, with this instance acting as both
 * sender and receiver. SocketService serves files on loopback, DownloadManager fetches them as
 * ZDMTasks, and UploadManager tracks outgoing ShareData entries. Room messages (SEND_FILE,
 * CANCEL_UP, CANCEL_DOWN) are delivered straight into CommManager.onMessage. setUp saves the local
 * user, drops the room singletons by reflection and starts the services in MainActivity's order.
 * Transfers run on other threads, so tests poll status fields with waitFor. A ServerSocket that
 * accepts and never replies keeps a download in STAT_DOWNLOADING for the cancel and restart tests.
 */
package net.dx.lx.fileshare.view.holder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dx.lx.CrashApplication;
import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.bean.ShareData;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.ShareTestSupport;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.download.DownloadUtils;
import net.dx.lx.fileshare.download.TaskManagerBase;
import net.dx.lx.fileshare.download.ZDMTask;
import net.dx.lx.fileshare.download.ZDMTask.EDownLoadStatus;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.HttpSocket.EUploadStatus;
import net.dx.lx.fileshare.net.holder.ServerConfig;
import net.dx.lx.fileshare.net.holder.SocketService;
import net.dx.lx.hotspot.RoomManager;
import net.dx.room.comm.CommManager;
import net.dx.room.comm.DataBodyBean;
import net.dx.utils.FileUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The file share's jobs between peers on this machine, as the share services run them once
 * MainActivity has started them: sending, receiving over real HTTP on loopback, progress and
 * counts, cancelling, and exit and restart.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

    /**
     * Ids of tasks and upload entries are the file id plus the target's id, so the transfers for
     * this peer are looked up as picked.getId() + PEER.
     */
    private static final String PEER = "peer-b";

    private Application app;
    private ServiceController<SocketService> server;
    private DownloadManager downloads;
    private UploadManager uploads;
    private TransferManager transfer;
    private File outbox;
    /**
     * Sockets the stalling peers accepted, kept open so the downloading side keeps waiting;
     * synchronized because the accept threads add to it while tearDown iterates under its lock.
     */
    private final List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());

    @BeforeClass
    public static void settings() {
        ShareTestSupport.settings();
    }

    @Before
    public void setUp() throws Exception {
        ShareTestSupport.fresh();
        app = RuntimeEnvironment.getApplication();
        outbox = new File(Environment.getExternalStorageDirectory(), "my files");
        // Must run before startShareServices so the room singletons are rebuilt for this test
        // rather than carried over.
        freshRoom();
        startShareServices();
    }

    @After
    public void tearDown() throws Exception {
        // Null only while the restart test has taken the server port for its stalling listener and
        // not yet restarted the services.
        if (server != null) {
            server.destroy();
        }
        // Closes the connections the stalling peers accepted, which would otherwise stay open past
        // the test.
        synchronized (held) {
            for (Socket s : held) {
                s.close();
            }
        }
    }

    /** Send: one pending upload per file and target, and SEND_FILE reaches the target (itself here). */
    @Test
    public void sendsFilesToItselfOnLoopback() throws Exception {
        // As host of its own room, this instance is the target, so it downloads from its own
        // server.
        UserInfoBean me = joinOwnRoom();
        byte[] data = ShareTestSupport.bytes(300 * 1024, 11);
        // The '#' and the space check that the name survives the file URL and comes out unchanged
        // under the DOC directory.
        FileInfoBean picked = picked(ShareTestSupport.write(new File(outbox, "report #1.txt"), data), FileUtil.FILE_TYPE.DOC, FileUtil.FILE_TYPE_MIME.TXT);

        transfer.sendFiles(Collections.singletonList(picked), Collections.singletonList(me));

        // The upload entry's id is the file id plus the target's id.
        ShareData upload = uploads.findShare(picked.getId() + me.id);
        assertEquals(EUploadStatus.STAT_PENDING, ShareTestSupport.uploadStatus(upload));
        assertEquals(1, uploads.getShares().size());
        // The receiver stores the file in the DOC type directory under its original name.
        File received = new File(DownloadUtils.getFileTypeDir(app, FileUtil.FILE_TYPE.DOC), "report #1.txt");
        // Sender and receiver update separately, so the test waits for both the upload finishing
        // and the file appearing.
        ShareTestSupport.waitFor(15000, () -> ShareTestSupport.uploadStatus(upload) == EUploadStatus.STAT_FINISHED
                && received.exists());
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
    }

    /** Receive: SEND_FILE from a peer; the file lands under inbox/<type title>/ byte for byte. */
    @Test
    public void receivesIntoTheInbox() throws Exception {
        byte[] data = ShareTestSupport.bytes(400 * 1024, 12);
        // offer has this instance play the peer too: it adds the upload entry for PEER, then
        // delivers SEND_FILE from AppConfig.userId to PEER.
        FileInfoBean picked = offer(ShareTestSupport.write(new File(outbox, "song.mp3"), data), FileUtil.FILE_TYPE.MUSIC, FileUtil.FILE_TYPE_MIME.MUSIC);

        ZDMTask task = downloads.findTask(picked.getId() + PEER);
        assertNotNull(task);
        ShareTestSupport.waitFor(10000, () -> task.status == EDownLoadStatus.STAT_FINISHED);
        // The inbox subdirectory is named by the localized audio title, not by the type constant.
        File received = new File(AppConfig.inboxDir + "/" + app.getString(net.dx.lx.R.string.title_audio), "song.mp3");
        assertEquals(received.getPath(), task.filePath);
        assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        // The partial file with ZDMTask.TEMP_SUFFIX is gone once the task has finished.
        assertFalse(new File(task.filePath + ZDMTask.TEMP_SUFFIX).exists());
        assertEquals(ShareData.EStatusSd.STAT_INSTALLED, downloads.getShareData(task).status);
        // The sender's entry has the task's objId as its id, and it finishes as well.
        ShareTestSupport.waitFor(5000, () -> ShareTestSupport.uploadStatus(uploads.findShare(task.objId)) == EUploadStatus.STAT_FINISHED);
    }

    /** Receive with no storage: SEND_FILE is answered with CANCEL_DOWN, which the sender (itself) takes. */
    @Test
    public void answersCancelDownWhenThereIsNoStorage() throws Exception {
        UserInfoBean me = joinOwnRoom();
        FileInfoBean picked = picked(ShareTestSupport.write(new File(outbox, "x.txt"), new byte[10]), FileUtil.FILE_TYPE.DOC, FileUtil.FILE_TYPE_MIME.TXT);
        // Adds the entries without sending any message, so SEND_FILE can be delivered by hand
        // after storage is removed.
        uploads.addShares(transfer.createSendDatas(Collections.singletonList(picked), Collections.singletonList(me)));
        ShareData upload = uploads.findShare(picked.getId() + me.id);

        // Storage goes missing before the message arrives, so the receiver has nowhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // From me to me, so the CANCEL_DOWN answer comes back to this same instance.
        CommManager.getInstance(app).onMessage(AppConfig.localIp, sendFile(picked, me.id, me.id));

        // The answer marks the sender's entry STAT_PASSIVE_CANCEL, and no download task is
        // created.
        ShareTestSupport.waitFor(10000, () -> ShareTestSupport.uploadStatus(upload) == EUploadStatus.STAT_PASSIVE_CANCEL);
        assertTrue(downloads.getTasks().isEmpty());
        assertEquals("您的手机SD卡不可用，无法接收文件!", ShadowToast.getTextOfLatestToast());
    }

    /** Progress and counts: listeners hear progress, and the count broadcasts go up and back down. */
    @Test
    public void reportsProgressAndCounts() throws Exception {
        final List<String> counts = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sorts each broadcast as down or up by whether its action contains "download"; -1
                // shows a broadcast that lacked the count extra.
                counts.add(intent.getAction().contains("download") ? "down " + intent.getIntExtra("count4Downloading", -1)
                        : "up " + intent.getIntExtra("count4Uploading", -1));
            }
        }, filter(AppConfig.actionDownloadCountChange, AppConfig.actionUploadCountChange));
        final List<String> heard = new ArrayList<String>();
        downloads.addListener(new Heard(heard));
        // A one-element array so the listener class can write the byte count.
        final long[] sent = { 0 };
        uploads.addListener(new UploadProgress(sent));

        byte[] data = ShareTestSupport.bytes(300 * 1024, 13);
        FileInfoBean picked = offer(ShareTestSupport.write(new File(outbox, "clip.mp4"), data), FileUtil.FILE_TYPE.VIDEO, FileUtil.FILE_TYPE_MIME.VIDEO);
        // Waits for the download to finish and for the upload count to fall back to 0, the last
        // events expected.
        ShareTestSupport.waitFor(10000, () -> heard.contains("status STAT_FINISHED") && counts.contains("up 0"));

        // The task is announced as added before any status or progress.
        assertEquals("added", heard.get(0));
        // The download's final progress event reports every byte, e.g. 307200/307200.
        assertTrue(heard.toString(), heard.contains("progress " + data.length + "/" + data.length));
        assertEquals(data.length, sent[0]);
        // Each direction counts up to 1 and back to 0 exactly once; the two are filtered apart
        // because their order relative to each other is not fixed.
        assertEquals("[down 1, down 0]", filterPrefix(counts, "down").toString());
        assertEquals("[up 1, up 0]", filterPrefix(counts, "up").toString());
    }

    /** Cancel: CANCEL_UP pauses the receiving task, CANCEL_DOWN marks the upload passively cancelled. */
    @Test
    public void cancelsBothWays() throws Exception {
        // a sender that never answers keeps the task downloading
        FileInfoBean picked = pickedAt(stallingPeer(0), "big.zip");
        // From PEER to PEER; the file URL points at the stalling peer, so the task connects and
        // then waits.
        CommManager.getInstance(app).onMessage(AppConfig.localIp, sendFile(picked, PEER));
        ZDMTask task = downloads.findTask(picked.getId() + PEER);
        ShareTestSupport.waitFor(5000, () -> task.status == EDownLoadStatus.STAT_DOWNLOADING);

        // CANCEL_UP carries the task's objId; the status is checked with no wait, so the pause
        // takes effect within onMessage.
        CommManager.getInstance(app).onMessage(AppConfig.localIp, new DataBodyBean(DataBodyBean.DataType.CANCEL_UP, true, "2", task.objId));
        assertEquals(EDownLoadStatus.STAT_STOPPED, task.status);

        // An entry with id "a" + PEER addressed to PEER, which the CANCEL_DOWN below names.
        ShareData upload = ShareTestSupport.uploadEntry(ShareTestSupport.write(new File(outbox, "a.txt"), new byte[10]), "a" + PEER, PEER);
        uploads.addShares(Collections.singletonList(upload));
        // CANCEL_DOWN names the upload's id and marks it passively cancelled within the same call.
        CommManager.getInstance(app).onMessage(AppConfig.localIp, new DataBodyBean(DataBodyBean.DataType.CANCEL_DOWN, true, "3", upload.id));
        assertEquals(EUploadStatus.STAT_PASSIVE_CANCEL, ShareTestSupport.uploadStatus(upload));
    }

    /** Cancel: a peer that goes offline has its downloads and uploads passively cancelled. */
    @Test
    public void cancelsTheTransfersOfAPeerThatWentOffline() throws Exception {
        FileInfoBean picked = pickedAt(stallingPeer(0), "movie.mkv");
        CommManager.getInstance(app).onMessage(AppConfig.localIp, sendFile(picked, PEER));
        ZDMTask task = downloads.findTask(picked.getId() + PEER);
        ShareData upload = ShareTestSupport.uploadEntry(ShareTestSupport.write(new File(outbox, "b.txt"), new byte[10]), "b" + PEER, PEER);
        uploads.addShares(Collections.singletonList(upload));
        // An entry for another user, to show that only PEER's transfers are cancelled.
        ShareData other = ShareTestSupport.uploadEntry(ShareTestSupport.write(new File(outbox, "c.txt"), new byte[10]), "c-other", "other");
        uploads.addShares(Collections.singletonList(other));
        ShareTestSupport.waitFor(5000, () -> task.status == EDownLoadStatus.STAT_DOWNLOADING);

        // USER_CHANGED for PEER with LocalUser false is the broadcast that triggers the
        // cancelling.
        app.sendBroadcast(new Intent("net.dx.USER_CHANGED").putExtra("UserId", PEER).putExtra("LocalUser", false));
        ShareTestSupport.waitFor(5000, () -> task.status == EDownLoadStatus.STAT_PASSIVE_CANCEL);
        assertEquals(EUploadStatus.STAT_PASSIVE_CANCEL, ShareTestSupport.uploadStatus(upload));
        // The other user's entry is left STAT_PENDING.
        assertEquals(EUploadStatus.STAT_PENDING, ShareTestSupport.uploadStatus(other));
    }

    /** Exit and restart: a download under way at exit is saved and paused, and finishes after the next start. */
    @Test
    public void resumesDownloadsAfterExitAndRestart() throws Exception {
        // The server is destroyed so the stalling peer can bind its port, which the receiving task
        // will fetch from.
        server.destroy();
        server = null;
        byte[] data = ShareTestSupport.bytes(300 * 1024, 14);
        File file = ShareTestSupport.write(new File(outbox, "notes.pdf"), data);
        // the sender's server hangs: the task stays downloading until the exit
        ServerSocket stall = stallingPeer(ServerConfig.getServerPort());
        FileInfoBean picked = offer(file, FileUtil.FILE_TYPE.DOC, FileUtil.FILE_TYPE_MIME.PDF);
        ZDMTask task = downloads.findTask(picked.getId() + PEER);
        ShareTestSupport.waitFor(5000, () -> task.status == EDownLoadStatus.STAT_DOWNLOADING);

        // MainActivity.stopShareService
        ShareDataStore.getInstance(app).restoreTransfers(uploads, downloads);
        downloads.saveTaskList();
        assertEquals(EDownLoadStatus.STAT_PENDING, task.status);
        assertTrue(downloads.getTasks().isEmpty());
        // Frees the server port for the restarted services.
        stall.close();

        // the next start (the sender still offers the file)
        ShareTestSupport.fresh();
        startShareServices();
        // The sender's entry is added again so the new server has something to serve for this id.
        uploads.addShares(transfer.createSendDatas(Collections.singletonList(picked), Collections.singletonList(peer())));
        // The task comes back under the same objId, still pending, with its share data's name.
        ZDMTask again = downloads.findTask(task.objId);
        assertEquals(EDownLoadStatus.STAT_PENDING, again.status);
        assertEquals("notes.pdf", downloads.getShareData(again).name);
        // Pending tasks only resume once start is called.
        downloads.start();
        ShareTestSupport.waitFor(10000, () -> again.status == EDownLoadStatus.STAT_FINISHED);
        assertArrayEquals(data, Files.readAllBytes(new File(again.filePath).toPath()));
    }

    // ----------

    /** As MainActivity.startShareService, plus the TransferManager that the screens get. */
    private void startShareServices() throws Exception {
        // Order as at app start: server, DownloadManager, UploadManager, then the ShareDataStore
        // singleton, then TransferManager.
        server = ShareTestSupport.startServer();
        downloads = DownloadManager.getInstance(app);
        uploads = UploadManager.getInstance(app);
        ShareDataStore.getInstance(app);
        transfer = TransferManager.getInstance(app);
    }

    /** The peer offers the file: its upload entry (it is this instance too), then its SEND_FILE. */
    private FileInfoBean offer(File file, FileUtil.FILE_TYPE type, FileUtil.FILE_TYPE_MIME mime) {
        FileInfoBean picked = picked(file, type, mime);
        uploads.addShares(transfer.createSendDatas(Collections.singletonList(picked), Collections.singletonList(peer())));
        CommManager.getInstance(app).onMessage(AppConfig.localIp, sendFile(picked, AppConfig.userId));
        return picked;
    }

    /** The SEND_FILE that CommManager.sendFiles makes for PEER, from the sender with id from. */
    private static DataBodyBean sendFile(FileInfoBean picked, String from) {
        return sendFile(picked, from, PEER);
    }

    /** The SEND_FILE that CommManager.sendFiles makes for the target with id to. */
    private static DataBodyBean sendFile(FileInfoBean picked, String from, String to) {
        // The Gson tree of the bean, with id rewritten to file id plus target id and remoteId set
        // to the sender, sent as a one-item array.
        JsonObject copy = new Gson().toJsonTree(picked).getAsJsonObject();
        copy.addProperty("id", picked.getId() + to);
        copy.addProperty("remoteId", from);
        JsonArray files = new JsonArray();
        files.add(copy);
        return new DataBodyBean(DataBodyBean.DataType.SEND_FILE, true, "1", files);
    }

    private static UserInfoBean peer() {
        UserInfoBean peer = new UserInfoBean();
        peer.id = PEER;
        // An address in the loopback range, set as the peer's ip.
        peer.ip = "127.0.0.2";
        return peer;
    }

    private static FileInfoBean picked(File file, FileUtil.FILE_TYPE type, FileUtil.FILE_TYPE_MIME mime) {
        FileInfoBean info = new FileInfoBean();
        info.setPath(file.getAbsolutePath());
        info.setName(file.getName());
        info.setType(type);
        info.setMime(mime);
        info.setFileSize(file.length());
        info.setFileUrl(ShareTestSupport.fileUrl(file));
        return info;
    }

    private FileInfoBean pickedAt(ServerSocket peer, String name) {
        FileInfoBean info = new FileInfoBean();
        // Nothing exists at this path; the URL below sends the download to the stalling peer's
        // port.
        info.setPath("/sdcard/" + name);
        info.setName(name);
        info.setType(FileUtil.FILE_TYPE.OTHER);
        info.setMime(FileUtil.FILE_TYPE_MIME.ZIP);
        // 1 << 20 = 1048576 bytes declared, though the peer never sends any.
        info.setFileSize(1 << 20);
        info.setFileUrl("http://" + AppConfig.localIp + ":" + peer.getLocalPort() + "/sdcard/" + name);
        return info;
    }

    /** A server that takes connections and never answers. */
    private ServerSocket stallingPeer(int port) throws Exception {
        // Reuse is set before bind so the restart test can take the server port right after the
        // service releases it; port 0 takes any free port.
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getByName(AppConfig.localIp), port));
        // Accepts until the socket is closed, when accept throws and the thread ends; each
        // connection goes into held.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    held.add(socket.accept());
                }
            } catch (Exception e) {
                // closed
            }
        });
        // Daemon, so a peer left open does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return socket;
    }

    /**
     * This instance's user saved (as the splash screen does), and the room singletons of an earlier
     * test dropped, the old CommManager unhooked from the UDP server (as the room tests do).
     */
    private void freshRoom() throws Exception {
        UserInfoBean me = new UserInfoBean();
        me.id = AppConfig.userId;
        me.setNickname("Me");
        // The local user is saved under AppConfig.userId, the id the room and the transfers use
        // for this instance.
        CrashApplication.getInstance().saveUserInfo(me);
        Field comm = CommManager.class.getDeclaredField("instance");
        comm.setAccessible(true);
        // An earlier test's CommManager is unhooked from its UDP server through the private
        // removeListener, so it stops taking messages.
        if (comm.get(null) != null) {
            Field udp = CommManager.class.getDeclaredField("udpServer");
            udp.setAccessible(true);
            Object server = udp.get(comm.get(null));
            Method remove = server.getClass().getDeclaredMethod("removeListener", Class.forName("net.dx.room.comm.UdpServer$MessageListener"));
            remove.setAccessible(true);
            remove.invoke(server, comm.get(null));
        }
        // Clears the static instance so the next getInstance builds a new CommManager.
        comm.set(null, null);
        RoomManager.instance = null;
    }

    /** This instance as host of its own room, reachable on lx.host.ip, with messages coming in. */
    private UserInfoBean joinOwnRoom() {
        // Host mode, then start, so this instance is in its own room and handles incoming
        // messages.
        RoomManager.getInstance().setHostMode(true);
        CommManager.getInstance(app).start();
        return RoomManager.getInstance().getLocalUser();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) {
            f.addAction(a);
        }
        return f;
    }

    private static List<String> filterPrefix(List<String> items, String prefix) {
        List<String> out = new ArrayList<String>();
        for (String s : items) {
            // The trailing space keeps a prefix from matching a longer word.
            if (s.startsWith(prefix + " ")) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Records added, status and progress events as strings; error, speed and removal are ignored.
     */
    private static class Heard implements TaskManagerBase.TaskListener {
        final List<String> heard;

        Heard(List<String> heard) {
            this.heard = heard;
        }

        public void onStatusChanged(ZDMTask task, EDownLoadStatus status) {
            heard.add("status " + status);
        }

        public void onTaskProgress(ZDMTask task, long readBytes, long totalBytes) {
            heard.add("progress " + readBytes + "/" + totalBytes);
        }

        public void onTaskError(ZDMTask task, ZDMTask.EDownloadErrorStatus error) {
        }

        public void onTaskAdded(ZDMTask task) {
            heard.add("added");
        }

        public void onTaskSpeed(ZDMTask task, float speed) {
        }

        public void onTaskRemoved(ZDMTask task) {
        }
    }

    /**
     * Keeps only the byte count of uploads.
     */
    private static class UploadProgress implements UploadManager.TransferListener {
        final long[] sent;

        UploadProgress(long[] sent) {
            this.sent = sent;
        }

        public void onShareAdded(ShareData share) {
        }

        public void onSharesAdded(List<? extends ShareData> shares) {
        }

        public void onStatusChanged(ShareData share, EUploadStatus status) {
        }

        public void onProgressPercent(ShareData share, float percent) {
        }

        public void onProgressBytes(ShareData share, long bytesDone, long bytesTotal) {
            // Overwritten on each callback, so it ends with the last value, which the test expects
            // to equal the full length.
            sent[0] = bytesDone;
        }

        public void onShareCancelled(ShareData share) {
        }
    }
}
