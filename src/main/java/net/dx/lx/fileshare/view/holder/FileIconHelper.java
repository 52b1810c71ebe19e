/*
 * Static helpers for file lists and their views. One picks a placeholder drawable for a file's
 * mime type and either shows it directly or hands it to the image cache as the fallback for a
 * remote thumbnail. Others trim a list to its last n items or keep only recent items. The last
 * sends an action broadcast that carries a file type.
 */
package net.dx.lx.fileshare.view.holder;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.dx.imagecache.utils.ImageCacheManager;
import net.dx.lx.R;
import net.dx.lx.fileshare.callback.ValueExtractor;
import net.dx.lx.fileshare.event.EB_Action;
import net.dx.utils.FileUtil;
import net.dx.utils.TimeUtil;

public class FileIconHelper {

	public static final boolean DEBUG = false;

	/**
	 * Same as setFileIconRes with no custom default, so the mime-based drawable is always used.
	 */
	public final static void setFileIcon(FileUtil.FILE_TYPE_MIME mime, ImageCacheManager imageCacheManager, String url, ImageView iv,
			boolean showByImageLoader) {
		setFileIconRes(mime, imageCacheManager, url, iv, showByImageLoader, null);
	}

	/**
	 * mime must not be null, because switching on a null enum throws NullPointerException. isImage
	 * starts true, and only OTHER, ZIP, FOLDER and unlisted types clear it. MUSIC, WORD, PDF and
	 * similar types therefore still go through the image loader when a url is given, with their
	 * own drawable as the placeholder.
	 */
	public final static void setFileIconRes(FileUtil.FILE_TYPE_MIME mime, ImageCacheManager imageCacheManager, String url, ImageView iv,
			boolean showByImageLoader, Integer customDefaultResId) {
		boolean isImage = true;
		int imageRes = R.drawable.file_other;
		switch (mime) {
		case OTHER:
			isImage = false;
			break;
		case APP:
			imageRes = R.drawable.default_ico;
			break;
		case VIDEO:
			imageRes = R.drawable.default_ico;
			break;
		case MUSIC:
			imageRes = R.drawable.file_music;
			break;
		case PHOTO:
			imageRes = R.drawable.default_ico;
			break;
		case WORD:
			imageRes = R.drawable.file_word;
			break;
		case EXCEL:
			imageRes = R.drawable.file_xls;
			break;
		case PPT:
			imageRes = R.drawable.file_ppt;
			break;
		case PDF:
			imageRes = R.drawable.file_pdf;
			break;
		case ZIP:
			imageRes = R.drawable.file_zip;
			isImage = false;
			break;
		case FOLDER:
			imageRes = R.drawable.folder;
			isImage = false;
			break;
		default:
			isImage = false;
			break;
		}

		// A custom default replaces the mime drawable in both paths: as the static image and as
		// the loader's placeholder.
		if (customDefaultResId != null) {
			imageRes = customDefaultResId;
		}

		// The loader is used only when all three hold. For example, FOLDER with a url and
		// showByImageLoader true still gets the static folder drawable.
		if (showByImageLoader && (url != null) && isImage) {
			imageCacheManager.displayImage(url, iv, imageRes);
		} else {
			iv.setImageResource(imageRes);
		}
	}

	/**
	 * returns last n items. If list is null an empty list is returned.
	 * 
	 * @param data
	 *            the full list
	 * @param n
	 *            number of last elements to be taken, no more than data.size()
	 * @return list containing last n items
	 */
	public static <T> List<T> takeLast(List<T> data, int n) {
		List<T> output = new ArrayList<T>();
		if (data != null) {
			int limit = data.size();
			// Example: with 5 items and n = 2, subList(3, 5) copies items 3 and 4. With n = 7, the
			// whole list is copied. n is expected to be non-negative.
			if (data.size() > n) {
				output.addAll(data.subList(limit - n, limit));
			} else {
				output.addAll(data);
			}
		}
		return output;
	}

	/**
	 * Keeps items whose extracted time is strictly after now minus deltaToday. deltaToday must use
	 * the same unit as TimeUtil.now() and the extractor. Example: with now 1000 and delta 100, an
	 * item at 900 is dropped and one at 901 is kept. Null data yields an empty list, and the input
	 * order is preserved.
	 */
	public static <T> List<T> filterRecent(List<T> data, long deltaToday, ValueExtractor<T> timeExtractor) {
		List<T> output = new ArrayList<T>();
		long targetTime = TimeUtil.now();

		if (data != null) {
			for (T item : data) {
				long time = timeExtractor.extract(item);
				if (time <= (targetTime - deltaToday)) {
					continue;
				} else {
					output.add(item);
				}
			}
		}

		return output;
	}

	/**
	 * Receivers must filter on the EB_Action simple name. They read the action under that same
	 * name as the key, the file type under the FILE_TYPE simple name, and the varargs as a String
	 * array under "extra_array".
	 */
	public static void sendActionBroadcast(Context context, EB_Action ebAction, FileUtil.FILE_TYPE fileType, String... extras) {
		Intent intent = new Intent(EB_Action.class.getSimpleName());

		intent.putExtra(EB_Action.class.getSimpleName(), ebAction);
		intent.putExtra(FileUtil.FILE_TYPE.class.getSimpleName(), fileType);
		intent.putExtra("extra_array", extras);
		context.sendBroadcast(intent);
	}
}
