/*
 * Shared helpers for the file-choice tests: a fresh device with emptied external storage, a
 * MediaStore stub answering from those files, and a saved local user. They also create files, open
 * ChoiceFileActivity, and drive the main looper until a condition holds. Tests call freshDevice
 * first, then file, then open, and afterwards use waitFor and tap, since open only lets the looper
 * run briefly.
 */
package net.dx.app.file;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.dx.lx.CrashApplication;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.config.AppConfig;
import net.dx.lx.hotspot.RoomManager;
import net.dx.stubs.MediaStoreProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** What the file-choice tests share: the device's files, its media store, and a finger. */
final class FileTestSupport {

    private FileTestSupport() {
    }

    /** Mounts external storage, empties it, and serves MediaStore's queries from it. */
    static File freshDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        // Deletes leftovers from earlier tests before recreating the root, so each test sees only
        // its own files.
        delete(root);
        root.mkdirs();
        // Registering MediaStoreProvider under the media authority makes the app's MediaStore
        // queries resolve against the stub.
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(info);
        // The local user, as the splash screen saves it on the app's first start.
        UserInfoBean me = new UserInfoBean();
        me.id = AppConfig.userId;
        me.setNickname("Me");
        CrashApplication.getInstance().saveUserInfo(me);
        // Clears the static RoomManager instance so no room from an earlier test carries over.
        RoomManager.instance = null;
        return root;
    }

    /**
     * Creates parent folders as needed and writes size zero bytes, so the file's length is exactly
     * size; 0 gives an empty file.
     */
    static File file(File root, String path, int size) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    /**
     * Deletes depth first, children before their folder, because a non-empty directory cannot be
     * deleted; listFiles gives null for plain files.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Opens ChoiceFileActivity as the program does, with Index and MODE extras. */
    static ActivityController<ChoiceFileActivity> open(int index, int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoiceFileActivity.class);
        intent.putExtra("Index", index);
        // MODE is left out when mode is 0, so the activity sees no extra at all rather than a 0.
        if (mode != 0) {
            intent.putExtra("MODE", mode);
        }
        // setup() takes the activity through create, start and resume; settle then runs what those
        // steps posted.
        ActivityController<ChoiceFileActivity> c = Robolectric.buildActivity(ChoiceFileActivity.class, intent).setup();
        settle();
        return c;
    }

    /** Runs the main looper for a moment of its clock. */
    static void settle() {
        // The main looper is paused under Robolectric, so idleFor advances its clock by 100 ms and
        // runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets background loads and delayed messages run until cond holds. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Gives up after 30 seconds of real time; each turn runs the looper, then sleeps 20 ms so
        // background threads can post their results.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            Thread.sleep(20);
        }
    }

    static int count(AbsListView list) {
        Adapter a = list.getAdapter();
        // 0 while the list has no adapter yet, so waitFor can poll before loading finishes.
        return a == null ? 0 : a.getCount();
    }

    /** A finger on row pos of the list. */
    static View tap(AbsListView list, int pos) {
        // Children are indexed from the first visible row; if the row is not laid out, one is
        // built from the adapter so the click still has a view.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(pos, null, list);
        }
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        settle();
        return row;
    }
}
