/*
 * Follows a downloaded apk through the system install. setUp downloads item 101 and waits both for
 * the finish broadcast and for the install label. tapInstall checks that the row opens
 * ZPackageInstaller with the apk path and that the installer asks the system to view the apk for a
 * result. systemReturns answers with RESULT_OK in every case, so whether the app counts as
 * installed depends only on whether AppHost.installs ran before it. Package broadcasts then drive
 * the install record and the row's label.
 */
package net.dx.boutique.lib;

import static net.dx.boutique.lib.StoreTestSupport.apkPath;
import static net.dx.boutique.lib.StoreTestSupport.freshStore;
import static net.dx.boutique.lib.StoreTestSupport.openStore;
import static net.dx.boutique.lib.StoreTestSupport.row;
import static net.dx.boutique.lib.StoreTestSupport.stop;
import static net.dx.boutique.lib.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;

import net.dx.bean.lib.InstallInfo;
import net.dx.boutique.server.StoreServer;
import net.dx.download.config.DownloadConfig;
import net.dx.lx.AppHost;
import net.dx.lx.R;
import net.dx.store.record.PackageRecordStore;
import net.dx.utils.lib.DownloadTask;
import net.dx.utils.lib.ZPackageInstaller;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A downloaded apk goes to the system installer; the row follows the install and opens the app. */
@RunWith(RobolectricTestRunner.class)
public class BoutiqueInstallTest {

    private StoreServer server;
    private BoutiqueActivity activity;
    private final String apk = apkPath("net.example.notes", "1.2");
    /**
     * The receiver below sets this on the main looper during waitFor, and the same thread reads
     * it.
     */
    private boolean downloadEnded;

    @Before
    public void setUp() throws Exception {
        server = freshStore();
        activity = openStore().get();
        waitFor("first page", () -> activity.adapter.getCount() == 10);
        // The row can read 安装 as soon as the task's thread marks the item downloaded, while the
        // download's last broadcast is still on its way: the screen checks the item's state again
        // when it comes, so the tap waits for it. Registered after the screen's own receiver, this
        // one hears it after the screen.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Using |= keeps the flag true once a finished broadcast arrives, even if other
                // broadcasts follow; a missing extra reads as -1.
                downloadEnded |= intent.getIntExtra("status", -1) == DownloadTask.STATUS_FINISHED;
            }
        }, new IntentFilter(DownloadConfig.ACTION_DOWNLOAD_FINISHED));
        tap();
        waitFor("download", () -> downloadEnded && "安装".equals(buttonText()));
    }

    @After
    public void tearDown() {
        stop(server);
    }

    private void tap() {
        row(activity, "101").findViewById(R.id.lv_boutique_download_pb).performClick();
    }

    private String buttonText() {
        return ((TextView) row(activity, "101").findViewById(R.id.lv_boutique_download_tv)).getText().toString();
    }

    /** Taps install; returns the installer screen, which has asked the system to install the apk. */
    private ZPackageInstaller tapInstall() throws Exception {
        tap();
        // Reading the next started activity consumes it, so later reads see only activities
        // started after this tap.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZPackageInstaller.class.getName(), opened.getComponent().getClassName());
        assertEquals(apkPath("net.example.notes", "1.2"), opened.getStringExtra("path"));
        // The row shows the installing label as soon as the installer is started, before the
        // system answers.
        waitFor("installing", () -> "安装中".equals(buttonText()));
        // Building the installer from the captured intent runs its setup, which is where it starts
        // the system's install screen.
        ZPackageInstaller installer = Robolectric.buildActivity(ZPackageInstaller.class, opened).setup().get();
        // peek leaves the request in place, so systemReturns can read it again.
        Intent view = shadowOf(installer).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(apk)), view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());
        return installer;
    }

    private static void systemReturns(ZPackageInstaller installer) {
        Intent view = shadowOf(installer).peekNextStartedActivityForResult().intent;
        // The result is delivered as the answer to that same request, through the installer's
        // activity-result handling.
        shadowOf(installer).receiveResult(view, Activity.RESULT_OK, null);
    }

    @Test
    public void installThroughTheSystemThenOpenTheApp() throws Exception {
        ZPackageInstaller installer = tapInstall();
        // The package is registered with the device before the installer gets its result, which is
        // the order the success case needs.
        AppHost.installs(apk);
        systemReturns(installer);
        waitFor("installed", () -> "打开".equals(buttonText()));

        // The added-package broadcast is what creates the install record awaited below; the
        // installer's result alone does not.
        AppHost.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "net.example.notes");
        waitFor("install record", () -> PackageRecordStore.getInstance(activity).getAllRecords().size() == 1);
        InstallInfo record = PackageRecordStore.getInstance(activity).getAllRecords().get(0);
        // Record ids join the package name and the version code with "&".
        assertEquals("net.example.notes&3", record.id);
        assertEquals(101, record.installType);

        tap();
        // Once the app is installed, the same button launches its package with ACTION_MAIN.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("net.example.notes", launch.getComponent().getPackageName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    @Test
    public void anInstallThatDidNotHappenOffersInstallAgain() throws Exception {
        ZPackageInstaller installer = tapInstall();
        // RESULT_OK comes back although nothing was installed, yet the row returns to the install
        // label and install_status becomes STATE_FAILED.
        systemReturns(installer);
        waitFor("install again", () -> "安装".equals(buttonText()));
        assertEquals(ZPackageInstaller.STATE_FAILED, activity.itemCache.findById("101").install_status);
    }

    @Test
    public void anAppUninstalledElsewhereOffersItsApkAgain() throws Exception {
        ZPackageInstaller installer = tapInstall();
        AppHost.installs(apk);
        systemReturns(installer);
        waitFor("installed", () -> "打开".equals(buttonText()));
        AppHost.packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "net.example.notes");

        // Deleting the package and then sending the removed broadcast acts out an uninstall made
        // outside the store.
        shadowOf(activity.getPackageManager()).deletePackage("net.example.notes");
        AppHost.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "net.example.notes");
        waitFor("install again", () -> "安装".equals(buttonText()));
    }
}
