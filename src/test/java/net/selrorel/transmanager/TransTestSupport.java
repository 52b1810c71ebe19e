/*
 * Gives both transfer manager test classes one way to reset the device, plant received files, open
 * screens through Robolectric as the app would, and act on list rows as a finger would. Every
 * screen opened through open or follow is recorded in screens, newest first, and closeScreens
 * tears them all down. Row helpers call settle first, and waitFor polls the main looper, because
 * the screens fill their lists from background loads and posted messages. A test should reach
 * screens only through these helpers so teardown sees all of them.
 */
package net.selrorel.transmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dx.lx.R;
import net.dx.lx.bean.TransManagerBean;
import net.dx.lx.fileshare.download.DownloadManager;
import net.dx.lx.fileshare.download.DownloadUtils;
import net.dx.lx.fileshare.download.ZDMTask;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.utils.FileUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** What the transfer manager tests share: received files, the screens as the app opens them, a finger. */
final class TransTestSupport {

    /**
     * No instances; only the static helpers are used.
     */
    private TransTestSupport() {
    }

    /** Mounts an empty external storage and empties the upload and download lists. */
    static void freshDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Deleting recursively from the storage root removes every received file left by an
        // earlier test.
        delete(Environment.getExternalStorageDirectory());
        // The app keeps the folder it named at its first start.
        delete(new File(DownloadUtils.getDownloadDir()));
        // The managers are long-lived instances, so their lists are emptied here instead of being
        // recreated.
        UploadManager.getInstance(RuntimeEnvironment.getApplication()).clearShares();
        DownloadManager downloads = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        for (ZDMTask task : downloads.getTasks()) {
            downloads.removeTask(task);
        }
    }

    /** A received file of the given type, in the folder the app keeps that type in. */
    static File received(FileUtil.FILE_TYPE type, String name) throws IOException {
        // The content is 10 zero bytes; the counts and dots depend only on the name and the
        // folder.
        File f = new File(DownloadUtils.getFileTypeDir(RuntimeEnvironment.getApplication(), type), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[10]);
        out.close();
        return f;
    }

    /**
     * Children go first, because File.delete fails on a non-empty folder. listFiles returns null
     * for plain files and missing paths, which ends the recursion.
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

    /** The screens a test opened; the managers outlive a test, so their listeners must go. */
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /**
     * setup() runs create, start and resume with the given intent. The controller goes to the
     * front of screens, so closeScreens ends the newest first.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, c);
        return c.get();
    }

    /** Closes the screens as the system would, newest first. */
    static void closeScreens() {
        for (ActivityController<?> c : screens) {
            // Each screen runs pause, stop and destroy in the system's order, so its lifecycle
            // teardown is done before the next test.
            c.pause().stop().destroy();
        }
        screens.clear();
    }

    /** Opens the transfer manager as the top bar's manage button does and waits for its rows. */
    static TransManagerActivity openTransManager() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransManagerActivity.class);
        final TransManagerActivity a = open(TransManagerActivity.class, intent);
        // The adapter is complete once it holds all eight type rows; a smaller count means the
        // background load has not finished.
        waitFor(() -> a.adapter.getCount() == 8);
        return a;
    }

    /** The list position (after the pull header) of the transfer manager's row for type. */
    static int rowOf(TransManagerActivity a, FileUtil.FILE_TYPE type) {
        for (int i = 0; i < a.adapter.getCount(); i++) {
            if (((TransManagerBean) a.adapter.getItem(i)).getType() == type) {
                // The result is one more than the adapter index because list position 0 is the
                // pull header; adapter index 0 is list position 1.
                return i + 1;
            }
        }
        throw new AssertionError("no row for " + type);
    }

    static View row(ListView list, int pos) {
        settle();
        // getChildAt counts only visible children, so the position is offset by the first visible
        // one; a row that is off screen gives null.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static String countText(TransManagerActivity a, FileUtil.FILE_TYPE type) {
        ListView list = (ListView) a.findViewById(R.id.ay_tm_xlistview);
        return ((TextView) row(list, rowOf(a, type)).findViewById(R.id.ay_tm_tv_counts)).getText().toString();
    }

    static boolean hasDot(TransManagerActivity a, FileUtil.FILE_TYPE type) {
        ListView list = (ListView) a.findViewById(R.id.ay_tm_xlistview);
        return row(list, rowOf(a, type)).findViewById(R.id.ay_tm_im_dots).getVisibility() == View.VISIBLE;
    }

    /** Taps a row, as the list does for a finger. */
    static View tap(ListView list, int pos) {
        View row = row(list, pos);
        // performItemClick calls the item listener as a real tap would, without sending touch
        // events.
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        settle();
        return row;
    }

    /** Drags a finger leftwards across row pos. */
    static void swipeLeft(ListView list, int pos) {
        View row = row(list, pos);
        // The finger starts mid-row, 10 px from the right edge. It moves 100 px and then 200 px
        // left at 20 ms and 40 ms, and lifts at 60 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
        settle();
    }

    /** Pulls the list down from its top far enough to refresh it. */
    static void pullDown(ListView list) {
        // Six moves of 60 px from y 10 end at y 370, a 360 px pull down the middle of the list.
        // The finger lifts there at 140 ms.
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + 60 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x, 370, 0));
        settle();
    }

    /** The row button that is showing now, or null. */
    static TextView menuButton() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Only the latest popup is looked at, and only while it is showing; its content view is
        // taken to be the button itself.
        return p != null && p.isShowing() ? (TextView) p.getContentView() : null;
    }

    /** Opens the screen that from started, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The test fails here if the screen started some other class.
        assertEquals(type.getName(), next.getComponent().getClassName());
        T a = open(type, next);
        settle();
        return a;
    }

    static void settle() {
        // Runs the main-looper tasks that are due within the next 100 ms of shadow time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets background loads and posted messages run until cond holds. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The limit is 10 s of real time, because background threads run on the real clock. Each
        // pass runs the looper and then sleeps 20 ms so those threads can move on.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            Thread.sleep(20);
        }
    }
}
