/*
 * Checks the rules under file transfers through DownloadManager, ShareDataStore and DownloadUtils
 * with real files and sockets. Each test starts from ShareTestSupport.fresh, and calling fresh
 * again mid-test drops the singletons so new ones reload from the database, as after a restart.
 * The resume tests save a task by hand with a partial temp file, restart, and wait on the main
 * looper until the download finishes; one uses the app's own file server, the other a JDK
 * HttpServer that ignores ranges.
 */
package net.dx.lx.fileshare.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import net.dx.lx.R;
import net.dx.lx.bean.ShareData;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.ShareTestSupport;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.HttpSocket.EUploadStatus;
import net.dx.lx.fileshare.net.holder.SocketService;
import net.dx.utils.FileUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules that the transfers rest on: where a received file goes, what survives a restart, how a
 * partial download goes on, and asking before mobile data is used.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    /**
     * The test's application, taken after fresh so managers are built for it.
     */
    private Application app;

    @BeforeClass
    public static void settings() {
        // Runs once before any test, so the managers built later read the loopback addresses.
        ShareTestSupport.settings();
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts with mounted storage and new managers.
        ShareTestSupport.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    /** A taken name gets "_1", "_2" before its extension (or at its end); a path keeps only its name. */
    @Test
    public void numbersANameThatIsTaken() throws Exception {
        // take writes a one-byte file at each returned path, so the next call finds the name
        // taken.
        ShareData item = received("a.b.txt", FileUtil.FILE_TYPE.DOC);
        String dir = DownloadUtils.getFileTypeDir(app, FileUtil.FILE_TYPE.DOC);
        assertEquals(dir + "/a.b.txt", take(DownloadUtils.getSharePath(item, app)));
        // The number goes before the last dot only: "a.b.txt" becomes "a.b_1.txt", not
        // "a_1.b.txt".
        assertEquals(dir + "/a.b_1.txt", take(DownloadUtils.getSharePath(item, app)));
        assertEquals(dir + "/a.b_2.txt", take(DownloadUtils.getSharePath(item, app)));

        ShareData bare = received("README", FileUtil.FILE_TYPE.OTHER);
        String other = DownloadUtils.getFileTypeDir(app, FileUtil.FILE_TYPE.OTHER);
        // With no dot the number goes at the end, "README" then "README_1".
        assertEquals(other + "/README", take(DownloadUtils.getSharePath(bare, app)));
        assertEquals(other + "/README_1", take(DownloadUtils.getSharePath(bare, app)));

        ShareData escaping = received("../../evil.apk", FileUtil.FILE_TYPE.APP);
        // Only the name's last part is used, so "../../evil.apk" lands in the APP folder as
        // "evil.apk".
        assertEquals(DownloadUtils.getFileTypeDir(app, FileUtil.FILE_TYPE.APP) + "/evil.apk", DownloadUtils.getSharePath(escaping, app));
    }

    /** Statuses are kept by ordinal: share records and saved tasks come back with theirs. */
    @Test
    public void keepsStatusesAcrossARestart() throws Exception {
        // A three-byte file offered as upload "u1" to the peer "peer".
        ShareData up = ShareTestSupport.uploadEntry(ShareTestSupport.write(new File(app.getFilesDir(), "u.txt"), new byte[3]), "u1", "peer");
        up.setTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal(), EUploadStatus.STAT_FINISHED.ordinal());
        up.status = ShareData.EStatusSd.STAT_UPLOADED;
        ShareData down = received("d.mp3", FileUtil.FILE_TYPE.MUSIC);
        down.setTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal(), ZDMTask.EDownLoadStatus.STAT_STOPPED.ordinal());
        ShareDataStore.getInstance(app).addShare(up);
        ShareDataStore.getInstance(app).addShare(down);
        DownloadManager downloads = DownloadManager.getInstance(app);
        ZDMTask task = new ZDMTask(downloads, "http://127.0.0.1:16223/d.mp3", "/sdcard/d.mp3");
        // The task is tied to its share through the share's id under ShareData.classIdentity.
        task.setObject(ShareData.classIdentity, down.id);
        task.status = ZDMTask.EDownLoadStatus.STAT_FAILED;
        task.tag = down;
        // Saved straight into the task table, as the manager would keep it.
        downloads.taskStore.save(TaskManagerBase.TASK_TABLE, task);

        // Drops the singletons, so everything below is read back from the database as after a
        // restart.
        ShareTestSupport.fresh();
        ShareDataStore store = ShareDataStore.getInstance(app);
        // Looked up with true for the upload entry and false for the download entry below.
        ShareData up2 = store.findShare("u1", true);
        assertEquals(EUploadStatus.STAT_FINISHED.ordinal(), up2.getTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal()));
        assertEquals(ShareData.EStatusSd.STAT_UPLOADED, up2.status);
        assertEquals(ZDMTask.EDownLoadStatus.STAT_STOPPED.ordinal(),
                store.findShare(down.id, false).getTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal()));
        ZDMTask task2 = DownloadManager.getInstance(app).findTask(down.id);
        assertEquals(ZDMTask.EDownLoadStatus.STAT_FAILED, task2.status);
        // The restored task still resolves to its share, found by the stored id.
        assertEquals("d.mp3", DownloadManager.getInstance(app).getShareData(task2).name);
    }

    /** A saved task with a partial .dm! asks only for the missing bytes, and the file comes out whole. */
    @Test
    public void resumesAPartialTempFile() throws Exception {
        ServiceController<SocketService> server = ShareTestSupport.startServer();
        try {
            // 300 KiB, i.e. 307200 bytes, from seed 21.
            byte[] data = ShareTestSupport.bytes(300 * 1024, 21);
            File source = ShareTestSupport.write(new File(Environment.getExternalStorageDirectory(), "out/film.avi"), data);
            ShareData entry = ShareTestSupport.uploadEntry(source, "film-me", "me");
            // Offered before the restart; the runnable offers it again afterwards, since fresh
            // clears UploadManager.
            UploadManager.getInstance(app).addShares(Collections.singletonList(entry));

            assertArrayEquals(data, resume("film.avi", entry.id, ShareTestSupport.fileUrl(source), data,
                    () -> UploadManager.getInstance(app).addShares(Collections.singletonList(entry))));
        } finally {
            server.destroy();
        }
    }

    /** A sender that ignores the range and answers the whole file: the part still goes on at its own bytes. */
    @Test
    public void resumesFromASenderThatSendsTheWholeFile() throws Exception {
        byte[] data = ShareTestSupport.bytes(300 * 1024, 22);
        // Port 0 lets the system pick a free port, read back below for the url.
        HttpServer whole = HttpServer.create(new InetSocketAddress(AppConfig.localIp, 0), 0);
        whole.createContext("/", exchange -> {
            // Always a 200 with the whole body, whatever range the request asked for.
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        whole.start();
        try {
            String url = "http://" + AppConfig.localIp + ":" + whole.getAddress().getPort() + "/sdcard/clip.avi";
            // Nothing to offer again after the restart: this server needs no upload list.
            assertArrayEquals(data, resume("clip.avi", "clip-me", url, data, () -> { }));
        } finally {
            whole.stop(0);
        }
    }

    /**
     * Saves a task for the url whose .dm! holds the first 100000 bytes of data, starts anew (then
     * restarted runs) and waits until the task finishes; the received file's bytes.
     */
    private byte[] resume(String name, String id, String url, byte[] data, Runnable restarted) throws Exception {
        ShareData item = received(name, FileUtil.FILE_TYPE.VIDEO);
        item.id = id;
        item.downUrl = url;
        DownloadManager downloads = DownloadManager.getInstance(app);
        String path = DownloadUtils.getSharePath(item, app);
        // The temp file holds the first 100000 bytes, so 307200 - 100000 = 207200 remain.
        int had = 100000;
        // The partial data goes to the final path plus TEMP_SUFFIX, where the task looks for it.
        ShareTestSupport.write(new File(path + ZDMTask.TEMP_SUFFIX), Arrays.copyOf(data, had));
        ZDMTask task = new ZDMTask(downloads, item.downUrl, path);
        task.setObject(ShareData.classIdentity, item.id);
        task.taskId = item.id;
        task.serverTag = "true";
        task.tag = item;
        task.totalBytes = data.length;
        task.downloadedBytes = had;
        // One part from byte 0 to 307199 with 100000 done, so the resumed request starts at byte
        // 100000.
        task.fromJson(new JSONArray().put(new JSONObject().put("begin", 0).put("end", data.length - 1).put("progress", had)));
        downloads.taskStore.save(TaskManagerBase.TASK_TABLE, task);

        // Restarting after the save means the task can only come back from the database.
        ShareTestSupport.fresh();
        restarted.run();
        DownloadManager again = DownloadManager.getInstance(app);
        again.start();
        ZDMTask resumed = again.findTask(item.id);
        // The status is polled while the main looper runs, for up to ten seconds.
        ShareTestSupport.waitFor(10000, () -> resumed.status == ZDMTask.EDownLoadStatus.STAT_FINISHED);
        // The count must equal the file's length, not overshoot it when the sender sends
        // everything again.
        assertEquals(data.length, resumed.downloadedBytes);
        // The finished bytes are read from the final path, not from the temp file.
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Preparing with a check adds one ready task for the item; preparing it again adds none. */
    @Test
    public void preparesOneReadyTaskWhenAskedToCheck() {
        DownloadManager downloads = DownloadManager.getInstance(app);
        ShareData item = received("p.jpg", FileUtil.FILE_TYPE.PHOTO);
        // The second call for the same item must add no second task.
        downloads.prepareDownload(item, true, true);
        downloads.prepareDownload(item, true, true);
        assertEquals(1, downloads.getTasks().size());
        assertEquals(ZDMTask.EDownLoadStatus.STAT_READY_DM, downloads.findTask(item.id).status);
    }

    /** At exit, pending shares whose transfer status was never stored count as still running: none is kept. */
    @Test
    public void restoresPendingSharesWithNoStoredStatus() {
        ShareDataStore store = ShareDataStore.getInstance(app);
        ShareData down = received("n.mp3", FileUtil.FILE_TYPE.MUSIC);
        ShareData up = received("m.mp3", FileUtil.FILE_TYPE.MUSIC);
        up.curStatus = ShareData.EStatusSd.UPLOAD;
        // Added straight to the pending list, with no transfer status stored in either.
        store.getPendingShares().add(down);
        store.getPendingShares().add(up);

        // Both entries are dropped: neither stays pending, and neither reaches the full share
        // list.
        store.restoreTransfers(UploadManager.getInstance(app), DownloadManager.getInstance(app));
        assertTrue(store.getPendingShares().isEmpty());
        assertTrue(store.getAllShares().isEmpty());
    }

    /** On a mobile network the download waits: a dialog tells the user, and no task is made. */
    @Test
    public void asksBeforeUsingMobileData() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected mobile one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A plain activity to host the dialog.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManager downloads = DownloadManager.getInstance(app);

        downloads.startDownload(screen, received("x.jpg", FileUtil.FILE_TYPE.PHOTO), true, false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is the first child of the dialog's content root.
        TextView message = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.network_mobile_msg), message.getText().toString());
        // The download waits for the user, so no task exists yet.
        assertTrue(downloads.getTasks().isEmpty());
    }

    /** A file offered to this instance, as TransferManager.toShareDatas makes it. */
    private static ShareData received(String name, FileUtil.FILE_TYPE type) {
        // Built with no path, then given the fields an offered file carries: a name, a type that
        // picks its folder, and download state.
        ShareData item = new ShareData(null);
        item.name = name;
        item.sortType = type;
        item.curStatus = ShareData.EStatusSd.DOWLOAD;
        item.status = ShareData.EStatusSd.STAT_NEEDS_DOWNLOAD;
        item.remoteId = "peer";
        item.isAddedUploadList = true;
        return item;
    }

    private static String take(String path) throws Exception {
        // A one-byte file is enough to mark the path as taken.
        ShareTestSupport.write(new File(path), new byte[1]);
        return path;
    }
}
