/*
 * Exercises the file server of SocketService over real HTTP on loopback. Each test registers
 * upload entries with UploadManager and then sends HEAD, GET and ranged GET requests through the
 * request helpers. It checks status codes, headers, bodies and how the entry's upload status
 * moves. The helpers target AppConfig.localIp and ServerConfig.getServerPort and name the entry in
 * headers, so an entry must be added before it is asked for. HttpSocket.parseRange is also checked
 * directly, with no server involved.
 */
package net.dx.lx.fileshare.net.holder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;

import net.dx.lx.bean.ShareData;
import net.dx.lx.core.UrlHelper;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.ShareTestSupport;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.lx.fileshare.net.holder.HttpSocket.EUploadStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The file server that SocketService runs on port 16223, asked over real HTTP on loopback as a
 * receiving peer's ZDMTask asks it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocketServiceTest {

    /**
     * Kept so tearDown can destroy the service that setUp started; each test gets its own server.
     */
    private org.robolectric.android.controller.ServiceController<SocketService> service;
    private UploadManager uploads;
    /**
     * The directory name holds a space, so every request path must be encoded to reach these
     * files.
     */
    private File dir;

    @BeforeClass
    public static void settings() {
        ShareTestSupport.settings();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the UploadManager singleton is taken and the server starts, so both come up
        // after the reset.
        ShareTestSupport.fresh();
        uploads = UploadManager.getInstance(RuntimeEnvironment.getApplication());
        service = ShareTestSupport.startServer();
        dir = new File(Environment.getExternalStorageDirectory(), "outbox dir");
    }

    @After
    public void tearDown() {
        // Destroys the server started in setUp; the next setUp starts a new one.
        service.destroy();
    }

    /** Serve: HEAD answers the length, a ranged GET those bytes, a GET the file; the entry follows. */
    @Test
    public void servesAnUploadEntryByRangeAndWhole() throws Exception {
        // 300 * 1024 = 307200 bytes; the same array is checked against HEAD's length, the
        // 1000-byte range and the whole body.
        byte[] data = ShareTestSupport.bytes(300 * 1024, 1);
        // The space and the '+' make encoding matter: URLEncoder turns the space into '+' and the
        // '+' into "%2B", so the server must decode them to different characters.
        File file = ShareTestSupport.write(new File(dir, "photo 1+.bin"), data);
        ShareData entry = ShareTestSupport.uploadEntry(file, "file1peer2", "peer2");
        uploads.addShares(Collections.singletonList(entry));

        // HEAD answers the length without counting as a transfer, so the upload status is still
        // STAT_PENDING afterwards.
        HttpURLConnection head = request(entry, "HEAD", null);
        assertEquals(200, head.getResponseCode());
        assertEquals(data.length, head.getContentLengthLong());
        assertEquals(EUploadStatus.STAT_PENDING, ShareTestSupport.uploadStatus(entry));

        // The range is inclusive: 1000-1999 is 1000 bytes, matching copyOfRange(data, 1000, 2000)
        // whose end is exclusive, and Content-Range gives the total 307200.
        HttpURLConnection part = request(entry, "GET", "bytes=1000-1999");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 1000-1999/" + data.length, part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), ShareTestSupport.read(part.getInputStream()));
        // A partial read moves the entry to STAT_UPLOADING, not finished, since not every byte has
        // gone out.
        assertEquals(EUploadStatus.STAT_UPLOADING, ShareTestSupport.uploadStatus(entry));

        HttpURLConnection whole = request(entry, "GET", null);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(data, ShareTestSupport.read(whole.getInputStream()));
        // The finished status is set asynchronously after the body is sent, so it is polled for up
        // to 5000 ms before progress and the entry's own status are checked.
        ShareTestSupport.waitFor(5000, () -> ShareTestSupport.uploadStatus(entry) == EUploadStatus.STAT_FINISHED);
        assertEquals(data.length, entry.progress);
        assertEquals(ShareData.EStatusSd.STAT_UPLOADED, entry.status);
    }

    /** A stopped entry, an unknown id and a path that is not the entry's file get no bytes. */
    @Test
    public void servesOnlyFilesOfLiveEntries() throws Exception {
        // The second file lies in the same directory but is never registered; it shows that a
        // known id does not open just any path.
        File file = ShareTestSupport.write(new File(dir, "a.txt"), ShareTestSupport.bytes(2000, 2));
        File other = ShareTestSupport.write(new File(dir, "secret.txt"), ShareTestSupport.bytes(10, 3));
        ShareData entry = ShareTestSupport.uploadEntry(file, "a1", "peer2");
        uploads.addShares(Collections.singletonList(entry));

        // Same file, but the id "nobody" was never added, so the lookup fails with 404.
        ShareData unknown = ShareTestSupport.uploadEntry(file, "nobody", "peer2");
        assertEquals(404, request(unknown, "GET", null).getResponseCode());
        // The id "a1" is live but the path is another file's, so both id and path have to match
        // the entry.
        ShareData foreign = ShareTestSupport.uploadEntry(other, "a1", "peer2");
        assertEquals(404, request(foreign, "GET", null).getResponseCode());

        // Once cancelled, the id is known but not live: 410 instead of 404, and nothing was
        // served, so the status stays STAT_PENDING.
        uploads.cancelShare(entry);
        assertEquals(410, request(entry, "GET", null).getResponseCode());
        assertEquals(EUploadStatus.STAT_PENDING, ShareTestSupport.uploadStatus(entry));
    }

    /** The URL that UrlHelper.buildThumbnailUrl makes for an image entry answers a small JPEG. */
    @Test
    public void servesTheThumbnailOfAnImageEntry() throws Exception {
        // A single-colour 640x480 PNG, so after scaling and JPEG compression the centre pixel
        // still has a known colour.
        File png = new File(dir, "big picture.png");
        // FileOutputStream does not create parent directories, so they are made first.
        png.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // Opaque ARGB with red 0x33, green 0x66 and blue 0xcc; the channel checks below allow a
        // difference of 6 for JPEG loss.
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        uploads.addShares(Collections.singletonList(ShareTestSupport.uploadEntry(png, "p1", "peer2")));

        // The thumbnail URL is opened directly, without the entry headers that request adds.
        HttpURLConnection c = (HttpURLConnection) new URL(UrlHelper.buildThumbnailUrl(AppConfig.localIp, png.getAbsolutePath())).openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
        byte[] jpeg = ShareTestSupport.read(c.getInputStream());
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 640x480 source must come back scaled to fit within 160 in both dimensions.
        assertTrue(thumb.getWidth() <= 160 && thumb.getHeight() <= 160);
        int middle = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
        assertEquals(0x33, Color.red(middle), 6);
        assertEquals(0x66, Color.green(middle), 6);
        assertEquals(0xcc, Color.blue(middle), 6);

        // x.png is never written or added, so a thumbnail for it gets 404.
        String notAnEntry = UrlHelper.buildThumbnailUrl(AppConfig.localIp, new File(dir, "x.png").getAbsolutePath());
        assertEquals(404, ((HttpURLConnection) new URL(notAnEntry).openConnection()).getResponseCode());
    }

    /** A path that UrlEncoder encodes, a Chinese name's UTF-8 bytes and all, reaches the entry's file. */
    @Test
    public void servesAPathThatUrlEncoderEncodes() throws Exception {
        byte[] data = ShareTestSupport.bytes(2000, 4);
        // The name has non-ASCII characters and a space, so the path's UTF-8 bytes must be
        // percent-encoded and decoded again.
        File file = ShareTestSupport.write(new File(dir, "歌 1.mp3"), data);
        ShareData entry = ShareTestSupport.uploadEntry(file, "s1", "peer2");
        uploads.addShares(Collections.singletonList(entry));

        // The four-argument request takes the path as given, so the server sees UrlEncoder's
        // output instead of the per-segment java.net.URLEncoder form.
        HttpURLConnection c = request(entry, "GET", null, UrlEncoder.encode(file.getAbsolutePath()));
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(data, ShareTestSupport.read(c.getInputStream()));
    }

    /** "bytes=" ranges: inclusive, clipped to the file, suffix ranges, and what is not one. */
    @Test
    public void parsesRanges() {
        // Results are inclusive {start, end} pairs for a file of 1000 bytes.
        assertArrayEquals(new long[] { 0, 99 }, HttpSocket.parseRange("bytes=0-99", 1000));
        // An open end runs to the last byte, 1000 - 1 = 999.
        assertArrayEquals(new long[] { 500, 999 }, HttpSocket.parseRange("bytes=500-", 1000));
        // An end past the file is clipped: 5000 becomes 999.
        assertArrayEquals(new long[] { 900, 999 }, HttpSocket.parseRange("bytes=900-5000", 1000));
        // The unit is matched without regard to case, a space is allowed, and "-200" means the
        // last 200 bytes: 1000 - 200 = 800 through 999.
        assertArrayEquals(new long[] { 800, 999 }, HttpSocket.parseRange("BYTES= -200", 1000));
        // A suffix longer than the file starts at 0.
        assertArrayEquals(new long[] { 0, 999 }, HttpSocket.parseRange("bytes=-5000", 1000));
        // A start at the length still returns an array, with start above end, so a caller can tell
        // an unsatisfiable range from a missing or malformed one.
        long[] past = HttpSocket.parseRange("bytes=1000-1100", 1000);
        assertTrue("not satisfiable", past[0] > past[1]);
        // No header, a reversed range, several ranges, another unit or a non-number all give null.
        assertNull(HttpSocket.parseRange(null, 1000));
        assertNull(HttpSocket.parseRange("bytes=9-3", 1000));
        assertNull(HttpSocket.parseRange("bytes=0-1,5-9", 1000));
        assertNull(HttpSocket.parseRange("items=0-9", 1000));
        assertNull(HttpSocket.parseRange("bytes=x-9", 1000));
    }

    /** A request as ZDMTask sends it: the encoded path and the headers that name the entry. */
    private static HttpURLConnection request(ShareData entry, String method, String range) throws Exception {
        // Builds the path segment by segment so the slashes stay literal while each name is
        // encoded.
        StringBuilder path = new StringBuilder();
        for (String segment : entry.filePath.split("/")) {
            // Skips empty segments, such as the one before the leading slash; for example
            // "/x/outbox dir/photo 1+.bin" becomes "/x/outbox+dir/photo+1%2B.bin".
            if (segment.length() > 0) {
                path.append('/').append(URLEncoder.encode(segment, "UTF-8"));
            }
        }
        return request(entry, method, range, path.toString());
    }

    private static HttpURLConnection request(ShareData entry, String method, String range, String path) throws Exception {
        // Always targets this machine's own server at the configured port.
        URL url = new URL("http://" + AppConfig.localIp + ":" + ServerConfig.getServerPort() + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Client_Id", "me");
        // The name is URL-encoded because it travels in a header value.
        c.setRequestProperty("Task_Name", URLEncoder.encode(entry.name, "UTF-8"));
        // Task_Id and Obj_Id both carry entry.id; the 404 for the unknown id shows the server
        // finds entries by the id sent here.
        c.setRequestProperty("Task_Id", entry.id);
        c.setRequestProperty("Obj_Id", entry.id);
        c.setRequestProperty("Server_Tag", "true");
        c.setRequestProperty("File_Md5", "");
        if (range != null) {
            // Only sent for ranged requests; header names are case-insensitive in HTTP.
            c.setRequestProperty("RANGE", range);
        }
        // The connection is not opened yet; getResponseCode or getInputStream sends the request.
        return c;
    }
}
