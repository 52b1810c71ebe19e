/*
 * Static helpers that build Bitmaps from local files and report every failure, OutOfMemoryError
 * included, as null. decodeSampledBitmap downsamples by a factor taken from the file's size.
 * getMediaThumbnail prefers a media file's embedded picture and falls back to a video frame.
 */
package net.dx.imagecache.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;

import net.dx.utils.StringUtil;
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
@SuppressLint("NewApi")
public class ThumbnailDecoder {
	static final String TAG = ThumbnailDecoder.class.getSimpleName();

	/**
	 * 根据文件大小来压缩
	 * 
	 * @param pathName
	 *            需要解码的文件路径
	 */
	public static Bitmap decodeSampledBitmap(String pathName) {
		Bitmap bitmap = null;
		File f = new File(pathName);
		if (!StringUtil.isBlank(pathName) && f.exists())
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The bounds-only pass returns no pixels, and its dimensions are never read,
				// because the factor comes from the file length.
				bitmap = BitmapFactory.decodeFile(pathName, options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = getSampleSize(f);
				bitmap = BitmapFactory.decodeFile(pathName, options);
			} catch (OutOfMemoryError e) {
			}

		return bitmap;
	}

	/**
	 * 根据文件大小来计算压缩比例
	 * 
	 * @param f
	 *            图片文件
	 */
	public static int getSampleSize(File f) {
		int sampleSize = 0;
		int kb = 500;
		// 每500KB增加1
		sampleSize = (int) (f.length() / kb / 1024);
		// 最小为1
		if (sampleSize == 0) {
			sampleSize = 1;
		}
		return sampleSize;
	}

	@SuppressLint("NewApi")
	public static Bitmap getMediaThumbnail(String uri) {
		MediaMetadataRetriever retriever = null;
		Bitmap b = null;
		if (StringUtil.isBlank(uri) || !new File(uri).exists())
			return b;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(uri);
			byte[] artwork = retriever.getEmbeddedPicture();
			if (artwork != null)
				try {
					b = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
				} catch (OutOfMemoryError e) {
				}
			if (b == null) {
				// The argument is in microseconds, so this takes a frame near the five-second
				// mark.
				b = retriever.getFrameAtTime(5000000);
			}
		} catch (IllegalArgumentException e) {
		} catch (RuntimeException e) {
		} catch (Throwable e) {
		}
		// The retriever is always created by this point, because blank or missing paths return
		// earlier, so it is released after success and after any caught failure alike.
		try {
			retriever.release();
		} catch (Exception e) {
		}

		return b;
	}

}
