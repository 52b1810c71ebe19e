package net.dx.lx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's host here, run by the README's start command (mvn test -Dtest=AppHost): it launches
 * the manifest's launcher activity under the manifest's application, lets its work and handlers
 * run, and follows each screen that it opens, printing its name and writing a PNG of it to
 * target/screens/. lx.starts says how many times the app is started in one run (default 1).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** How long a screen may work before the host takes it as settled. */
    static final long SETTLE_MILLIS = Long.getLong("lx.start.settle", 3000);

    /** How long the last screen keeps running, e.g. a host waiting for guests. */
    static final long STAY_MILLIS = Long.getLong("lx.start.stay", 0);

    private int shot;
    private final List<String> taps = new ArrayList<String>();

    @Test
    public void start() throws Exception {
        device();
        for (String name : System.getProperty("lx.tap", "").split(",")) {
            if (!name.trim().isEmpty()) {
                taps.add(name.trim());
            }
        }
        for (int run = 1; run <= Integer.getInteger("lx.starts", 1); run++) {
            System.out.println("start " + run);
            Intent intent = launcherIntent();
            while (intent != null) {
                show(intent);
                intent = next;
            }
        }
        for (long end = System.currentTimeMillis() + STAY_MILLIS; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The device the app runs on: a mounted SD card and free memory, as a phone has. */
    static void device() {
        if (Boolean.getBoolean("lx.log")) {
            ShadowLog.stream = System.out;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        memory.totalMem = 2048L << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** The launcher activity that the manifest names. */
    static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        return main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    private Intent next;

    /** Opens the screen, lets it settle and saves it; next is the screen it opened, if any. */
    private void show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("screen: " + type.getName());
        Intent next = settle(activity);
        save(activity, type.getSimpleName());
        if (next == null) {
            next = tap(activity);
        }
        this.next = next != null && next.getComponent() != null ? next : null;
    }

    /**
     * Stands in for the user's finger: taps the first view named in lx.tap (resource id names,
     * comma-separated, each used once) that this screen shows, or a list's first row, and returns
     * the screen that the tap opens once the screen's work has opened it.
     */
    private Intent tap(Activity activity) throws InterruptedException {
        for (String name : taps) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = id == 0 ? null : activity.findViewById(id);
            if (view == null) {
                continue;
            }
            taps.remove(name);
            System.out.println("  tap " + name);
            if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter().getCount() > 0) {
                AdapterView<?> list = (AdapterView<?>) view;
                list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            } else {
                view.performClick();
            }
            return settle(activity);
        }
        return null;
    }

    /** Runs the screen's work for up to SETTLE_MILLIS; returns the screen it opens, if any. */
    private static Intent settle(Activity activity) throws InterruptedException {
        Intent next = null;
        for (long end = System.currentTimeMillis() + SETTLE_MILLIS; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        return next;
    }

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("lx.screens", "target/screens"));
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }
}
