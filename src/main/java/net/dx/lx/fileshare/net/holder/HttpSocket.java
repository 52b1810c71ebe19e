/*
 * Runs one thread per accepted connection, which reads the request line and headers, picks a
 * responder by the decoded path, writes one response and then always closes the socket. Thumbnail
 * and APK requests use no header but Range, while a share request builds a ShareData from its
 * headers and is served only if it matches an entry that UploadManager already holds. For a share,
 * serveFile keeps the entry's length, progress, speed and status current through UploadManager as
 * bytes go out, and reads isStopUpload between chunks. Every response says Connection: close, so
 * each request costs one connection.
 */
package net.dx.lx.fileshare.net.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.dx.lx.bean.ShareData;
import net.dx.lx.core.UrlHelper;
import net.dx.lx.fileshare.manager.UploadManager;
import net.dx.utils.LogUtil;

/**
 * Answers one HTTP connection: HEAD gives a file's length, GET sends the file, or the bytes that a
 * "RANGE: bytes=a-b" header asks for. A file is served only for an upload entry of the
 * UploadManager: the request's Obj_Id header is the entry's id and the URL's path (URL-decoded) its
 * file path. The entry's progress and status follow what is sent, and an entry marked stopped is
 * not served. The thumbnail URL of UrlHelper and, on the web port, the app's APK are served too.
 */
public class HttpSocket extends Thread {
	private static final String TAG = "HttpSocket";

	/** Stored in ShareData's tmp status by ordinal, so the order must stay. */
	public enum EUploadStatus {
		STAT_PENDING,
		STAT_UPLOADING,
		STAT_CANCELED,
		STAT_FAILED,
		STAT_FINISHED,
		STAT_PASSIVE_CANCEL
	}

	/**
	 * What the server reports to (UploadManager implements it).
	 */
	public interface UploadCallback {
		void notifyProgressBytes(ShareData share, long bytesDone, long bytesTotal);

		void notifyProgressPercent(ShareData share, float percent);

		void handleStatusChanged(ShareData share, EUploadStatus status);

		void queueShare(ShareData share);

		void cancelShare(ShareData share);

		ShareData resolveShare(ShareData share, String... argv);
	}

	/** Request headers (sent by ZDMTask), looked up in lower case. */
	private static final String CLIENT_ID_KEY = "client_id";
	private static final String TASK_NAME_KEY = "task_name";
	private static final String OBJ_ID_KEY = "obj_id";
	private static final String SERVER_TAG_KEY = "server_tag";
	private static final String FILE_MD5_KEY = "file_md5";
	private static final String RANGE_KEY = "range";

	/**
	 * Longest side of a thumbnail in pixels, and also the divisor that picks the decode sample
	 * size.
	 */
	private static final int THUMBNAIL_SIZE = 160;
	/**
	 * Characters kept per request-head line; longer lines are still read to their end but cut to
	 * this length.
	 */
	private static final int MAX_LINE = 8192;
	/**
	 * Least time in milliseconds between two progress reports for a share; the chunk that
	 * completes the range is reported regardless.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	private final Socket socket;
	private final ServerConfig config;
	private final String version;
	private final UploadManager uploadManager;

	/**
	 * The context is not needed to answer a request; it is taken for the callers' sake.
	 */
	public HttpSocket(Socket socket, ServerConfig config, String version, UploadManager uploadManager, Context context) {
		this.socket = socket;
		this.config = config;
		this.version = version;
		this.uploadManager = uploadManager;
	}

	@Override
	public void run() {
		try {
			// getTimeout is taken as seconds; a read that waits longer throws, lands in the
			// IOException handler and the socket is closed.
			socket.setSoTimeout(config.getTimeout() * 1000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String requestLine = readLine(in);
			if (requestLine == null) {
				return;
			}
			String[] parts = requestLine.split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			// The whole head is read, up to the blank line or the stream's end, before the method
			// is checked. Names are lower-cased so the *_KEY lookups ignore the client's case; a
			// repeated header keeps its last value, and a line without a colon, or starting with
			// one, is dropped.
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
			}
			// A request line with only a method has no target; by this point the head has already
			// been consumed.
			if (parts.length < 2) {
				respondStatus(out, 400, "Bad Request");
				return;
			}
			boolean head = "HEAD".equals(parts[0]);
			if (!head && !"GET".equals(parts[0])) {
				respondStatus(out, 405, "Method Not Allowed");
				return;
			}
			String target = parts[1];
			int query = target.indexOf('?');
			// Only the part before '?' is the path, and it is URL-decoded, so "%2Fsdcard%2Fa.txt"
			// and "/sdcard/a.txt" name the same file.
			String path = decode(query < 0 ? target : target.substring(0, query));
			LogUtil.debug(TAG, parts[0] + " " + path + " on port " + config.getPort());

			// Dispatch order: the thumbnail path, then the APK's name, and anything else is taken
			// as a share's file path.
			if (UrlHelper.THUMBNAIL_PATH.equals(path)) {
				serveThumbnail(out, head, query < 0 ? null : queryParam(target.substring(query + 1), UrlHelper.THUMBNAIL_PARAM));
			} else if (ServerConfig.getApkFileName().equals(path)) {
				// No share is passed, so serving the APK touches no upload entry's progress or
				// status.
				serveFile(out, head, new File(config.getAppApkPath()), headers.get(RANGE_KEY), null);
			} else {
				serveShare(out, head, path, headers);
			}
		} catch (IOException e) {
			// Read timeouts and write failures end here; serveFile has already recorded a share's
			// status before rethrowing.
			LogUtil.error(TAG, "connection: " + e.toString());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				LogUtil.logException(e);
			}
		}
	}

	/**
	 * The headers make a share that UploadManager resolves to its entry of the same id.
	 */
	private void serveShare(OutputStream out, boolean head, String path, Map<String, String> headers) throws IOException {
		ShareData share = new ShareData(null);
		// A missing header becomes an empty string, so none of these fields is null.
		share.id = valueOf(headers.get(OBJ_ID_KEY));
		share.remoteId = valueOf(headers.get(CLIENT_ID_KEY));
		share.name = decode(valueOf(headers.get(TASK_NAME_KEY)));
		share.md5 = valueOf(headers.get(FILE_MD5_KEY));
		// parseBoolean gives false for a missing header or any text other than "true" in any case.
		share.isAddedUploadList = Boolean.parseBoolean(headers.get(SERVER_TAG_KEY));
		share.filePath = path;
		share.curStatus = ShareData.EStatusSd.UPLOAD;
		// The match is by reference: the object resolveShare returns must be the very instance
		// findShare gives for its id, and its filePath must equal the requested path, or the reply
		// is 404.
		share = uploadManager.resolveShare(share);

		if (uploadManager.findShare(share.id) != share || !path.equals(share.filePath)) {
			respondStatus(out, 404, "Not Found");
		} else if (share.isStopUpload) {
			// 410 tells the receiver that the entry was stopped, before any byte of the file is
			// sent.
			respondStatus(out, 410, "Gone");
		} else {
			serveFile(out, head, new File(path), headers.get(RANGE_KEY), share);
		}
	}

	private void serveFile(OutputStream out, boolean head, File file, String rangeHeader, ShareData share) throws IOException {
		// Directories and unreadable paths get the same 404 as missing ones.
		if (!file.isFile() || !file.canRead()) {
			respondStatus(out, 404, "Not Found");
			return;
		}
		long length = file.length();
		long[] range = parseRange(rangeHeader, length);
		if (range != null && range[0] > range[1]) {
			writeHead(out, 416, "Range Not Satisfiable", "text/plain", 0, "bytes */" + length);
			out.flush();
			return;
		}
		long start = range == null ? 0 : range[0];
		long end = range == null ? length - 1 : range[1];
		// Both ends are inclusive, so "bytes=100-199" sends 100 bytes; with no range an empty file
		// gives count 0 and only the headers go out.
		long count = end - start + 1;
		if (range == null) {
			writeHead(out, 200, "OK", "application/octet-stream", count, null);
		} else {
			writeHead(out, 206, "Partial Content", "application/octet-stream", count, "bytes " + start + "-" + end + "/" + length);
		}
		// HEAD returns after the headers, before the share's progress or status is changed.
		if (head) {
			out.flush();
			return;
		}
		if (share != null) {
			share.length = length;
			// Progress starts at the range's first byte, so reports during a resumed range include
			// the bytes the receiver already had.
			share.progress = start;
			// The status is set only when it differs, so a running upload's later range requests
			// do not signal UPLOADING again.
			if (currentStatus(share) != EUploadStatus.STAT_UPLOADING) {
				uploadManager.setUploadStatus(share, EUploadStatus.STAT_UPLOADING);
			}
		}

		long sent = 0;
		boolean stopped = false;
		RandomAccessFile input = new RandomAccessFile(file, "r");
		try {
			input.seek(start);
			byte[] buffer = new byte[16384];
			long begin = System.currentTimeMillis();
			long lastReport = begin;
			// The stop flag is checked before each chunk, so a stop takes effect within one 16 KB
			// write.
			while (sent < count) {
				if (share != null && share.isStopUpload) {
					stopped = true;
					break;
				}
				// Reads at most a buffer or what is left of the range; a short read just loops,
				// and end of file before count ends the loop with sent below count.
				int n = input.read(buffer, 0, (int) Math.min(buffer.length, count - sent));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				sent += n;
				long now = System.currentTimeMillis();
				// At most one report per PROGRESS_INTERVAL, plus one when the range completes, so
				// a finished full range ends at 100 percent.
				if (share != null && (now - lastReport >= PROGRESS_INTERVAL || sent == count)) {
					lastReport = now;
					// done is the absolute offset start + sent, while the speed counts only this
					// request's bytes over its elapsed time.
					reportProgress(share, start + sent, length, sent, now - begin);
				}
			}
			out.flush();
		} catch (IOException e) {
			// The receiver went away (or paused) in the middle of the range.
			if (share != null) {
				// A cancel already recorded is kept; otherwise a stop requested during the write
				// counts as canceled and any other I/O failure as failed. The exception is
				// rethrown so run logs it and closes the socket.
				EUploadStatus status = currentStatus(share);
				if (status != EUploadStatus.STAT_PASSIVE_CANCEL && status != EUploadStatus.STAT_CANCELED) {
					uploadManager.setUploadStatus(share, share.isStopUpload ? EUploadStatus.STAT_CANCELED : EUploadStatus.STAT_FAILED);
				}
			}
			throw e;
		} finally {
			// The file is closed on every path, the rethrow included.
			input.close();
		}
		if (share == null) {
			return;
		}
		// A stop becomes CANCELED unless PASSIVE_CANCEL is already recorded. FINISHED needs the
		// file's last byte sent; a range ending short of it, or a read that met end of file early,
		// leaves the status UPLOADING.
		if (stopped) {
			if (currentStatus(share) != EUploadStatus.STAT_PASSIVE_CANCEL) {
				uploadManager.setUploadStatus(share, EUploadStatus.STAT_CANCELED);
			}
		} else if (sent == count && end == length - 1) {
			// The file's last byte went out, so the receiver has it all.
			uploadManager.setUploadStatus(share, EUploadStatus.STAT_FINISHED);
		}
	}

	/**
	 * Bps is bytes per second: 32768 bytes sent in 500 ms gives 65536. A total of 0 is reported as
	 * 100 percent rather than divided by.
	 */
	private void reportProgress(ShareData share, long done, long total, long sent, long millis) {
		share.progress = done;
		// When no millisecond has passed yet, the previous speed is kept.
		if (millis > 0) {
			share.Bps = sent * 1000f / millis;
		}
		uploadManager.notifyProgressBytes(share, done, total);
		uploadManager.notifyProgressPercent(share, total == 0 ? 100f : done * 100f / total);
	}

	/**
	 * A JPEG of at most THUMBNAIL_SIZE pixels a side, for an image that is an upload entry's file.
	 */
	private void serveThumbnail(OutputStream out, boolean head, String filePath) throws IOException {
		Bitmap bitmap = null;
		// A missing parameter, a path that no upload entry has, or a file that is not an image all
		// end in 404.
		if (filePath != null && findShareByPath(filePath) != null) {
			bitmap = decodeThumbnail(filePath);
		}
		if (bitmap == null) {
			respondStatus(out, 404, "Not Found");
			return;
		}
		// The JPEG, quality 85, is built in memory first so that Content-Length is known before
		// the headers; HEAD gets the same headers without the body.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
		writeHead(out, 200, "OK", "image/jpeg", bytes.size(), null);
		if (!head) {
			bytes.writeTo(out);
		}
		out.flush();
	}

	/**
	 * Decodes the image sampled down near the size, then scales it to fit; null when the file is
	 * not an image. A 640x480 picture gives 160x120.
	 */
	private static Bitmap decodeThumbnail(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size; the out dimensions stay non-positive when the file
		// is not an image.
		options.inJustDecodeBounds = true;
		decode(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		// Integer division picks the sample: a 4000x3000 photo gives 25, which BitmapFactory
		// rounds down to 16, decoding 250x187; the scale of 0.64 below then makes it 160x120.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
		Bitmap bitmap = decode(path, options);
		if (bitmap == null) {
			return null;
		}
		float scale = (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
		// An image already within THUMBNAIL_SIZE is returned as decoded, never enlarged.
		if (scale >= 1f) {
			return bitmap;
		}
		// Each side is rounded and kept at least one pixel, so a very thin image still gives a
		// valid bitmap.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/**
	 * Opens the file on each call, since each decode pass needs a fresh stream; the stream is
	 * closed even when decoding throws.
	 */
	private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	private ShareData findShareByPath(String filePath) {
		// Iterates under the list's own monitor; the first entry whose filePath is equal wins.
		synchronized (uploadManager.getShares()) {
			for (ShareData share : uploadManager.getShares()) {
				if (filePath.equals(share.filePath)) {
					return share;
				}
			}
		}
		return null;
	}

	private EUploadStatus currentStatus(ShareData share) {
		// The tmp status holds an EUploadStatus ordinal; a negative value means none is recorded
		// and gives null, which differs from every status, so the callers then set one.
		int status = share.getTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal());
		return status < 0 ? null : EUploadStatus.values()[status];
	}

	/**
	 * The first range of a "bytes=" header, as {first, last} inclusive and clipped to the file:
	 * "bytes=0-99" is {0, 99}, "bytes=100-" runs to the end and "bytes=-100" is the last 100 bytes.
	 * A range that starts past the end comes back with first > last (not satisfiable). Null when
	 * there is no header or it cannot be read, or asks for several ranges: then the whole file goes
	 * out.
	 */
	public static long[] parseRange(String header, long length) {
		if (header == null) {
			return null;
		}
		String spec = header.trim();
		// The prefix is matched ignoring case; a comma means several ranges, and those get the
		// whole file instead.
		if (!spec.regionMatches(true, 0, "bytes=", 0, 6) || spec.indexOf(',') >= 0) {
			return null;
		}
		spec = spec.substring(6);
		int dash = spec.indexOf('-');
		if (dash < 0) {
			return null;
		}
		String first = spec.substring(0, dash).trim();
		String last = spec.substring(dash + 1).trim();
		try {
			if (first.length() == 0) {
				if (last.length() == 0) {
					return null;
				}
				long suffix = Long.parseLong(last);
				// Suffix form: "bytes=-100" on 1000 bytes gives {900, 999}, and a suffix longer
				// than the file starts at 0.
				return new long[] { Math.max(0, length - suffix), length - 1 };
			}
			long start = Long.parseLong(first);
			long end = length - 1;
			if (last.length() > 0) {
				long asked = Long.parseLong(last);
				// A last before first, as in "bytes=500-100", is treated as unreadable: the whole
				// file goes out, not 416.
				if (asked < start) {
					return null;
				}
				end = Math.min(asked, length - 1);
			}
			// A start at or past the length yields {start, start - 1}; "bytes=1000-" on 1000 bytes
			// gives {1000, 999}, which serveFile answers with 416.
			return new long[] { start, start > end ? start - 1 : end };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Writes the status line and headers as ISO-8859-1 bytes with version as the Server value;
	 * Content-Range is added only when given, which serveFile does for 206 and 416.
	 */
	private void writeHead(OutputStream out, int code, String reason, String type, long length, String contentRange) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
		sb.append("Server: ").append(version).append("\r\n");
		sb.append("Content-Type: ").append(type).append("\r\n");
		sb.append("Content-Length: ").append(length).append("\r\n");
		sb.append("Accept-Ranges: bytes\r\n");
		if (contentRange != null) {
			sb.append("Content-Range: ").append(contentRange).append("\r\n");
		}
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
	}

	private void respondStatus(OutputStream out, int code, String reason) throws IOException {
		writeHead(out, code, reason, "text/plain", 0, null);
		out.flush();
	}

	/** A line of the request head without its CR LF; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Reads byte by byte up to LF; CR is dropped wherever it appears, and characters past
		// MAX_LINE are skipped while the rest of the line is still consumed.
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r' && sb.length() < MAX_LINE) {
				sb.append((char) c);
			}
		}
		// A last line without LF is still returned; null comes only when the stream ended before
		// any character was kept.
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	private static String queryParam(String query, String name) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// Names are compared undecoded and exactly; the first matching pair wins and only its
			// value is URL-decoded.
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return decode(pair.substring(eq + 1));
			}
		}
		return null;
	}

	private static String decode(String s) {
		try {
			// Every Java platform supports UTF-8, so the unsupported-encoding branch is not
			// expected to run.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String valueOf(String header) {
		return header == null ? "" : header;
	}
}
