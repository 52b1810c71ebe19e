/*
 * Runs the app as a phone would, inside one Robolectric test. device prepares storage, media,
 * memory and optional Wi-Fi. start then loops over screens: each is shown, settled, captured to a
 * PNG and driven by the lx.tap entries until it opens another screen, finishes or runs out of
 * taps. Shared state is the taps list that every screen consumes, the services map that step fills
 * from the app's start and stop requests, and the requests map that lets a finishing screen hand
 * its result to the one below. Time passes only in step, which pumps the main looper and then
 * sleeps so background threads can catch up.
 */
package net.dx.lx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.stubs.MediaStoreProvider;
import net.dx.stubs.ShadowWifiRadio;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's host here, run by the README's start command (mvn test -Dtest=AppHost): it plays the
 * phone. It launches the manifest's launcher activity under the manifest's application, lets its
 * work and handlers run, and follows each screen that it opens, printing its name and writing a PNG
 * of it to target/screens/; a screen that finishes hands back to the one below it, with its result
 * when that one started it for a result. As a phone does,
 * it runs the services that the app starts and destroys those it stops, mounts the storage
 * (lx.sdcard), answers MediaStore from it, can be on a Wi-Fi network (lx.wifi), and installs the
 * apks that the app hands to the system installer. lx.starts says how many times the app is started
 * in one run (default 1).
 */
@RunWith(AppHost.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** How long a screen may work before the host takes it as settled. */
    static final long SETTLE_MILLIS = Long.getLong("lx.start.settle", 3000);

    /** How long the last screen keeps running, e.g. a host waiting for guests. */
    static final long STAY_MILLIS = Long.getLong("lx.start.stay", 0);

    /**
     * Intents of this MIME type are treated by settle as install requests rather than as a new
     * screen.
     */
    static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Numbers the saved PNGs across all screens and runs, so later files never overwrite earlier
     * ones.
     */
    private int shot;
    /**
     * The lx.tap entries not yet used; start fills it once, so entries consumed in one run are
     * gone for the next.
     */
    private final List<String> taps = new ArrayList<String>();
    /** The started services, by class name. */
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    /** The screens started for a result, with the intent that started each. */
    private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();
    /**
     * Shared by all services and incremented on every start command, so ids are unique for the
     * whole test.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // device runs once, before the first start, and its state carries over to every run.
        device();
        // Blank entries, such as from a trailing comma or an unset property, are dropped.
        for (String name : System.getProperty("lx.tap", "").split(",")) {
            if (!name.trim().isEmpty()) {
                taps.add(name.trim());
            }
        }
        // With lx.starts unset the app is started once.
        for (int run = 1; run <= Integer.getInteger("lx.starts", 1); run++) {
            System.out.println("start " + run);
            // The screens below the current one, newest on top; each run starts with an empty
            // stack.
            Deque<Activity> below = new ArrayDeque<Activity>();
            Activity screen = show(launcherIntent());
            while (screen != null) {
                Intent next = settle(screen);
                // The capture is taken once per screen, after it settles and before any taps
                // change it.
                save(screen);
                // Taps continue while the screen has opened nothing and is still live; tap returns
                // false when no remaining entry fits, which ends this loop.
                while (next == null && !screen.isFinishing() && tap(screen)) {
                    next = settle(screen);
                }
                // An intent without a component cannot be shown, so it is handled as if nothing
                // had been opened.
                if (next != null && next.getComponent() != null) {
                    boolean forResult = false;
                    // Drains every request-for-result the screen made and flags this screen if any
                    // of them matches by filterEquals, which compares action, data, type, class
                    // and categories but not extras.
                    for (IntentForResult asked; (asked = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
                        forResult |= asked.intent.filterEquals(next);
                    }
                    below.push(screen);
                    screen = show(next);
                    if (forResult) {
                        // Only screens started for a result are recorded, keyed by the new
                        // activity.
                        requests.put(screen, next);
                    }
                } else if (screen.isFinishing()) {
                    // Pops until a live screen is reached; each popped screen that was started for
                    // a result has its code and data delivered to the screen below it.
                    do {
                        Activity done = screen;
                        screen = below.poll();
                        Intent request = requests.remove(done);
                        if (screen != null && request != null) {
                            // receiveResult passes the original request with the finished screen's
                            // code and data to the lower screen's onActivityResult.
                            shadowOf(screen).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                        }
                    } while (screen != null && screen.isFinishing());
                } else {
                    // Nothing was opened and the screen is not finishing, so the run ends with
                    // this screen still up.
                    screen = null;
                }
            }
        }
        // After the last run the phone keeps stepping for STAY_MILLIS; with the default of zero
        // the loop is skipped.
        for (long end = System.currentTimeMillis() + STAY_MILLIS; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    /**
     * The device the app runs on: a mounted SD card (lx.sdcard, see Phone), its media store, free
     * memory, and with lx.wifi=SSID an open Wi-Fi network of that name that it is on.
     */
    static void device() throws Exception {
        if (Boolean.getBoolean("lx.log")) {
            // Robolectric's log goes to the console only when lx.log is true.
            ShadowLog.stream = System.out;
        }
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo media = new ProviderInfo();
        // media is the authority that MediaStore URIs use, so the app's media queries reach
        // MediaStoreProvider.
        media.authority = "media";
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(media);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 MiB available out of 2 GiB total; shifting left by 20 converts MiB to bytes.
        memory.availMem = 512L << 20;
        memory.totalMem = 2048L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        String wifi = System.getProperty("lx.wifi");
        if (wifi != null) {
            // the network's access point sits in the rooms folder beside the instances' hotspots
            ShadowWifiRadio.openRoom(wifi, "06" + ShadowWifiRadio.mac().substring(2), null, ProcessHandle.current().pid());
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
            config.SSID = "\"" + wifi + "\"";
            WifiManager radio = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // With true, enableNetwork connects to the added network and disables the others.
            radio.enableNetwork(radio.addNetwork(config), true);
        }
    }

    /** The launcher activity that the manifest names. */
    static Intent launcherIntent() {
        // Restricting the query to the app's own package keeps the launchers of installed apks out
        // of it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first match is taken; with no launcher activity in the manifest, get(0) throws.
        return main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    private static Activity show(Intent intent) throws Exception {
        // The component class must extend Activity, or asSubclass throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("screen: " + type.getName());
        // setup takes the activity through create, start, post-create, resume and becoming
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Stands in for the user's finger: taps the first view named in lx.tap (resource id names,
     * comma-separated, each used once) that this screen or a dialog or popup window above it shows.
     * NAME:N turns a pager to page N or taps row N of a list (default: the first row); NAME=TEXT
     * types TEXT into that field in place of what it holds. back presses the back key on the
     * screen's window once the entries before it are used; back:N presses it N times in a row.
     * long:NAME[:N] long-presses the view or row N, swipe:NAME:N moves the finger leftwards across
     * row N, and pull:NAME pulls the list down from its top to the window's bottom, each through
     * the window's touch handling.
     */
    private boolean tap(Activity activity) {
        for (String name : taps) {
            String[] typed = name.split("=", 2);
            // Worked example: long:list:3 gives gesture long and parts [list, 3]; title=Hi gives
            // typed [title, Hi] and parts [title]; back:2 gives no gesture and parts [back, 2].
            String gesture = typed[0].matches("(long|swipe|pull):.+") ? typed[0].substring(0, typed[0].indexOf(':')) : null;
            String[] parts = typed[0].substring(gesture == null ? 0 : gesture.length() + 1).split(":");
            if (parts[0].equals("back")) {
                // back acts only when it is the first remaining entry; otherwise tapping on this
                // screen stops here, even if a later entry would fit.
                if (!name.equals(taps.get(0))) {
                    return false;
                }
                taps.remove(0);
                System.out.println("  press " + name);
                View window = activity.getWindow().getDecorView();
                // Each press is a down followed by an up; without a count a single press is sent.
                for (int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1; n > 0; n--) {
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                return true;
            }
            // getIdentifier returns 0 for an unknown name, and such entries are skipped.
            int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
            View view = id == 0 ? null : find(activity, id);
            if (view == null) {
                continue;
            }
            int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            // For a list, the row is looked up among the visible children at n minus the first
            // visible position; it is null when row n is off screen.
            View at = view instanceof AdapterView ? ((AdapterView<?>) view).getChildAt(n - ((AdapterView<?>) view).getFirstVisiblePosition()) : view;
            // A gesture needs an on-screen row to aim at, so the entry waits; a plain tap can
            // still fall back to the adapter.
            if (gesture != null && at == null) {
                continue;
            }
            // An entry is removed only once it acts, so an entry whose view is not yet shown waits
            // for a later screen.
            taps.remove(name);
            System.out.println((gesture != null ? "  " : typed.length > 1 ? "  type " : "  tap ") + name);
            // pull aims at the whole list; the other gestures aim at the row or at the view
            // itself.
            View window = view.getRootView(), place = "pull".equals(gesture) ? view : at;
            int[] xy = new int[2];
            if (gesture != null) {
                // Window coordinates are used because the events go to the root view.
                place.getLocationInWindow(xy);
            }
            if ("long".equals(gesture)) {
                // Held at the centre for twice the long-press timeout, with no movement.
                finger(window, xy[0] + place.getWidth() / 2, xy[1] + place.getHeight() / 2, 0, 0, 2 * ViewConfiguration.getLongPressTimeout());
            } else if ("swipe".equals(gesture)) {
                // Starts three quarters across and moves left by half the width: a 400 px row is
                // swept from 300 to 100.
                finger(window, xy[0] + place.getWidth() * 3 / 4, xy[1] + place.getHeight() / 2, -place.getWidth() / 2, 0, 0);
            } else if ("pull".equals(gesture)) {
                // Runs from 1 px inside the list's top to 1 px above the window's bottom, so dy is
                // the window height minus the top minus 2.
                finger(window, xy[0] + place.getWidth() / 2, xy[1] + 1, 0, window.getHeight() - xy[1] - 2, 0);
            } else if (typed.length > 1) {
                ((TextView) view).setText(typed[1]);
            } else if (view instanceof ViewPager) {
                ((ViewPager) view).setCurrentItem(n);
            } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter().getCount() > n) {
                AdapterView<?> list = (AdapterView<?>) view;
                // When row n is off screen, a view is built from the adapter so that the click
                // still has a view to pass.
                list.performItemClick(at != null ? at : list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
            } else {
                // A list whose adapter has n or fewer rows also ends up here.
                view.performClick();
            }
            return true;
        }
        return false;
    }

    /** The finger on a window: down at (x, y), held for hold ms, moved by (dx, dy) in ten steps, then lifted. */
    private static void finger(View window, float x, float y, float dx, float dy, long hold) {
        // All events share one down time, which marks them as a single gesture.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper's time advances by hold, so callbacks posted on the down, such as a long
        // press, can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Ten moves 16 ms apart, each covering one more tenth of the offset: with dx -200 the
            // x positions step by -20.
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // The up lands at the full offset, where the last move ended.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The shown view with that id in the newest window that the screen has opened, else in the screen. */
    private static View find(Activity activity, int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View decor = activity.getWindow().getDecorView();
        // Walks back from the newest window and stops at the screen's own decor, so only the
        // dialogs and popups above it are searched; a view counts only if it is shown.
        for (int i = windows.size() - 1; i >= 0 && windows.get(i) != decor; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        // The screen itself is searched without the shown check.
        return activity.findViewById(id);
    }

    /**
     * Runs the screen's work for up to SETTLE_MILLIS, installing what it hands to the system
     * installer; returns what else it opens, if anything.
     */
    private Intent settle(Activity activity) throws Exception {
        // Bounded by wall time; each step spends 50 ms of looper time and 50 ms of sleep.
        for (long end = System.currentTimeMillis() + SETTLE_MILLIS; System.currentTimeMillis() < end; ) {
            step();
            // getNextStartedActivity removes the start from the shadow's queue, so each start is
            // seen once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && APK_TYPE.equals(next.getType())) {
                // the installer installs it, answers the activity, and the system tells the app
                String pkg = installs(next.getData().getPath());
                // The activity that asked receives RESULT_OK, as if the user had confirmed the
                // install, and settling goes on.
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
                packageBroadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
            } else if (next != null) {
                // The first start that is not an install ends settling at once, even with time
                // left.
                return next;
            }
        }
        return null;
    }

    /** A moment of the phone's time: the main thread's work, then the services asked for meanwhile. */
    private void step() throws Exception {
        // Runs every main-looper task due within the next 50 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = phone.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // A running service is reused: create runs only once until the service is stopped.
            ServiceController<?> service = services.get(name);
            if (service == null) {
                System.out.println("  service " + name);
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Each start delivers its intent with flags 0 and the next startId.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = phone.getNextStoppedService()) != null; ) {
            // Removing the entry means a later start creates a new instance; a stop for a service
            // that never started is ignored.
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                System.out.println("  service stopped " + intent.getComponent().getClassName());
                service.destroy();
            }
        }
        // Real time for background threads to make progress between looper steps.
        Thread.sleep(50);
    }

    /** The system installer: installs the archive into the package manager, its first activity as its launcher. */
    public static String installs(String apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The archive must declare at least one activity; the first one becomes its launcher.
        String first = pm.getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES).activities[0].name;
        // Read again without flags to get the package info that is installed.
        PackageInfo info = pm.getPackageArchiveInfo(apk, 0);
        System.out.println("  installs " + info.packageName);
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, first);
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter makes the installed app appear in launcher queries.
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        return info.packageName;
    }

    /** The system's package broadcast, to each of the manifest's receivers for it (Robolectric drops their data scheme). */
    public static void packageBroadcast(String action, String pkg) {
        Context app = RuntimeEnvironment.getApplication();
        // package:NAME is the data form the system uses in package broadcasts.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        // Receivers are looked up in the app's own package, and each one gets its own explicit
        // copy that carries the data.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(new Intent(intent).setPackage(app.getPackageName()), 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor that has not been laid out has zero size, so 480x800 is used to give
        // createBitmap a valid size.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("lx.screens", "target/screens"));
        dir.mkdirs();
        // A zero-padded counter plus the class name, so the third capture of a screen class Foo is
        // 03-Foo.png and files sort in the order they were shown.
        File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png.getPath());
    }

    /** The phone's SD card: lx.sdcard, a folder of the user's, mounted before the application starts. */
    public static class Phone extends RobolectricTestRunner {
        public Phone(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
            String sdcard = System.getProperty("lx.sdcard");
            if (sdcard != null) {
                // The sandbox loads its own copy of ShadowEnvironment, so the call goes through
                // bootstrappedClass to set the copy the app uses; null is the receiver for the
                // static method.
                sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageDirectory", Path.class)
                        .invoke(null, Paths.get(sdcard).toAbsolutePath());
            }
            // The storage folder is set before super.beforeTest so it is already in place when
            // that runs.
            super.beforeTest(sandbox, method, bootstrapped);
        }
    }
}
