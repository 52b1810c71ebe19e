/*
 * Drives ImageCacheManager through its public entry points against real image bytes. setUp mounts
 * external storage, grants free memory and destroys any leftover singleton, so every test starts
 * from a fresh loader, and tearDown destroys it again. Tests either write PNG or JPEG files built
 * by bands into the app's files folder or serve them over a local socket. They then call the
 * static decoder directly, or ask for a display into an ImageView and pump the main looper through
 * awaitChange until the view's drawable is replaced. Colours are compared with a per-channel
 * tolerance because JPEG and scaling shift channel values.
 */
package net.dx.imagecache.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.bean.lib.ResultBean;
import net.dx.frameworks.imagecache.ImageCache;
import net.dx.listing.adapter.BoutiqueAdapter;
import net.dx.lx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The image cache as the file lists and the store use it: thumbnails of files the test writes,
 * decoded with Robolectric's real graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheManagerTest {

    /**
     * The Robolectric application for this test; dir is a photos folder under its files directory
     * where each test writes its sources, so every path stays inside the sandbox.
     */
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A phone with an SD card: the cache then keeps a disk copy under SampleAppPersonal/cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric reports no free memory unless told; the fetcher refuses to read files then.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 512 MiB of available memory, enough for the fetcher to accept file reads.
        info.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // Another test class may have left the process-wide loader behind.
        if (ImageCacheManager.peekInstance() != null) {
            ImageCacheManager.peekInstance().destroy();
        }
        // mkdirs returns false when the folder already exists, which is harmless; writeImage
        // relies on the folder being there.
        dir = new File(app.getFilesDir(), "photos");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        // Destroying after each test keeps the loader's background work and caches from reaching
        // into the next test.
        if (ImageCacheManager.peekInstance() != null) {
            ImageCacheManager.peekInstance().destroy();
        }
    }

    @Test
    public void listShowsDecodedThumbnailOfPhotoFile() throws Exception {
        // A 320x240 all-red JPEG that the adapter must fit to its square icon size.
        File photo = writeImage("holiday.jpg", bands(320, 240, Color.RED, Color.RED), Bitmap.CompressFormat.JPEG);
        PkgBundleItem item = new PkgBundleItem();
        item.name = "Holiday";
        item.pkg = "net.dx.holiday";
        // The adapter takes the icon location from icon_url; a plain file path is given here
        // instead of a URL.
        item.icon_url = photo.getAbsolutePath();
        ResultBean page = new ResultBean();
        page.pkgItems.add(item);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        BoutiqueAdapter adapter = new BoutiqueAdapter(activity);
        adapter.setListView(list);
        list.setAdapter(adapter);
        activity.setContentView(list);
        adapter.setBundle(page);
        // An exact 720x1280 measure and layout makes the list create its first row, so
        // getChildAt(0) below is not null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);

        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.lv_boutique_icon);
        Bitmap shown = awaitBitmap(icon);
        // getDimension returns pixels for the current density; the cast truncates to the integer
        // side the shown bitmap must have.
        int side = (int) activity.getResources().getDimension(R.dimen.cache_icon);
        assertEquals(side, shown.getWidth());
        assertEquals(side, shown.getHeight());
        // The centre pixel is checked to stay clear of any edge blending from scaling.
        assertColor(Color.RED, shown.getPixel(side / 2, side / 2));
    }

    // --- the rules the lists rest on ---

    @Test
    public void wideSourceIsCroppedToTheCentreNotSquashed() {
        // green | red red | blue: the 100x100 crop of the centre square is all red
        byte[] png = encode(bands(400, 200, Color.GREEN, Color.RED, Color.RED, Color.BLUE), Bitmap.CompressFormat.PNG);

        // With four 100 px bands the source is green at 0-99, red at 100-299 and blue at 300-399.
        // The centre 200x200 square is x 100 to 299, and halved it gives 100x100 of red. Pixels 1
        // and 98 sit near the crop's edges: had all 400 px been squeezed into 100, x=1 would be
        // green and x=98 blue.
        Bitmap crop = ImageCacheManager.decodeSampledBitmap(png, 0, png.length, 100, 100, 0);

        assertEquals(100, crop.getWidth());
        assertEquals(100, crop.getHeight());
        assertColor(Color.RED, crop.getPixel(1, 50));
        assertColor(Color.RED, crop.getPixel(98, 50));
    }

    @Test
    public void photoIsTurnedByItsExifAngle() throws Exception {
        // 200x100, green left and red right, stored with "rotate 90" in its EXIF
        File photo = writeImage("turned.jpg", bands(200, 100, Color.GREEN, Color.RED), Bitmap.CompressFormat.JPEG);
        // The orientation tag is added after encoding because Bitmap.compress writes none;
        // saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // loadBitmap hands back the decoded bitmap directly, so no looper pumping is needed here.
        Bitmap bitmap = ImageCacheManager.getInstance(app).loadBitmap(photo.getAbsolutePath(), 0, 0, -1);

        // Turned clockwise: upright 100x200 with the left (green) side on top.
        assertEquals(100, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        // Turned 90 degrees clockwise, the 200x100 source's left column becomes the top row: y=20
        // lies in the former green half and y=180 in the red half.
        assertColor(Color.GREEN, bitmap.getPixel(50, 20));
        assertColor(Color.RED, bitmap.getPixel(50, 180));
    }

    @Test
    public void secondShowComesFromMemoryAndAFreshCacheFindsItOnDisk() throws Exception {
        // A single blue band fills the whole 64x64 square.
        File photo = writeImage("cached.png", bands(64, 64, Color.BLUE), Bitmap.CompressFormat.PNG);
        String path = photo.getAbsolutePath();
        ImageCacheManager loader = ImageCacheManager.getInstance(app);
        ImageView first = new ImageView(app);
        // Requested at 32x32, so what gets cached is the scaled copy, as the width check on the
        // disk copy confirms.
        loader.displayImage(path, first, 32, 32, R.drawable.default_ico);
        Bitmap loaded = awaitBitmap(first);
        // Deleting the source proves the next display cannot have decoded the file again.
        assertTrue(photo.delete());

        // Memory: set at once, no background work, the very same bitmap.
        ImageView second = new ImageView(app);
        loader.displayImage(path, second, 32, 32, R.drawable.default_ico);
        // Identity, not equality: the memory cache returned the very Bitmap object it stored.
        assertSame(loaded, ((BitmapDrawable) second.getDrawable()).getBitmap());

        // Disk: a new cache on the same folder (as after a restart) still has it.
        loader.closeCache();
        // The folder name must match the one the manager's cache writes to, or the lookup below
        // finds nothing.
        ImageCache reopened = new ImageCache(new ImageCache.CacheParams(app, "SampleAppPersonal/cache"));
        reopened.initDiskCache();
        // Entries are keyed by the same path string that displayImage was given.
        Bitmap fromDisk = reopened.getBitmap(path);
        assertNotNull(fromDisk);
        // A different object shows this copy was decoded from disk rather than shared with memory.
        assertNotSame(loaded, fromDisk);
        assertEquals(32, fromDisk.getWidth());
        assertColor(Color.BLUE, fromDisk.getPixel(16, 16));
        reopened.close();
    }

    @Test
    public void missingFileShowsThePlaceholder() throws Exception {
        ImageView thumb = new ImageView(app);
        // The file is never written, so the background load fails.
        ImageCacheManager.getInstance(app).displayImage(new File(dir, "gone.jpg").getAbsolutePath(), thumb, 50, 50,
                R.drawable.default_ico);

        // The view first holds the loading drawable; awaitChange returns once the failure swaps in
        // the placeholder.
        Drawable shown = awaitChange(thumb);
        // getDrawable builds a new Drawable on each call, so sameness is checked on the constant
        // state that both share.
        assertSame(app.getResources().getDrawable(R.drawable.default_ico).getConstantState(),
                shown.getConstantState());
        // A failed load leaves nothing in the cache.
        assertNull(ImageCacheManager.getInstance(app).getImageCache().getBitmap(new File(dir, "gone.jpg").getAbsolutePath()));
    }

    @Test
    public void pausedListLoadsNothingUntilResumedAndCancelAllDropsWork() throws Exception {
        File kept = writeImage("kept.png", bands(40, 40, Color.RED), Bitmap.CompressFormat.PNG);
        File dropped = writeImage("dropped.png", bands(40, 40, Color.GREEN), Bitmap.CompressFormat.PNG);
        ImageCacheManager loader = ImageCacheManager.getInstance(app);
        ImageView keptView = new ImageView(app);
        ImageView droppedView = new ImageView(app);

        // While paused, displayImage only sets the loading drawable and queues the work.
        loader.setPaused(true);
        loader.displayImage(kept.getAbsolutePath(), keptView, 20, 20, R.drawable.default_ico);
        Drawable loading = keptView.getDrawable();
        // 300 ms of looper and wall time during which nothing may replace that drawable.
        idleFor(300);
        assertSame(loading, keptView.getDrawable());

        // The first cancelAll drops the queued kept request; the second drops the dropped request,
        // which was queued after it.
        loader.cancelAll();
        loader.displayImage(dropped.getAbsolutePath(), droppedView, 20, 20, R.drawable.default_ico);
        Drawable droppedLoading = droppedView.getDrawable();
        loader.cancelAll();
        // Resuming only after both cancels: had either request survived, the 500 ms below would
        // let it load and change its view.
        loader.setPaused(false);

        // kept was already cancelled by the first cancelAll; so was dropped by the second.
        idleFor(500);
        assertSame(loading, keptView.getDrawable());
        assertSame(droppedLoading, droppedView.getDrawable());

        // Showing it again after the scroll stops loads it.
        loader.displayImage(kept.getAbsolutePath(), keptView, 20, 20, R.drawable.default_ico);
        assertColor(Color.RED, awaitBitmap(keptView).getPixel(10, 10));
    }

    @Test
    public void storeIconIsDownloadedOverHttp() throws Exception {
        final byte[] png = encode(bands(96, 96, Color.BLUE), Bitmap.CompressFormat.PNG);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            // The exact length is sent, so the client receives a Content-Length and a complete
            // body.
            exchange.sendResponseHeaders(200, png.length);
            OutputStream body = exchange.getResponseBody();
            body.write(png);
            body.close();
        });
        server.start();
        try {
            ImageView icon = new ImageView(app);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            // As BoutiqueAdapter: the cache_icon size and a placeholder.
            ImageCacheManager.getInstance(app).displayImage(url, icon, R.drawable.default_ico);

            Bitmap shown = awaitBitmap(icon);
            int side = (int) app.getResources().getDimension(R.dimen.cache_icon);
            assertEquals(side, shown.getWidth());
            assertColor(Color.BLUE, shown.getPixel(side / 2, side / 2));
        } finally {
            // stop(0) ends at once, and it sits in finally so a failed assertion does not leave
            // the server thread running.
            server.stop(0);
        }
    }

    @Test
    public void loadDrawableLetsGoOfTheConnection() throws Exception {
        // An address that answers with 200 KB that are no image: the decoder gives up early.
        final byte[] page = new byte[200000];
        // Bound to loopback with a backlog of one: only the single request from loadDrawable is
        // expected.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // A one-element array, because the lambda can capture only effectively final
            // variables; join below makes the write visible.
            final boolean[] closed = {false};
            Thread serve = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads the request headers up to the blank line that ends them, so the
                    // response is not sent before the request is in.
                    while (!request.readLine().isEmpty()) {
                    }
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + page.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().write(page);
                    // The app closes its stream, so the socket ends now and not at some later GC.
                    s.setSoTimeout(5000);
                    // read returns -1 only once the client has closed its end.
                    closed[0] = s.getInputStream().read() == -1;
                } catch (Exception e) {
                }
            });
            serve.start();
            // loadDrawable runs on this thread and returns null for bytes that do not decode.
            assertNull(ImageCacheManager.getInstance(app).loadDrawable(
                    "http://127.0.0.1:" + server.getLocalPort() + "/icon.png"));
            // join waits for the server thread to finish, so closed[0] holds its final value.
            serve.join();
            assertTrue(closed[0]);
        }
    }

    @Test
    public void apkShowsTheIconItCarries() throws Exception {
        // aapt expects the drawable folder inside the res folder that is passed with -S.
        File res = new File(dir, "apk/res/drawable");
        res.mkdirs();
        // The relative name lands in the drawable folder made just above.
        writeImage("apk/res/drawable/icon.png", bands(48, 48, Color.GREEN), Bitmap.CompressFormat.PNG);
        File manifest = new File(dir, "apk/AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.shared\"><application android:icon=\"@drawable/icon\" /></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "shared.apk");
        // Packages the manifest and resources into an apk against the framework resources.
        // inheritIO shows aapt's output in the test log, and exit code 0 means the archive was
        // written.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", res.getParent(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());

        ImageView thumb = new ImageView(app);
        // Given an .apk path, the loader must show the icon packed inside it, green here.
        ImageCacheManager.getInstance(app).displayImage(apk.getAbsolutePath(), thumb, 40, 40, R.drawable.default_ico);
        assertColor(Color.GREEN, awaitBitmap(thumb).getPixel(20, 20));
    }

    // --- helpers ---

    /** Vertical bands of equal width, left to right. */
    private static Bitmap bands(int width, int height, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Integer division, with the last band taking the remainder: width 10 with three colours
        // gives bands 0-3, 3-6 and 6-10.
        int band = width / colors.length;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // The right edge of each band is the left edge of the next, so adjacent bands meet
            // without a gap.
            canvas.drawRect(i * band, 0, i == colors.length - 1 ? width : (i + 1) * band, height, paint);
        }
        return bitmap;
    }

    private static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 matters only for JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    private File writeImage(String name, Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        // name may contain subfolders, which must already exist under dir.
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(encode(bitmap, format));
        // The stream is closed before returning, so the loader always sees the complete file.
        out.close();
        return file;
    }

    /** Runs the main looper until the view's drawable is no longer the one it had. */
    private static Drawable awaitChange(ImageView view) throws InterruptedException {
        Drawable before = view.getDrawable();
        // Ten seconds of wall time before giving up with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs the tasks that background threads posted to the main looper, which is
            // where the view receives its new drawable.
            shadowOf(Looper.getMainLooper()).idle();
            // Identity comparison: any replacement counts, the placeholder included.
            if (view.getDrawable() != before) {
                return view.getDrawable();
            }
            // The short sleep gives background decoding threads time to run between idles.
            Thread.sleep(10);
        }
        throw new AssertionError("image never loaded");
    }

    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        Drawable drawable = awaitChange(view);
        // Exact class rather than instanceof, so a subclass or a drawable of another kind fails
        // here.
        assertEquals(BitmapDrawable.class, drawable.getClass());
        return ((BitmapDrawable) drawable).getBitmap();
    }

    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Pumps for the whole period instead of stopping at the first change, so a test can
            // check that nothing happened.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** JPEG and scaling blur colours a little: the main channel must dominate. */
    private static void assertColor(int expected, int actual) {
        // Alpha is ignored; each RGB channel is compared on its own.
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int i = 0; i < 3; i++) {
            // Each channel must be within 59: expected red against a JPEG's (250, 8, 4) passes,
            // while green against red fails by 255 on two channels.
            assertTrue("expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual),
                    Math.abs(e[i] - a[i]) < 60);
        }
    }
}
