/*
 * Stand-in for the app store's server, which can't be had: a plain Java HTTP server on loopback
 * that serves the catalog in stubs/store-catalog/apps.tsv the way BoutiqueApi and DownloadTask
 * expect:
 *   /Mobile/list.aspx   m=2: apps by classCode, paged by currPage / pageSize; m=8: one app by apkid
 *   /runapprecord.ashx  stores the install records it is sent (appList) and answers the ids it took
 *   /icons/ID.png, /shots/ID_N.png   solid-colour PNGs
 *   /apk/FILE.apk       the app's apk (HEAD gives the length, GET takes a RANGE)
 * Tests can hold apk answers part way, have an apk served broken and have RANGE ignored.
 * The apks are real: each is built with aapt from a manifest of the app's package and version.
 * Run: java stubs/net/dx/boutique/server/StoreServer.java [port] [catalog folder], then start the
 * app with -Dlx.store.url=http://127.0.0.1:PORT.
 */
package net.dx.boutique.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StoreServer {

    static final String CATEGORY_PREFIX = "YOUHUMOHE_YUNYOUHU_";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    private final HttpServer server;
    private final List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
    private final File apkDir;
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final Object holdLock = new Object();
    /**
     * -1 means no hold; otherwise each apk answer sends at most this many body bytes, counted from
     * the start of that answer, then waits on holdLock.
     */
    private int holdAfter = -1;
    private volatile String broken = null;
    private volatile boolean wholeAnswers = false;
    /**
     * Guarded by holdLock; counts apk answers from their headers to the end of their body, held
     * ones included.
     */
    private int activeDownloads = 0;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File catalog = new File(args.length > 1 ? args[1] : "stubs/store-catalog");
        StoreServer s = start(port, catalog);
        System.out.println("store stand-in on http://127.0.0.1:" + s.getPort() + " (" + s.apps.size() + " apps)");
    }

    /** Port 0 takes a free one. */
    public static StoreServer start(int port, File catalogDir) throws IOException {
        return new StoreServer(port, catalogDir);
    }

    private StoreServer(int port, File catalogDir) throws IOException {
        readCatalog(new File(catalogDir, "apps.tsv"));
        // The apks are built into a new temporary folder at construction, one aapt run per catalog
        // row, so a missing aapt or framework apk fails start with an IOException.
        apkDir = Files.createTempDirectory("lx-store").toFile();
        for (Map<String, String> app : apps) {
            // The size that list answers report is the built file's length, so it agrees with the
            // HEAD length.
            app.put("size", String.valueOf(buildApk(app).length()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // Held answers are woken first so that their handler threads can finish their bodies.
        releaseDownloads();
        server.stop(0);
        for (File f : apkDir.listFiles()) {
            f.delete();
        }
        apkDir.delete();
    }

    /** The appList texts the run-record URL was sent, oldest first. */
    public List<String> getRecords() {
        return new ArrayList<String>(records);
    }

    /** The RANGE headers of the apk GETs, oldest first. */
    public List<String> getRanges() {
        return new ArrayList<String>(ranges);
    }

    /** Apk answers stop after this many bytes each until releaseDownloads. */
    public void holdDownloadsAfter(int bytes) {
        synchronized (holdLock) {
            holdAfter = bytes;
        }
    }

    public void releaseDownloads() {
        synchronized (holdLock) {
            holdAfter = -1;
            holdLock.notifyAll();
        }
    }

    /** GETs of this apk file send zeros in place of its bytes (null: none) */
    public void serveBroken(String apkFileName) {
        broken = apkFileName;
    }

    /** GETs answer the whole apk (200), ignoring RANGE, as some servers do. */
    public void ignoreRanges(boolean ignore) {
        wholeAnswers = ignore;
    }

    /** Apk answers still being sent. */
    public int getActiveDownloads() {
        synchronized (holdLock) {
            return activeDownloads;
        }
    }

    private void readCatalog(File tsv) throws IOException {
        String[] header = null;
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> app = new HashMap<String, String>();
            for (int i = 0; i < header.length; i++) {
                app.put(header[i], i < cells.length ? cells[i] : "");
            }
            apps.add(app);
        }
    }

    private static String apkName(Map<String, String> app) {
        return app.get("packName") + "_" + app.get("version") + ".apk";
    }

    private File buildApk(Map<String, String> app) throws IOException {
        File manifestDir = new File(apkDir, app.get("apkId"));
        manifestDir.mkdirs();
        File manifest = new File(manifestDir, "AndroidManifest.xml");
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    package=\"" + app.get("packName") + "\" android:versionCode=\"" + app.get("versionCode")
                + "\" android:versionName=\"" + app.get("version") + "\">\n"
                + "    <application android:label=\"" + app.get("apkName") + "\">\n"
                + "        <activity android:name=\".MainActivity\">\n"
                + "            <intent-filter>\n"
                + "                <action android:name=\"android.intent.action.MAIN\" />\n"
                + "                <category android:name=\"android.intent.category.LAUNCHER\" />\n"
                + "            </intent-filter>\n"
                + "        </activity>\n"
                + "    </application>\n"
                + "</manifest>\n";
        Files.write(manifest.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        File apk = new File(apkDir, apkName(app));
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F",
                apk.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("aapt failed for " + app.get("packName") + ": " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        manifest.delete();
        manifestDir.delete();
        return apk;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/list.aspx")) {
                handleList(ex, params(ex));
            } else if (path.endsWith("/runapprecord.ashx")) {
                handleRecords(ex, params(ex));
            } else if (path.startsWith("/icons/") || path.startsWith("/shots/")) {
                handleImage(ex, path);
            } else if (path.startsWith("/apk/")) {
                handleApk(ex, path.substring("/apk/".length()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<String, String>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static int intParam(Map<String, String> params, String key, int def) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    private void handleList(HttpExchange ex, Map<String, String> params) throws IOException {
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder json = new StringBuilder();
        if ("8".equals(params.get("m"))) {
            Map<String, String> app = null;
            for (Map<String, String> a : apps) {
                if (a.get("apkId").equals(params.get("apkid"))) {
                    app = a;
                }
            }
            if (app == null) {
                json.append("{\"status\":404,\"statusText\":\"no such app\"}");
            } else {
                json.append("{\"status\":200,\"statusText\":\"OK\",\"obj\":");
                appJson(json, app, host);
                json.append('}');
            }
        } else {
            String code = params.get("classCode");
            List<Map<String, String>> found = new ArrayList<Map<String, String>>();
            for (Map<String, String> a : apps) {
                for (String c : a.get("classCodes").split(",")) {
                    if ((CATEGORY_PREFIX + c).equals(code)) {
                        found.add(a);
                    }
                }
            }
            int page = Math.max(1, intParam(params, "currPage", 1));
            int size = Math.max(1, intParam(params, "pageSize", 10));
            // countPage rounds up: 23 matching apps at pageSize 10 give 3 pages, the last holding
            // 3; page 4 then answers an empty obj.
            int countPage = (found.size() + size - 1) / size;
            json.append("{\"status\":200,\"statusText\":\"OK\",\"currPage\":").append(page)
                    .append(",\"countPage\":").append(countPage).append(",\"recordCount\":").append(found.size())
                    .append(",\"obj\":[");
            for (int i = (page - 1) * size; i < Math.min(page * size, found.size()); i++) {
                if (i > (page - 1) * size) {
                    json.append(',');
                }
                appJson(json, found.get(i), host);
            }
            json.append("]}");
        }
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void appJson(StringBuilder json, Map<String, String> app, String host) {
        String id = app.get("apkId");
        Map<String, Object> obj = new LinkedHashMap<String, Object>();
        obj.put("apkId", Integer.valueOf(id));
        obj.put("apkName", app.get("apkName"));
        obj.put("packName", app.get("packName"));
        obj.put("iconDownloadPath", host + "/icons/" + id + ".png");
        obj.put("downloadPath", host + "/apk/" + apkName(app));
        obj.put("size", Long.valueOf(app.get("size")));
        obj.put("versionCode", app.get("versionCode"));
        obj.put("version", app.get("version"));
        obj.put("appHighlights", app.get("brief"));
        obj.put("downloadCount", Long.valueOf(app.get("downloadCount")));
        // Ratings, comment count, author and safety are the same for every app; only the catalog
        // columns differ between apps.
        obj.put("goodRates", 45);
        obj.put("badRates", 5);
        obj.put("commentCount", 50);
        obj.put("star", Integer.valueOf(app.get("star")));
        obj.put("isSuggest", 1);
        obj.put("apkType", 1);
        obj.put("classType", app.get("classCodes"));
        obj.put("brief", app.get("brief"));
        obj.put("description", app.get("description"));
        obj.put("urls", host + "/shots/" + id + "_1.png;" + host + "/shots/" + id + "_2.png");
        obj.put("releaseDate", 1400000000000L + Long.parseLong(id) * 86400000L);
        obj.put("updadeDes", "");
        obj.put("topPlayers", "");
        obj.put("topPlayersMtime", 0);
        obj.put("safety", "safe");
        obj.put("grade", app.get("grade"));
        obj.put("auid", 1);
        obj.put("authorName", "example");
        obj.put("authorPhone", "");
        json.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : obj.entrySet()) {
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append('"').append(e.getKey()).append("\":");
            if (e.getValue() instanceof String) {
                json.append('"').append(((String) e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else {
                json.append(e.getValue());
            }
        }
        json.append('}');
    }

    /**
     * Each record is an object of string fields; it is taken when its package is in the catalog.
     * Its id, as the app counts it, is PackageName&VersionCode.
     */
    private void handleRecords(HttpExchange ex, Map<String, String> params) throws IOException {
        String appList = params.get("appList");
        StringBuilder success = new StringBuilder();
        StringBuilder failure = new StringBuilder();
        if (appList != null) {
            records.add(appList);
            Matcher objects = Pattern.compile("\\{([^{}]*)\\}").matcher(appList);
            while (objects.find()) {
                Map<String, String> fields = new HashMap<String, String>();
                Matcher f = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(objects.group(1));
                while (f.find()) {
                    fields.put(f.group(1), f.group(2));
                }
                String recordId = fields.get("PackageName") + "&" + fields.get("VersionCode");
                boolean known = false;
                for (Map<String, String> a : apps) {
                    // Only the package is compared, so a record of a catalog package with any
                    // VersionCode goes to Success; a missing field shows as null in its id.
                    known |= a.get("packName").equals(fields.get("PackageName"));
                }
                StringBuilder to = known ? success : failure;
                to.append(to.length() > 0 ? "," : "").append(recordId);
            }
        }
        String json = "{\"Status\":200,\"IsSuccess\":" + (appList != null ? 1 : 0) + ",\"StatusText\":\"OK\",\"Obj\":"
                + "{\"Success\":\"" + success + "\",\"Failure\":\"" + failure + "\"}}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void handleImage(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
        String id = name.split("_")[0];
        String color = "9E9E9E";
        for (Map<String, String> a : apps) {
            if (a.get("apkId").equals(id)) {
                color = a.get("color");
            }
        }
        boolean shot = path.startsWith("/shots/");
        // Every image is one solid colour: icons 72 by 72, shots 120 by 200, in the app's catalog
        // colour or a fixed grey for an unknown id.
        send(ex, 200, "image/png", png(shot ? 120 : 72, shot ? 200 : 72, Integer.parseInt(color, 16)));
    }

    private void handleApk(HttpExchange ex, String name) throws IOException {
        File apk = new File(apkDir, name);
        if (name.contains("/") || !apk.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(apk.toPath());
        // The zeros keep the file's length, so HEAD and Content-Range still agree with the list
        // size, but the body is no longer an apk.
        if (name.equals(broken)) {
            data = new byte[data.length];
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        int begin = 0;
        int end = data.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        // With ignoreRanges on, or a Range not of the form bytes=N- or bytes=N-M, the header is
        // not added to ranges and the whole file goes out with 200.
        if (m != null && m.matches() && !wholeAnswers) {
            ranges.add(range);
            begin = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(m.group(2)));
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + begin + "-" + end + "/" + data.length);
            ex.sendResponseHeaders(206, end - begin + 1);
        } else {
            ex.sendResponseHeaders(200, data.length);
        }
        synchronized (holdLock) {
            activeDownloads++;
        }
        OutputStream out = ex.getResponseBody();
        try {
            int sent = 0;
            int length = end - begin + 1;
            while (sent < length) {
                int chunk = Math.min(1024, length - sent);
                synchronized (holdLock) {
                    if (holdAfter >= 0) {
                        // With holdAfter 3000 an answer sends 1024, 1024 and 952 bytes, then
                        // waits; holdDownloadsAfter does not notify, so only releaseDownloads
                        // wakes a waiting answer to send the rest.
                        chunk = Math.min(chunk, holdAfter - sent);
                    }
                }
                if (chunk > 0) {
                    out.write(data, begin + sent, chunk);
                    out.flush();
                    sent += chunk;
                    continue;
                }
                synchronized (holdLock) {
                    while (holdAfter >= 0 && holdAfter <= sent) {
                        holdLock.wait();
                    }
                }
            }
            out.close();
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            synchronized (holdLock) {
                activeDownloads--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A PNG of one solid colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            zipped.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = 8;
        ihdr[9] = 2;
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        png.write(len);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        png.write(c);
    }
}
