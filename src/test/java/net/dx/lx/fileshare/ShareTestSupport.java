/*
 * Holds the setup the file share tests repeat. settings points the app's local and host addresses
 * at loopback unless the run gives them, fresh mounts storage and clears the share singletons so
 * each test builds new ones for its own application, and startServer runs SocketService until its
 * port answers. The other helpers make files of known random bytes, read streams whole, poll while
 * the main looper runs, and build share entries the way the app does.
 */
package net.dx.lx.fileshare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.dx.lx.bean.ShareData;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.view.holder.TransferManager;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.net.holder.HttpSocket;
import net.dx.lx.fileshare.net.holder.ServerConfig;
import net.dx.lx.fileshare.net.holder.SocketService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the file share tests share: this machine's loopback address for the app (lx.local.ip, as the
 * room tests set it), fresh managers, files with known bytes, the file server, and waiting while the
 * main looper runs.
 */
public final class ShareTestSupport {

    /**
     * No instances: only static helpers.
     */
    private ShareTestSupport() {
    }

    /** Points the app at 127.0.0.1 when the run gives no settings. */
    public static void settings() {
        // Only when unset, so values given on the command line win.
        if (System.getProperty("lx.local.ip") == null) {
            System.setProperty("lx.local.ip", "127.0.0.1");
        }
        if (System.getProperty("lx.host.ip") == null) {
            System.setProperty("lx.host.ip", "127.0.0.1");
        }
    }

    /**
     * Mounted storage, and managers made anew for this test's application (a test before may have
     * left them bound to its own).
     */
    public static void fresh() throws Exception {
        // Mounted storage lets tests write under the external storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field tm = TransferManager.class.getDeclaredField("instance");
        tm.setAccessible(true);
        if (tm.get(null) != null) {
            // unhooks it from CommManager and from its receiver
            ((TransferManager) tm.get(null)).destroy();
        }
        // Clearing each static instance makes the next getInstance build a new object bound to the
        // current application; the fully named ServiceController is the app's own, not
        // Robolectric's.
        for (Class<?> c : new Class<?>[] { DownloadManager.class, UploadManager.class, ShareDataStore.class,
                net.dx.lx.fileshare.net.holder.ServiceController.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Starts the file server as ServiceController would, and waits until it accepts. */
    public static ServiceController<SocketService> startServer() throws Exception {
        // Only create is run; the loop below then waits until the server port accepts a
        // connection.
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create();
        waitFor(10000, () -> {
            try (Socket s = new Socket()) {
                // Each attempt waits at most 200 ms; a refused or timed-out connect returns false
                // and the loop tries again.
                s.connect(new InetSocketAddress(AppConfig.localIp, ServerConfig.getServerPort()), 200);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return service;
    }

    /** Runs the main looper until done holds; fails after millis. */
    public static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        // The deadline is checked after the condition, so a condition that holds right at the
        // deadline still passes.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs posted main-thread work before each check, since results often arrive as looper
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done within " + millis + " ms");
            }
            Thread.sleep(10);
        }
    }

    public static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        // The same seed always gives the same bytes, so a test can rebuild what it expects.
        new Random(seed).nextBytes(data);
        return data;
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Copies 8192 bytes at a time until read returns no more, then closes the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** What ChoiceFileActivity.buildTransferUrl gives for the file on this instance. */
    public static String fileUrl(File file) {
        return "http://" + AppConfig.localIp + ":" + ServerConfig.getServerPort() + file.getAbsolutePath();
    }

    /** An upload entry for the file to the peer, as TransferManager.createSendDatas makes it. */
    public static ShareData uploadEntry(File file, String id, String remoteId) {
        ShareData share = new ShareData(null);
        share.id = id;
        share.remoteId = remoteId;
        share.name = file.getName();
        share.length = file.length();
        share.filePath = file.getAbsolutePath();
        share.curStatus = ShareData.EStatusSd.UPLOAD;
        share.status = ShareData.EStatusSd.STAT_NEEDS_UPLOAD;
        // The upload state is kept as an ordinal in the KEY_UPLAOD_STATUS slot, here
        // STAT_PENDING's.
        share.setTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal(), HttpSocket.EUploadStatus.STAT_PENDING.ordinal());
        share.isAddedUploadList = true;
        return share;
    }

    public static HttpSocket.EUploadStatus uploadStatus(ShareData share) {
        int status = share.getTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal());
        // A negative value means no status is stored and gives null; any other value is mapped
        // back by ordinal.
        return status < 0 ? null : HttpSocket.EUploadStatus.values()[status];
    }
}
