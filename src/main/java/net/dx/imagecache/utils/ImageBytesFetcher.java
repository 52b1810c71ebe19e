/*
 * Loads the raw bytes of an image from a web address, a file: URI or a plain path, for the image
 * cache to decode. fetch picks the route by the uri prefix: http sources go to downloadBytes, and
 * readable local files go to readFileBytes. readFileBytes classifies the file with
 * FileUtil.getFileType and returns different bytes for each type: an app package's icon, a PNG
 * thumbnail for music or video, or the file's own bytes for a photo. Both readers are
 * synchronized, so one instance serves one read at a time, and every failure ends as a null
 * result.
 */
package net.dx.imagecache.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import net.dx.frameworks.imagecache.ImageParams;

import net.dx.utils.LogUtil;
import net.dx.utils.FileUtil;
import net.dx.utils.StringUtil;
import net.dx.utils.lib.ZPackageHelper;
/**
 * 
 * 用于获取图片
 * 
 */
@SuppressLint("DefaultLocale")
public class ImageBytesFetcher implements ImageSource {
	private static final String TAG = ImageBytesFetcher.class.getSimpleName();

	/**
	 * 文件最大缓冲空间
	 */
	private static final int MAX_FILE_SIZE = 1024 * 1024 * 10;
	
	/**
	 * 读取缓冲区大小
	 */
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * 加载图片文件大小上限
	 */
	private static final int MAX_DOWNLOAD_SIZE = 1024 * 1024 * 10;

	private ActivityManager activityManager;

	private Context context;

	public ImageBytesFetcher(Context context) {
		super();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		this.context = context;
	}

	@Override
	public byte[] fetch(ImageParams params) throws URISyntaxException {
		byte[] result = null;
		try {
			final String source = params.uri;
			if (source != null) {
				if (source.trim().toLowerCase().startsWith("http")) {
					result = downloadBytes(source);
				} else if (source.trim().toLowerCase().startsWith("file:")) {
					// A malformed file: URI throws URISyntaxException out of fetch, as the method
					// declares; only OutOfMemoryError is swallowed here.
					File sourceFile = new File(new URI(source));
					if (sourceFile.exists() && sourceFile.canRead()) {
						result = readFileBytes(params, sourceFile);
					}
				} else {
					File sourceFile = new File(source);
					if (sourceFile.exists() && sourceFile.canRead()) {
						result = readFileBytes(params, sourceFile);
					}
				}
			}
		} catch (OutOfMemoryError error) {

		}
		return result;
	}

	private synchronized byte[] readFileBytes(ImageParams params, File file) {
		byte[] result = null;
		FileInputStream in = null;
		Bitmap bitmap = null;
		// Gives up when the system reports less than MAX_FILE_SIZE (10,485,760 bytes) of available
		// memory, before the file is even classified.
		if (file == null || getAvailableMemory() < MAX_FILE_SIZE)
			return result;
		FileUtil.FILE_TYPE type = FileUtil.getFileType(file, context.getApplicationContext());
		switch (type) {
		case APP:
			ZPackageHelper helper = ZPackageHelper.getInstance(context);
			ZPackageHelper.ArchiveInfo pkg = helper.loadArchiveInfo(file.getAbsolutePath(),1);
			Drawable appIcon = (pkg != null ? pkg.getIcon() : null);
			if (appIcon != null)
				result = BitmapCompare.drawableToBytes(appIcon);
			break;
		case MUSIC:
		case VIDEO:
			Bitmap mediaThumbnail = ThumbnailDecoder.getMediaThumbnail(file.getAbsolutePath());
			if (mediaThumbnail != null)
				result = BitmapCompare.bitmapToBytes(mediaThumbnail, Bitmap.CompressFormat.PNG, true);
			break;
		case PHOTO:
			try {
				// Photos over MAX_DOWNLOAD_SIZE (10,485,760 bytes) are refused before the file is
				// opened.
				if (file.length() > MAX_DOWNLOAD_SIZE) {
					LogUtil.error(TAG, "Error in downloadBitmap - " + file.getAbsolutePath() + " : 图片尺寸超过5MB,"
							+ StringUtil.formatBytes(file.length()));
					return null;
				}
				in = new FileInputStream(file);
				// Writes the EXIF rotation into params as a side effect, so the caller gets the
				// angle along with the bytes.
				params.rotation = getExifRotation(file.getAbsolutePath());

				ByteArrayOutputStream outstr = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					outstr.write(buffer, 0, len);
				}
				result = outstr.toByteArray();
			} catch (Exception e) {
				LogUtil.error(TAG, "Error in read from file - " + file + " : " + e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			break;
		default:
			result = null;
			break;
		}
		return result;
	}

	
	private synchronized byte[] downloadBytes(String uri) {
		BufferedOutputStream out = null;
		HttpURLConnection urlConnection = null;
		ReliableSkipStream in = null;
		ByteArrayOutputStream outputStream = null;
		try {
			final URL url = new URL(uri);
			urlConnection = (HttpURLConnection) url.openConnection();
			byte[] buffer = new byte[1024];
			int len;
			LogUtil.debug(TAG, uri + ",=下载文件大小=" + StringUtil.formatBytes(urlConnection.getContentLength()));
			// getContentLength returns -1 when the server sends no length, so this check passes
			// and the running total below is what enforces the cap.
			if (urlConnection.getContentLength() > MAX_DOWNLOAD_SIZE) {
				LogUtil.error(TAG, "Error in downloadBitmap - " + uri + " : 图片尺寸超过5MB");
				return null;
			}
			in = new ReliableSkipStream(new BufferedInputStream(urlConnection.getInputStream(), BUFFER_SIZE));
			outputStream = new ByteArrayOutputStream();
			long total = 0;
			while ((len = in.read(buffer)) != -1) {
				total += len;
				// The cap is checked before each chunk is kept: once 10,485,761 bytes have
				// arrived, null is returned and the partial data is dropped.
				if (total > MAX_DOWNLOAD_SIZE) {
					LogUtil.error(TAG, "Error in downloadBitmap - " + uri + " : 图片尺寸超过5MB");
					return null;
				}
				outputStream.write(buffer, 0, len);
			}
			return outputStream.toByteArray();
		} catch (final Exception e) {
			LogUtil.error(TAG, "Error in downloadBitmap - " + uri + " : " + e);
		} finally {
			// The finally block runs on the early returns as well, so the connection is
			// disconnected and the streams closed on every path.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (final IOException e) {
			}
		}
		return null;
	}

	/**
	 * Makes skip keep going until n bytes are skipped or the stream ends, and return how many were
	 * actually skipped.
	 */
	public class ReliableSkipStream extends FilterInputStream {

		public ReliableSkipStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long position = 0;
			while (position < n) {
				long r = this.in.skip(n - position);
				// A zero from the wrapped skip does not by itself mean the end, so one byte is
				// read instead: -1 stops the loop, anything else counts as one skipped byte.
				if (r == 0) {
					if (read() < 0)
						break;
					r = 1;
				}
				position += r;
			}
			return position;
		}
	}

	/**
	 * Turns the EXIF orientation tag into 90, 180 or 270 degrees. Normal, mirrored and transposed
	 * orientations, a missing tag and an unreadable file all give 0.
	 */
	public int getExifRotation(String imgPath) {
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			int rotate = 0;
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
			return rotate;
		} catch (IOException e) {
			LogUtil.logException(e);
		}
		return 0;

	}

	/**
	 * 获取可用内存
	 */
	private long getAvailableMemory() {
		// availMem is the memory the whole device reports as available, not the heap left to this
		// app.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		long result = mi.availMem;
		LogUtil.debug(TAG, "剩余运行内存" + StringUtil.formatBytes(result));
		return result;
	}

}
