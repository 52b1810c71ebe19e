/*
 * Stand-in for the phone's media store (its provider and its media scanner), for runs and tests
 * under Robolectric: a ContentProvider for the authority "media". On each query it walks the
 * external storage for the files of the kind that the address asks for (images, audio or video, told
 * apart by the MIME type of their extension) and answers the columns that the app's queries read,
 * sorted by the column that the query's order names. AppHost registers it, and so do the file tests.
 */
package net.dx.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

	private static final String[] COLUMNS = { "_data", "_display_name", "_size", "date_added", "title", "title_key",
			"bucket_id", "bucket_display_name" };

	@Override
	public boolean onCreate() {
		return true;
	}

	/** content://media/external/{images|audio|video}/media */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> path = uri.getPathSegments();
		List<Object[]> rows = new ArrayList<Object[]>();
		if (path.size() == 3 && "media".equals(path.get(2))) {
			String kind = path.get(1).equals("images") ? "image/" : path.get(1) + "/";
			scan(Environment.getExternalStorageDirectory(), kind, rows);
		}
		// Only the first word of the order is used, always ascending and compared as text, so a
		// _size of 10 sorts before 9. Projection, selection and args are ignored, while the
		// platform's media provider filters and projects rows by them.
		final int column = order == null ? -1 : Arrays.asList(COLUMNS).indexOf(order.trim().split(" ")[0]);
		if (column >= 0) {
			rows.sort(Comparator.comparing((Object[] row) -> String.valueOf(row[column])));
		}
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		return cursor;
	}

	private static void scan(File dir, String kind, List<Object[]> rows) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f, kind, rows);
				continue;
			}
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			String mime = dot < 0 ? null
					: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
			if (mime != null && mime.startsWith(kind)) {
				String title = name.substring(0, dot);
				String folder = f.getParentFile().getPath();
				rows.add(new Object[] { f.getPath(), name, f.length(), f.lastModified() / 1000, title,
						title.toLowerCase(Locale.ROOT), String.valueOf(folder.toLowerCase(Locale.ROOT).hashCode()),
						f.getParentFile().getName() });
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
