package net.dx.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.dx.frameworks.libimagecache.R;

public class FileUtil {

	public enum FILE_TYPE {
		APP, MUSIC, VIDEO, PHOTO, DOC, FOLDER, OTHER, MEDIA_PHOTO_GROUP, SENDER, RECEIVER
	}

	public enum FILE_TYPE_MIME {
		APP, MUSIC, VIDEO, PHOTO, FOLDER, WORD, EXCEL, PPT, PDF, TXT, ZIP, OTHER
	}

	
	public static boolean fileExists(String path) {
		if(StringUtil.isBlank(path))
			return false;
		return new File(path).exists();
	}

	/**
	 * Returns -1 when f does not exist; the file's own length for a regular file; otherwise the
	 * summed byte length of every file beneath it, recursing into subdirectories. Directories
	 * themselves add nothing, and one that cannot be listed adds 0.
	 */
	public static long getTotalSize(File f) {
		long size = -1;
		if (f.exists()) {
			size = f.isFile() ? f.length() : 0;
			File[] files = f.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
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
	public static FILE_TYPE getFileType(File f, Context c) {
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


	static HashMap<String, FILE_TYPE_MIME> mimeTypes;

	/**
	 * The finer type used to pick an icon and a viewer: the document arrays are split into
	 * word, excel, ppt, pdf and txt, archives are ZIP.
	 */
	public static FILE_TYPE_MIME getMimeType(File f, Context c) {
		if (f.isDirectory()) {
			return FILE_TYPE_MIME.FOLDER;
		}
		if (mimeTypes == null) {
			HashMap<String, FILE_TYPE_MIME> types = new HashMap<String, FILE_TYPE_MIME>();
			Resources r = c.getResources();
			int[] arrays = { R.array.app_filter, R.array.audio_filter, R.array.video_filter, R.array.photo_filter,
					R.array.document_word_filter, R.array.document_excel_filter, R.array.document_ppt_filter,
					R.array.document_pdf_filter, R.array.document_txt_filter, R.array.zip_filter };
			FILE_TYPE_MIME[] kinds = { FILE_TYPE_MIME.APP, FILE_TYPE_MIME.MUSIC, FILE_TYPE_MIME.VIDEO,
					FILE_TYPE_MIME.PHOTO, FILE_TYPE_MIME.WORD, FILE_TYPE_MIME.EXCEL, FILE_TYPE_MIME.PPT,
					FILE_TYPE_MIME.PDF, FILE_TYPE_MIME.TXT, FILE_TYPE_MIME.ZIP };
			for (int i = 0; i < arrays.length; i++) {
				for (String ext : r.getStringArray(arrays[i])) {
					types.put(ext, kinds[i]);
				}
			}
			mimeTypes = types;
		}
		FILE_TYPE_MIME type = mimeTypes.get(extension(f));
		return type == null ? FILE_TYPE_MIME.OTHER : type;
	}

	/** The lower-cased extension with its dot, or "" when the name has none. */
	private static String extension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.US);
	}

	/**
	 * Opens the file in the viewer that the system has for its type; false when none takes it.
	 */
	public static boolean openFile(Context context, File f) {
		String ext = extension(f);
		String mime = ext.length() > 1 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1)) : null;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(f), mime == null ? "*/*" : mime);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogUtil.logException(e);
			return false;
		}
	}

	/**
	 * Cuts list into consecutive rows of at most size items; the last row may be shorter.
	 */
	public static <T> List<List<T>> splitList(List<T> list, int size) {
		List<List<T>> rows = new ArrayList<List<T>>();
		if (list == null) {
			return rows;
		}
		for (int i = 0; i < list.size(); i += size) {
			rows.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return rows;
	}
}
