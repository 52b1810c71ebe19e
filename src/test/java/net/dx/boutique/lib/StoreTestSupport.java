/*
 * Helpers that every store test calls in the same order. freshStore runs before the list opens,
 * and openStore builds the list screen for all categories. waitFor goes around anything done off
 * the main thread, layout and row come before any view is touched, and stop runs in tearDown.
 * freshStore and stop share the "lx.store.url" system property, which the app reads to find the
 * server.
 */
package net.dx.boutique.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.dx.boutique.server.StoreServer;
import net.dx.download.config.DownloadConfig;
import net.dx.store.record.PackageRecordStore;
import net.dx.utils.lib.ApkRecordManager;
import net.dx.utils.lib.DownloadManager;
import net.dx.utils.lib.InstallManager;
import net.dx.utils.lib.ZPackageHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** What the store tests share: the store stand-in, a fresh device, waiting, and a finger. */
final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /**
     * Starts the stand-in on a free loopback port, points the app at it, mounts empty storage and
     * drops the store's singletons left by an earlier test.
     */
    static StoreServer freshStore() throws Exception {
        // Port 0 lets the system pick a free port, read back through getPort; the catalog
        // directory is resolved against the working directory.
        StoreServer server = StoreServer.start(0, new File("stubs/store-catalog"));
        System.setProperty("lx.store.url", "http://127.0.0.1:" + server.getPort());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each class must declare a static field named exactly instance, or getDeclaredField
        // throws. Setting it to null makes the next getInstance build a new object for this test's
        // application and server.
        for (Class<?> c : new Class<?>[] { DownloadManager.class, ZPackageHelper.class, ApkRecordManager.class,
                InstallManager.class, ItemCache.class, PackageRecordStore.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        return server;
    }

    static void stop(StoreServer server) {
        // Clearing the property keeps a URL set or changed by one test from reaching the next.
        System.clearProperty("lx.store.url");
        server.stop();
    }

    static ActivityController<BoutiqueActivity> openStore() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoutiqueActivity.class);
        intent.putExtra("class_code", BoutiqueApi.CATEGORY_ALL);
        // setup takes the screen through its whole start-up lifecycle to a visible state.
        return Robolectric.buildActivity(BoutiqueActivity.class, intent).setup();
    }

    /** Runs the main thread's work until cond holds; fails after 10 s. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs everything posted to the main looper, such as broadcasts and worker
            // callbacks, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // The condition is read after every idle, including the last one, so a condition met
            // right at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The sleep gives worker threads time to progress between rounds.
            Thread.sleep(20);
        }
    }

    /** Lays the view out on a phone-sized screen, so that lists make their rows. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        // 2400 px is tall enough for a whole page of ten rows to be made at once.
        view.layout(0, 0, 720, 2400);
    }

    /** The visible list row of the item with this id, laid out again first. */
    static View row(BoutiqueActivity activity, String id) {
        layout(activity.listView);
        // Rows carry their item id as their tag; null means the item has no laid-out row.
        return activity.listView.findViewWithTag(id);
    }

    static String apkPath(String pkg, String version) {
        // For example, ("net.example.notes", "1.2") gives downloadPath +
        // "/net.example.notes_1.2.apk".
        return DownloadConfig.downloadPath + "/" + pkg + "_" + version + ".apk";
    }

}
