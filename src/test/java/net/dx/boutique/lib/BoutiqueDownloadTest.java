/*
 * Drives the store list's download button against a local StoreServer and checks the file on disk,
 * the item and task fields and the row label. Downloads run on worker threads, and their results
 * reach the item, the DownloadTask and the row at different times, so every check polls with
 * waitFor. The server can hold responses after a byte count, serve a broken file or ignore ranges,
 * and it records every Range header it gets. The tests compare those headers with the task's
 * totalBytes. tearDown must release held responses before it waits for the workers to end.
 */
package net.dx.boutique.lib;

import static net.dx.boutique.lib.StoreTestSupport.apkPath;
import static net.dx.boutique.lib.StoreTestSupport.freshStore;
import static net.dx.boutique.lib.StoreTestSupport.openStore;
import static net.dx.boutique.lib.StoreTestSupport.row;
import static net.dx.boutique.lib.StoreTestSupport.stop;
import static net.dx.boutique.lib.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.boutique.server.StoreServer;
import net.dx.lx.R;
import net.dx.utils.lib.DownloadTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloading from the list: the row's button starts, pauses and resumes; a bad apk comes again. */
@RunWith(RobolectricTestRunner.class)
public class BoutiqueDownloadTest {

    private StoreServer server;
    private BoutiqueActivity activity;

    @Before
    public void setUp() throws Exception {
        server = freshStore();
        activity = openStore().get();
        // Rows exist only once the first page of ten items is in the adapter, so a tap before this
        // would find no row.
        waitFor("first page", () -> activity.adapter.getCount() == 10);
    }

    @After
    public void tearDown() throws Exception {
        // Held responses keep worker threads blocked, so they are released first; otherwise the
        // wait below would time out after 10 s.
        server.releaseDownloads();
        // Workers still running could otherwise go on writing into the download folder after the
        // next test has started.
        waitFor("downloads to end", () -> !downloadThreadsAlive());
        stop(server);
    }

    private void tapButton(String id) {
        // The progress bar view acts as the row's button; row() lays the list out again first so
        // the view found is current.
        row(activity, id).findViewById(R.id.lv_boutique_download_pb).performClick();
    }

    private String buttonText(String id) {
        return ((TextView) row(activity, id).findViewById(R.id.lv_boutique_download_tv)).getText().toString();
    }

    private PkgBundleItem item(String id) {
        return activity.itemCache.findById(id);
    }

    private DownloadTask task(String id) {
        // Tasks are keyed by the type name "PkgBundleItem" and the item id; the result is null
        // until a tap has created the task.
        return activity.downloadManager.queryTask("PkgBundleItem", id);
    }

    /**
     * Scans every live thread for one whose class is nested in DownloadTask, that is, whose name
     * starts with "DownloadTask$".
     */
    private static boolean downloadThreadsAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(DownloadTask.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theRowButtonDownloadsTheApkIntoTheDownloadFolder() throws Exception {
        tapButton("101");
        // The worker sets the item's status to 1; the label is checked last because the row is
        // redrawn later, on the main thread.
        waitFor("download", () -> item("101").status == 1);

        File apk = new File(apkPath("net.example.notes", "1.2"));
        assertTrue(apk.isFile());
        // After a finished download, only the named apk may remain and no ".dm!" partial file.
        assertFalse(new File(apk.getPath() + ".dm!").exists());
        assertEquals(apk.getPath(), item("101").path);
        assertEquals(apk.length(), item("101").size);
        assertNotNull(activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0));
        // The label is read through the app's own packageHelper, which shows that the downloaded
        // bytes form a readable apk.
        assertEquals("便签", activity.packageHelper.loadArchiveInfo(apk.getPath(), 0).getLabel());
        waitFor("row redrawn", () -> "安装".equals(buttonText("101")));
    }

    @Test
    public void pauseKeepsThePartialFileAndResumeFetchesOnlyTheRest() throws Exception {
        // From here each response stops after 64 bytes until releaseDownloads, so the download
        // stays in progress and can be paused partway.
        server.holdDownloadsAfter(64);
        tapButton("102");
        // Three blocks, each held after 64 bytes, give exactly 3 * 64 = 192 bytes. The task is
        // null until a worker registers it.
        waitFor("three blocks begun", () -> task("102") != null && task("102").downloadedBytes == 3 * 64);
        waitFor("progress on the row", () -> buttonText("102").endsWith("%"));
        assertTrue(item("102").download_speed > 0);

        tapButton("102");
        // This is checked without waiting, because the pause sets STATUS_STOPPED within the click
        // on the main thread.
        assertEquals(DownloadTask.STATUS_STOPPED, task("102").status);
        waitFor("row shows paused", () -> "继续".equals(buttonText("102")));
        server.releaseDownloads();
        // The workers must end before the partial file is measured, so that its length can no
        // longer change.
        waitFor("paused workers to end", () -> !downloadThreadsAlive());
        File apk = new File(apkPath("net.example.weather", "2.0.1"));
        File partial = new File(apk.getPath() + ".dm!");
        assertTrue(partial.isFile());
        assertFalse(apk.exists());
        long total = task("102").totalBytes;
        // The partial file already has the full length, so only the Range headers below show how
        // much was fetched.
        assertEquals(total, partial.length());
        // Only requests sent after resuming are counted, so the headers seen so far are skipped.
        int before = server.getRanges().size();

        tapButton("102");
        waitFor("download", () -> item("102").status == 1);
        List<String> resumed = server.getRanges().subList(before, server.getRanges().size());
        long fetched = 0;
        for (String range : resumed) {
            // Each header reads "bytes=start-end" with an inclusive end; for example,
            // "bytes=192-499" adds 499 - 192 + 1 = 308 bytes.
            String[] ends = range.substring("bytes=".length()).split("-");
            fetched += Long.parseLong(ends[1]) - Long.parseLong(ends[0]) + 1;
        }
        assertEquals(3, resumed.size());
        // Resuming asks only for what the blocks still lacked: with a total of 1000, 1000 - 192 =
        // 808 bytes are fetched.
        assertEquals(total - 3 * 64, fetched);
        assertEquals("net.example.weather",
                activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).packageName);
    }

    @Test
    public void anInvalidApkIsDeletedAndDownloadedAgain() throws Exception {
        File apk = new File(apkPath("net.example.calc", "1.0"));
        server.serveBroken(apk.getName());
        tapButton("103");
        // The workers must also have ended, so that the check below sees the file after the failed
        // attempt has been handled.
        waitFor("broken download", () -> server.getRanges().size() == 3 && task("103").status == 5
                && !downloadThreadsAlive());
        server.serveBroken(null);
        assertFalse(apk.exists());

        tapButton("103");
        // Three more ranges, six in all, show that the second tap sent a whole new set of block
        // requests.
        waitFor("download again", () -> server.getRanges().size() == 6 && item("103").status == 1);
        // The first block starts at byte 0 and carries the remainder: with a total of 1000, 1000 /
        // 3 - 1 + 1000 % 3 = 333, giving "bytes=0-333", so the retry started over from the
        // beginning instead of resuming.
        assertTrue(server.getRanges().subList(3, 6).contains("bytes=0-" + (task("103").totalBytes / 3 - 1 + task("103").totalBytes % 3)));
        assertEquals("net.example.calc", activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).packageName);
        assertEquals(apk.getPath(), item("103").path);
    }

    @Test
    public void aServerThatIgnoresTheRangeStillGivesTheWholeApk() throws Exception {
        server.ignoreRanges(true);
        tapButton("104");
        // Completion is read from the task here, and the workers must have ended so the file is
        // measured only after all writing is done.
        waitFor("download", () -> task("104") != null && task("104").status == DownloadTask.STATUS_FINISHED
                && !downloadThreadsAlive());
        File apk = new File(apkPath("net.example.torch", "1.1"));
        assertTrue(apk.isFile());
        // Every block received the whole file, yet the result must be exactly totalBytes long.
        assertEquals(task("104").totalBytes, apk.length());
        assertEquals("net.example.torch", activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).packageName);
    }

    @Test
    public void aDownloadingRowWhoseTaskIsGoneTakesTheTapWithoutCrashing() throws Exception {
        server.holdDownloadsAfter(64);
        tapButton("102");
        waitFor("three blocks begun", () -> task("102") != null && task("102").downloadedBytes == 3 * 64);
        // Drops the task from the manager while the item still shows as downloading, so the next
        // tap hits a row with no task behind it.
        activity.downloadManager.onRemoved(task("102"));

        tapButton("102");
        // The tap must neither throw nor change download_status; the held responses are freed in
        // tearDown.
        assertEquals(DownloadTask.STATUS_DOWNLOADING, item("102").download_status);
    }
}
