/*
 * Checks the download manager screen reached from the list's top button. setUp uses the list to
 * finish item 101, then starts item 102 with each of its three blocks held after 64 bytes. It
 * pauses 102 and releases the held responses, so every test starts with one paused task, one apk
 * on disk and no worker alive. openManager builds the screen from the intent the top button starts
 * and lays it out, because its expandable lists make rows only after layout. The tests tap group
 * and child buttons, then compare the item cache, the task and the files.
 */
package net.dx.boutique.lib;

import static net.dx.boutique.lib.StoreTestSupport.apkPath;
import static net.dx.boutique.lib.StoreTestSupport.freshStore;
import static net.dx.boutique.lib.StoreTestSupport.layout;
import static net.dx.boutique.lib.StoreTestSupport.openStore;
import static net.dx.boutique.lib.StoreTestSupport.row;
import static net.dx.boutique.lib.StoreTestSupport.stop;
import static net.dx.boutique.lib.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import net.dx.boutique.server.StoreServer;
import net.dx.lx.AppHost;
import net.dx.lx.R;
import net.dx.utils.lib.DownloadTask;
import net.dx.utils.lib.ZPackageInstaller;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download manager, opened from the list's top button, with one paused download (102) and one
 * downloaded apk (101).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest {

    private StoreServer server;
    private BoutiqueActivity list;

    @Before
    public void setUp() throws Exception {
        server = freshStore();
        list = openStore().get();
        waitFor("first page", () -> list.adapter.getCount() == 10);
        tapRow("101");
        waitFor("101 downloaded", () -> list.itemCache.findById("101").status == 1);
        server.holdDownloadsAfter(64);
        tapRow("102");
        waitFor("102 begun", () -> task("102") != null && task("102").downloadedBytes == 3 * 64);
        // The second tap pauses 102; the release below lets the held connections close so the
        // workers end.
        tapRow("102");
        server.releaseDownloads();
        // Waiting for the stopped state and for all workers to end leaves the partial file and
        // downloadedBytes fixed.
        waitFor("102 paused", () -> task("102").status == DownloadTask.STATUS_STOPPED && !workersAlive());
    }

    @After
    public void tearDown() throws Exception {
        // A test that resumes 102 may still have workers running here.
        waitFor("downloads to end", () -> !workersAlive());
        stop(server);
    }

    private void tapRow(String id) {
        row(list, id).findViewById(R.id.lv_boutique_download_pb).performClick();
    }

    private DownloadTask task(String id) {
        return list.downloadManager.queryTask("PkgBundleItem", id);
    }

    private static boolean workersAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(DownloadTask.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    private DownloadManagerActivity openManager() {
        // The top button lives on the list screen, so the manager screen's start is read from the
        // list's shadow.
        list.findViewById(R.id.ay_boutique_top_download_btn_in).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), opened.getComponent().getClassName());
        // setup takes the screen through start-up, and the layout after it makes the first page's
        // list produce rows.
        DownloadManagerActivity activity = Robolectric.buildActivity(DownloadManagerActivity.class, opened).setup().get();
        layout(activity.getWindow().getDecorView());
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theTopButtonCountsActiveDownloadsAndOpensBothPages() {
        // Only the paused download 102 is counted; the finished 101 is not.
        assertEquals("1", text(list.getWindow().getDecorView(), R.id.ay_boutique_download_count));
        DownloadManagerActivity activity = openManager();

        assertEquals(1, activity.downloadingItems.size());
        View downloading = activity.downloadingList.getChildAt(0);
        assertEquals("天气", text(downloading, R.id.tv_downloading_title));
        assertEquals("继续", text(downloading, R.id.lv_downloading_btn));
        // 102 stopped after 3 * 64 = 192 bytes, so the progress text starts with "192B/".
        assertTrue(text(downloading, R.id.tv_downloading_current).startsWith("192B/"));

        // The right tab switches to the downloaded page, and another layout is needed before its
        // list has rows.
        activity.rightTab.performClick();
        layout(activity.getWindow().getDecorView());
        assertTrue(activity.rightTab.isChecked());
        assertEquals(1, activity.downloadedItems.size());
        View downloaded = activity.downloadedList.getChildAt(0);
        assertEquals("便签", text(downloaded, R.id.tv_downloaded_title));
        // The version shown is "1.2", the same one that names the apk file.
        assertTrue(text(downloaded, R.id.tv_downloaded_version_and_size).startsWith("V1.2版 | "));
        assertEquals("安装", text(downloaded, R.id.btn_downloaded_state_change));
    }

    @Test
    public void rowButtonsResumeADownloadAndInstallAnApk() throws Exception {
        DownloadManagerActivity activity = openManager();
        // Resuming from here drives the same task the list created, so the list's item cache sees
        // the finish.
        activity.downloadingList.getChildAt(0).findViewById(R.id.lv_downloading_btn).performClick();
        waitFor("102 downloaded", () -> list.itemCache.findById("102").status == 1 && !workersAlive());
        // The screen's item lists are read again only through refreshItems, which moves 102 to the
        // downloaded side.
        activity.refreshItems();
        assertEquals(0, activity.downloadingItems.size());
        assertEquals(2, activity.downloadedItems.size());

        activity.rightTab.performClick();
        layout(activity.getWindow().getDecorView());
        activity.downloadedList.getChildAt(0).findViewById(R.id.btn_downloaded_state_change).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZPackageInstaller.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void childButtonsClearARecordAndDeleteAnApk() {
        DownloadManagerActivity activity = openManager();
        // The child row holding the button appears only after its group is expanded and laid out
        // again.
        activity.downloadingList.expandGroup(0);
        layout(activity.getWindow().getDecorView());
        activity.downloadingList.findViewById(R.id.elv_downloading_btn).performClick();
        assertEquals(0, activity.downloadingItems.size());
        // After clearing, the task is still found but its status is -1, and the item's
        // download_status matches it.
        assertEquals(-1, task("102").status);
        assertEquals(-1, list.itemCache.findById("102").download_status);

        activity.rightTab.performClick();
        layout(activity.getWindow().getDecorView());
        activity.downloadedList.expandGroup(0);
        layout(activity.getWindow().getDecorView());
        activity.downloadedList.findViewById(R.id.elv_downloaded_btn).performClick();
        assertEquals(0, activity.downloadedItems.size());
        // Deleting from the downloaded page removes the apk file and sets the item's status back
        // to 0.
        assertFalse(new File(apkPath("net.example.notes", "1.2")).exists());
        assertEquals(0, list.itemCache.findById("101").status);
    }

    @Test
    public void theChildButtonOfAnInstalledAppUninstallsIt() {
        // The package is present before the screen opens, so the row shows the open label and the
        // child button uninstalls instead of deleting.
        AppHost.installs(apkPath("net.example.notes", "1.2"));
        DownloadManagerActivity activity = openManager();
        activity.rightTab.performClick();
        layout(activity.getWindow().getDecorView());
        assertEquals("打开", text(activity.downloadedList.getChildAt(0), R.id.btn_downloaded_state_change));
        activity.downloadedList.expandGroup(0);
        layout(activity.getWindow().getDecorView());
        activity.downloadedList.findViewById(R.id.elv_downloaded_btn).performClick();

        // The uninstall is left to the system through ACTION_DELETE with a package: URI, started
        // by the manager screen.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:net.example.notes", uninstall.getDataString());
    }
}
