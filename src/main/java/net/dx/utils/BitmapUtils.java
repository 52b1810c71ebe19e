/*
 * Shrinks image files into Bitmaps and pulls cover art or a still frame out of media files. Image
 * decoding uses two BitmapFactory passes: the first reads only the bounds, and the second decodes
 * with an inSampleSize worked out from those bounds. The result is then often passed through
 * ThumbnailUtils.extractThumbnail, which recycles the intermediate bitmap. Every method is static
 * and no state is shared, so callers can use them in any order. Several of them return null rather
 * than throwing when the path is blank or missing.
 */
package net.dx.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;

import java.io.File;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
/**
 * 图片压缩工具类
 */
public class BitmapUtils {

	final static String TAG = BitmapUtils.class.getSimpleName();

	/**
	 * 按比例缩放图片
	 * @param path 图片路径
	 * @param height 输出目标高度
	 * @param width 输出目标宽度 0表示按源图尺寸输出
	 * @return bitmap Bitmap
	 */
	public static Bitmap decodeScaledBitmap(String path, int height, int width) {
		Bitmap bitmap = null;
		if (StringUtil.isBlank(path) || !new File(path).exists()) {
			return bitmap;
		}
		// 位图处理选项
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 只计算图片的尺寸，而不是解压图片
		options.inJustDecodeBounds = true;
		// 只解码尺寸，返回的位图为空
		BitmapFactory.decodeFile(path, options);
		// 位图处理选项解码模式(图片解码开始)
		options.inJustDecodeBounds = false;
		//源图实际高度
		int actualSourceHeight = options.outHeight;
		//源图实际宽度
		int actualSourceWidth = options.outWidth;
		// 值是3意味着图片长度和宽度按1/3显示
		// 取高宽缩放比中较小者作为采样率
		int currentSampleSize = height > 0 ? actualSourceHeight/height : 0;
		// Integer division, and a ratio is 0 when its target is not positive. For a 4000-wide,
		// 3000-high source with height 300 and width 1000, the ratios are 10 and 4, and the
		// smaller one, 4, is kept.
		int widthSampleSize = width > 0 ? actualSourceWidth/width : 0;
		if (widthSampleSize < currentSampleSize) {
			currentSampleSize = widthSampleSize;
		}
		// A result of 0 becomes 1, which means full resolution. This happens when either target is
		// 0, because that ratio is then the smaller one, and also when a target is larger than the
		// source.
		options.inSampleSize = currentSampleSize > 0 ? currentSampleSize : 1;
		bitmap = BitmapFactory.decodeFile(path, options);
		// When width is 0, the thumbnail takes the source's own size, and any height passed in is
		// ignored.
		if (width == 0) {
			width = actualSourceWidth;
			height = actualSourceHeight;
		}
		// 生成缩略图并回收输入位图
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * 按1/5采样率解码图片
	 * @param path 图片路径
	 * @return bitmap Bitmap
	 */
	public static Bitmap decodeSmallBitmap(String path) {
		Bitmap bitmap = null;
		try {
			if (StringUtil.isBlank(path) || !new File(path).exists()) {
				return bitmap;
			}
			// 位图处理选项
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 只计算图片的尺寸，而不是解压图片
			options.inJustDecodeBounds = true;
			//实际高度
			int actualSourceHeight = 0;
			//实际宽度
			int actualSourceWidth = 0;
			// 只解码尺寸，返回的位图为空
			bitmap = BitmapFactory.decodeFile(path, options);
			// 位图处理选项解码模式(图片解码开始)
			options.inJustDecodeBounds = false;
			// These values are the full source size, so after the fifth-size decode below,
			// extractThumbnail scales the bitmap back up to the original dimensions.
			actualSourceHeight = options.outHeight;
			actualSourceWidth = options.outWidth;
			//inSampleSize 采样率
			options.inSampleSize = 5;
			bitmap = BitmapFactory.decodeFile(path, options);
			// 生成缩略图并回收输入位图
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, actualSourceWidth, actualSourceHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		} catch (OutOfMemoryError e) {
			// 内存不足时忽略
		}
		return bitmap;
	}

	/**
	 * 缩放图片
	 * @param path 图片路径
	 * @param height 输出目标高度
	 * @param width 输出目标宽度
	 * @return bitmap Bitmap
	 */
	public static Bitmap decodeSampledBitmap(String path, int height, int width) {
		Bitmap bitmap = null;
		// A zero height or width makes the division throw ArithmeticException. Only
		// OutOfMemoryError is caught, so that exception reaches the caller.
		try {
			// 位图处理选项
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 只计算图片的尺寸，而不是解压图片
			options.inJustDecodeBounds = true;
			// 只解码尺寸，返回的位图为空
			bitmap = BitmapFactory.decodeFile(path, options);
			// 位图处理选项解码模式(图片解码开始)
			options.inJustDecodeBounds = false;
			//图片高度
			int imageHeight = options.outHeight;
			//图片宽度
			int imageWidth = options.outWidth;
			// 采样率取高宽缩放比的平均值
			int inSampleSize = (imageHeight/height+imageWidth/width)/2;
			// This averages two integer ratios. A 3000-high, 4000-wide image with height 300 and
			// width 500 gives (10 + 8) / 2 = 9.
			options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
			// The bounds-only pass returned no pixels, so this second decode is the only bitmap
			// that is returned.
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			// 内存不足时忽略
		}
		return bitmap;
	}

	/**
	 * 始终返回null
	 * @param path 图片路径
	 * @param width 输出目标宽度
	 * @param height 输出目标高度
	 * @return null
	 */
	public static Bitmap placeholderBitmap(String path, int width, int height) {
		return null;
	}

	/**
	 * 视频生成缩略图
	 * @param videoPath 视频路径
	 * @param height 输出目标高度(未使用)
	 * @param width 输出目标宽度(未使用)
	 * @param kind 缩略图类型
	 * @return bitmap Bitmap
	 */
	public static Bitmap createVideoThumbnail(String videoPath, int height, int width, int kind) {
		// Height and width are not passed on, so the output size depends only on kind.
		return ThumbnailUtils.createVideoThumbnail(videoPath, kind);
	}

	// 对空位图提取缩略图，结果为null
	public static Bitmap createBlankThumbnail(String path, int height, int width, int kind) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * As with createBlankThumbnail, the source bitmap is null, so the result is null.
	 */
	public static Bitmap createPlaceholderThumbnail(String path, int height, int width, int kind) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * As with createBlankThumbnail, the source bitmap is null, so the result is null.
	 */
	public static Bitmap createEmptyThumbnail(String path, int height, int width, int kind) {
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * 获取媒体文件附带的封面图片，没有则取第5秒的帧图片
	 * @param mediaPath MP3等音频或视频路径
	 * @return bitmap Bitmap
	 */
	@SuppressLint("NewApi")
	public static Bitmap getEmbeddedCover(String mediaPath) {
		Bitmap bmp = null;
		if (StringUtil.isBlank(mediaPath) || !new File(mediaPath).exists()) {
			return bmp;
		}
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		// The embedded picture is tried first. A frame at 5,000,000 microseconds (5 s) is fetched
		// only when no cover was decoded. Any failure leaves bmp at whatever was set before it,
		// possibly null.
		try {
			mmr.setDataSource(mediaPath);  
			byte[] data = mmr.getEmbeddedPicture();   
			//将字节数组转换为Bitmap对象  
			if (data != null) {  
				try {
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (OutOfMemoryError e) {
					// 内存不足时忽略
				}
			}
			//没有封面时获取帧图片 从第5秒开始
			if (bmp == null) {
				//getFrameAtTime()参数：帧位置（微秒） 
				bmp = mmr.getFrameAtTime(5*1000*1000);
			}
		} catch(IllegalArgumentException e) {
			// 数据源无效时忽略
		} catch(RuntimeException e) {
			// 读取失败时忽略
		} catch (Throwable t) {
			// 其它错误忽略
		} finally {
			try {
				// This runs on every path, including failures, so the retriever's resources are
				// always released. A failing release is swallowed.
				mmr.release();
			} catch (Exception e) {
				// 释放失败时忽略
			}
		}
		return bmp;
	}
	
}
