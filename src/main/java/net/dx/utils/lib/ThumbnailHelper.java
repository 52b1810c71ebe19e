package net.dx.utils.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;

import java.io.File;

/**
 * Bitmap helpers that return null when no bitmap can be produced.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ThumbnailHelper {
	static final String TAG = ThumbnailHelper.class.getSimpleName();

	/**
	 * 利用sdk提供的方法获取视频缩略图
	 * 
	 * @param videoPath
	 *            视频路径
	 * @param width
	 *            未使用
	 * @param height
	 *            未使用
	 * @param kind
	 *            参照MediaStore.Images.Thumbnails类中的常量MINI_KIND和MICRO_KIND。 其中，MINI_KIND:
	 *            512 x 384，MICRO_KIND:
	 *            96 x 96
	 */
	public static Bitmap getVideoThumbnail(String videoPath, int width,
			int height, int kind) {
		Bitmap bitmap = null;
		// width and height are ignored. Only kind selects the size, and the result may be null.
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);

		return bitmap;
	}

	/**
	 * 音频缩略图，源图为空
	 * 
	 * @param audioPath
	 *            未使用
	 * @param height
	 *            指定输出缩略图的高度
	 * @param width
	 *            指定输出缩略图的宽度
	 * @param kind
	 *            未使用
	 */
	public static Bitmap getAudioThumbnail(String audioPath, int height,
			int width, int kind) {
		Bitmap bitmap = null;
		// The source bitmap is always null here, so path and kind have no effect.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * apk缩略图，源图为空
	 * 
	 * @param apkPath
	 *            未使用
	 * @param height
	 *            指定输出缩略图的高度
	 * @param width
	 *            指定输出缩略图的宽度
	 * @param kind
	 *            未使用
	 */
	public static Bitmap getAppThumbnail(String apkPath, int height, int width,
			int kind) {
		Bitmap bitmap = null;
		// As in getAudioThumbnail, the source bitmap is always null.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * 其它文档缩略图，源图为空
	 * 
	 * @param filePath
	 *            未使用
	 * @param height
	 *            指定输出缩略图的高度
	 * @param width
	 *            指定输出缩略图的宽度
	 * @param kind
	 *            未使用
	 */
	public static Bitmap getDocumentThumbnail(String filePath, int height,
			int width, int kind) {
		Bitmap bitmap = null;
		// As in getAudioThumbnail, the source bitmap is always null.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * 空白缩略图，始终返回null
	 */
	public static Bitmap createEmptyThumbnail(String imagePath, int width,
			int height) {
		return null;
	}

	/**
	 * 对图片进行缩放
	 * 
	 * @param filePath
	 *            图片路径
	 * @param height
	 *            指定输出图片的高度
	 * @param width
	 *            指定输出图片的宽度
	 * @return 生成后的Bitmap
	 */
	public static Bitmap decodeSampledBitmap(String filePath, int height,
			int width) {

		// Calculate inSampleSize
		BitmapFactory.Options bitmapFactoryOpt = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixel memory is allocated.
		bitmapFactoryOpt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bitmapFactoryOpt);
		bitmapFactoryOpt.inJustDecodeBounds = false;
		// height and width must be non-zero, or this divides by zero. Averaging the two ratios
		// means 4000x3000 scaled to 400x300 gives 10. The decoder rounds this down to a power of
		// two (8).
		int height_ratio = bitmapFactoryOpt.outHeight / height;
		int width_ratio = bitmapFactoryOpt.outWidth / width;

		int inSampleSize = ((height_ratio + width_ratio) / 2);
		// An image smaller than the target, or an unreadable file, gives a ratio of 0. Clamping to
		// 1 decodes at full size.
		bitmapFactoryOpt.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;// 不能小于1


		return BitmapFactory.decodeFile(filePath, bitmapFactoryOpt);
	}

	/**
	 * 获取图片缩略图
	 * 
	 * @param imagePath
	 *            图片路径
	 * @param height
	 *            指定输出图片的高度
	 * @param width
	 *            指定输出图片的宽度
	 */
	public static Bitmap getImageThumbnail(String imagePath, int height,
			int width) {
		Bitmap bitmap = null;

		if (!StringUtils.isBlank(imagePath) && new File(imagePath).exists()) {
			// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			// 第二次解析将inJustDecodeBounds设置为false，开始做真正的解析
			options.inJustDecodeBounds = false;
			int h = options.outHeight;
			int w = options.outWidth;
			int beHeight = h / height;
			int beWidth = w / width;
			int be = 1;
			// The smaller ratio keeps the decoded image at least as large as the target in both
			// directions, so the crop below does not upscale. For example, 4000x3000 into 200x200
			// gives 15.
			if (beWidth < beHeight) {
				be = beWidth;
			} else {
				be = beHeight;
			}
			if (be <= 0) {
				be = 1;
			}
			options.inSampleSize = be;
			bitmap = BitmapFactory.decodeFile(imagePath, options);
			// Center-crops to exactly width x height. The intermediate bitmap is recycled.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}

		return bitmap;
	}

	/**
	 * 获取媒体文件的内嵌图片，若没有则取第5秒的画面
	 * 
	 * @param path
	 *            文件路径
	 */
	@SuppressLint("NewApi")
	public static Bitmap getMediaCover(final String path) {
		Bitmap bitmap = null;
		if (!StringUtils.isBlank(path) && new File(path).exists()) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Every failure below is swallowed, and the caller just gets null.
				retriever.setDataSource(path);
				// 获取专辑图
				byte[] embedPic = retriever.getEmbeddedPicture();
				if (embedPic != null) {
					bitmap = BitmapFactory.decodeByteArray(embedPic, 0,
							embedPic.length);
				}

				// 若未获取到则取MediaMetadataRetriever自带的缩略图
				if (bitmap == null) {
					// 5000000 microseconds is the 5-second mark. The frame returned is a sync
					// frame near that time, not necessarily exactly at it.
					bitmap = retriever.getFrameAtTime(5000000); // Unit in
																// microsecond
				}
			} catch (IllegalArgumentException ex) {
				// Assume this is a corrupt video file
			} catch (RuntimeException ex) {
				// Assume this is a corrupt video file.
			} catch (Throwable ex) {
				// Ignore any other failure.
			} finally {
				try {
					// Runs on every path so the retriever's native resources are freed even after
					// a failure.
					retriever.release();
				} catch (Exception ex) {
					// Ignore failures while cleaning up.
				}
			}
		}

		return bitmap;
	}

}
