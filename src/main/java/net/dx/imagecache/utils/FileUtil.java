package net.dx.imagecache.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import net.dx.frameworks.libimagecache.R;

public class FileUtil {

	public enum FILE_TYPE {
		APP, MUSIC, VIDEO, PHOTO, DOC, FOLDER, OTHER
	}

	
	public static boolean fileExists(String path) {
		if(StringUtil.isEmpty(path))
			return false;
		return new File(path).exists();
	}

	/**
	 * Returns -1 when f does not exist; otherwise the summed byte length of every file beneath it,
	 * recursing into subdirectories. Directories themselves add nothing.
	 */
	public static long getTotalSize(File f) {
		long size = -1;
		if (f.exists()) {
			size = 0;
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					size = size + getTotalSize(files[i]);
				} else {
					size = size + files[i].length();
				}
			}
		}
		return size;
	}

	static HashMap<String, FILE_TYPE> fileTypes;

	/**
	 * The map is built from the resource arrays on the first call and then reused. A later array
	 * overwrites an earlier one for the same key, so document entries win over app, photo, audio
	 * and video entries.
	 */
	private static FILE_TYPE getTypeByExtension(Context c, String ext) {
		if (fileTypes == null) {
			fileTypes = new HashMap<String, FileUtil.FILE_TYPE>();
			Resources r = c.getResources();
			String[] videos = r.getStringArray(R.array.video_filter);
			for (String s : videos)
				fileTypes.put(s, FILE_TYPE.VIDEO);

			String[] music = r.getStringArray(R.array.audio_filter);
			for (String s : music)
				fileTypes.put(s, FILE_TYPE.MUSIC);

			String[] photo = r.getStringArray(R.array.photo_filter);
			for (String s : photo)
				fileTypes.put(s, FILE_TYPE.PHOTO);

			String[] app = r.getStringArray(R.array.app_filter);
			for (String s : app)
				fileTypes.put(s, FILE_TYPE.APP);

			String[] doc = r.getStringArray(R.array.document_filter);
			for (String s : doc)
				fileTypes.put(s, FILE_TYPE.DOC);
		}
		FILE_TYPE type = fileTypes.get(ext);
		if (type == null)
			type = FILE_TYPE.OTHER;
		return type;
	}

	/**
	 * Throws on a null argument. Directories are FOLDER and paths without a dot are OTHER.
	 */
	public static FILE_TYPE getDataType2(File f, Context c) {
		if (f == null || c == null) {
			throw new NullPointerException("getDataType() f: " + f + " // c: " + c);
		}
		if(f.isDirectory())
		{
			return FILE_TYPE.FOLDER;
		}
		int end = f.getPath().lastIndexOf('.');
		if (end < 0)
			return FILE_TYPE.OTHER;
		// The substring keeps the dot and is lower-cased, so "/a/B.JPG" looks up ".jpg". Filter
		// entries must use that form.
		return getTypeByExtension(c, f.getPath().substring(end).toLowerCase(Locale.US));
	}

}
