/*
 * Drives the app-store detail screen against a local StoreServer started fresh for each test. The
 * tests cover opening from a list row, showing the fields of the detail answer, downloading,
 * retrying after a failed request, closing when the app is absent, and reacting to an already
 * installed package. AppDetailActivity takes the app id from its intent and loads the detail in
 * the background, so each test waits for a view to become visible or a label to change before
 * asserting.
 */
package net.dx.boutique.lib;

import static net.dx.boutique.lib.StoreTestSupport.freshStore;
import static net.dx.boutique.lib.StoreTestSupport.openStore;
import static net.dx.boutique.lib.StoreTestSupport.row;
import static net.dx.boutique.lib.StoreTestSupport.stop;
import static net.dx.boutique.lib.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import net.dx.boutique.server.StoreServer;
import net.dx.lx.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An app's detail screen: opened from a list row, filled from the server's detail answer. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    /**
     * Started by freshStore before each test and stopped after it, so no test reuses another's
     * server.
     */
    private StoreServer server;

    @Before
    public void setUp() throws Exception {
        server = freshStore();
    }

    @After
    public void tearDown() {
        stop(server);
    }

    private static String text(AppDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aRowOpensTheDetailWithNameVersionStarsAndScreenshots() throws Exception {
        BoutiqueActivity list = openStore().get();
        // The list loads its first page in the background; ten rows show it has arrived.
        waitFor("first page", () -> list.adapter.getCount() == 10);
        View rowView = row(list, "105");
        // Under Robolectric the click only records the started intent; the detail activity is then
        // built from that intent by hand.
        list.listView.performItemClick(rowView, list.listView.getPositionForView(rowView), 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("105", opened.getStringExtra("id"));

        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, opened).setup().get();
        // The detail layout becomes visible once the answer is shown, which marks the load as
        // done.
        waitFor("detail", () -> activity.findViewById(R.id.ay_app_detail_layout).getVisibility() == View.VISIBLE);

        assertEquals("音乐", text(activity, R.id.ay_app_detail_title));
        assertEquals("音乐", text(activity, R.id.ay_app_detail_top_title));
        assertEquals("播放本地音乐，支持歌词。", text(activity, R.id.ay_app_detail_content).trim());
        assertEquals("9.0", text(activity, R.id.ay_app_detail_score));
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.ay_app_detail_ratingbar)).getRating(), 0.01f);
        // The size part accepts any digits, so only the version text and the B suffix are fixed.
        assertTrue(text(activity, R.id.ay_app_detail_version).matches("V3\\.4版 \\| \\d+B"));
        // Two screenshot views are expected in the preview strip, and the preview overlay stays
        // hidden.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.ay_app_detail_pre_img)).getChildCount());
        assertEquals("下载", text(activity, R.id.ay_app_detail_downloading_tv));
        assertEquals(View.GONE, activity.preshowView.getVisibility());
    }

    @Test
    public void theDetailButtonDownloadsAndShowsTheInstallStep() throws Exception {
        BoutiqueActivity list = openStore().get();
        waitFor("first page", () -> list.adapter.getCount() == 10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("id", "104");
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        waitFor("detail", () -> activity.findViewById(R.id.ay_app_detail_layout).getVisibility() == View.VISIBLE);

        // Clicking the download area starts the download; once the label changes, the item's
        // status is 1 and the apk exists at the path StoreTestSupport computes for its package and
        // version.
        activity.findViewById(R.id.ay_app_download_layout).performClick();
        waitFor("downloaded", () -> "安装".equals(text(activity, R.id.ay_app_detail_downloading_tv)));
        assertEquals(1, activity.currentItem.status);
        assertTrue(new File(StoreTestSupport.apkPath("net.example.torch", "1.1")).isFile());
    }

    @Test
    public void anEmptyAnswerShowsRetryAndRetryLoads() throws Exception {
        BoutiqueActivity list = openStore().get();
        waitFor("first page", () -> list.adapter.getCount() == 10);
        // Port 1 on the local host refuses connections, so the detail request fails and the retry
        // view shows instead of the detail.
        System.setProperty("lx.store.url", "http://127.0.0.1:1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("id", "102");
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        waitFor("retry view", () -> activity.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ay_app_detail_layout).getVisibility());

        // Pointing the property back at the running server before tapping refresh lets the second
        // request succeed, and leaves the property right for later tests.
        System.setProperty("lx.store.url", "http://127.0.0.1:" + server.getPort());
        activity.emptyView.findViewById(R.id.refresh_btn).performClick();
        waitFor("detail", () -> activity.findViewById(R.id.ay_app_detail_layout).getVisibility() == View.VISIBLE);
        assertEquals("天气", text(activity, R.id.ay_app_detail_title));
        assertEquals(View.GONE, activity.emptyView.getVisibility());
    }

    @Test
    public void anAnswerWithoutTheAppSaysSoldOutAndCloses() throws Exception {
        // An id the server has no app for, opened with a push tag.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra("id", "999").putExtra("tag", "push");
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        waitFor("sold out", () -> "该应用已下架".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, a second of looper time lets the delayed close run before isFinishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInstalledAppStillOpensOnceTheServerAnswers() throws Exception {
        // Installs net.example.music in the shadow package manager before the screen opens, so app
        // 105 gets a different action label than in the first test.
        PackageInfo music = new PackageInfo();
        music.packageName = "net.example.music";
        music.applicationInfo = new ApplicationInfo();
        music.applicationInfo.packageName = music.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(music);
        BoutiqueActivity list = openStore().get();
        waitFor("first page", () -> list.adapter.getCount() == 10);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("id", "105");
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        waitFor("detail", () -> activity.findViewById(R.id.ay_app_detail_layout).getVisibility() == View.VISIBLE);
        assertEquals("打开", text(activity, R.id.ay_app_detail_downloading_tv));

        activity.findViewById(R.id.ay_app_download_layout).performClick();
        // For an installed app the click sets status 2 and queues no download task for item 105.
        assertEquals(2, activity.currentItem.status);
        assertNull(activity.downloadManager.queryTask("PkgBundleItem", "105"));
    }

    @Test
    public void openedWithoutAnIdItClosesWithoutCrashing() {
        // No id extra: both setup and destroy must complete without throwing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class);
        Robolectric.buildActivity(AppDetailActivity.class, intent).setup().destroy();
    }
}
