/*
 * Utility routines for the file-share download feature. They build per-type inbox paths under
 * AppConfig.inboxDir and pick a free file name there, and they compute MD5 hex strings for byte
 * arrays, single files and folder trees. They also percent-encode part of a URL, format progress
 * and speed figures, and resolve a task's ShareData through three lookups in turn. Some routines
 * check the network, and all user messages go through one shared Toast. The app-launching helpers
 * need the Context to be an Activity, and openFile chooses between opening, installing or handing
 * off a file.
 */
package net.dx.lx.fileshare.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.dx.lx.R;
import net.dx.lx.bean.ShareData;
import net.dx.lx.config.AppConfig;
import net.dx.lx.fileshare.manager.ShareDataStore;
import net.dx.utils.FileUtil;
import net.dx.utils.lib.ZPackageHelper;
import net.dx.utils.LogUtil;
import net.dx.utils.NetworkUtil;
import net.dx.utils.StringUtil;

/**
 * 文件传输助手类
 */
public class DownloadUtils {

	public static final String DM_DIALOG_TAG = "DM_DIALOG";
	public static final String EXTRA_SHOW_DIALOG = "is_show_dialog";
	public static final String EXTRA_DELETE_DOWNLOADED_FILE = "is_delete_downloaded_file";
	public static final String ACTION_DOWNLOAD_CANCEL_ALL = "net.dx.action.DOWNLOAD_CANCLE_ALL";
	public static final String ACTION_DOWNLOAD_CANCEL = "net.dx.action.DOWNLOAD_CANCLE";
	public static final String ACTION_DOWNLOAD_UPDATE_PROGRESS = "net.dx.action.DOWNLOAD_UPDATE_PROGRESS";
	public static final String ACTION_DOWNLOAD_UPDATE_STATUS = "net.dx.action.DOWNLOAD_UPDATE_STATUS";

	public static final int REQUEST_CODE = 100;
	/**
	 * Bytes per mebibyte (1024 × 1024), used by formatSpeed.
	 */
	public static final float MEGABYTE = 1048576f;
	public static final String TAG = DownloadUtils.class.getSimpleName();
	/**
	 * One Toast shared by every showToast call, so a new message replaces the visible text instead
	 * of queueing another toast.
	 */
	private static Toast toast = null;

	/**
	 * 结果回调接口
	 */
	public interface ResultCallback {

		public void onShareDataResult(ShareData shareData, String result);

		public void onTaskResult(ZDMTask task, String result);
	}

	public static String getDownloadDir() {
		return AppConfig.inboxDir;
	}

	/**
	 * 得到md5值
	 */
	public static String getMd5Hex(byte[] source) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(source);
			byte[] md = digest.digest();
			char[] str = new char[32];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte b = md[i];
				// b is sign-extended to int, but the mask keeps only the high nibble; for byte
				// 0xA3 this yields 'a' and then '3' from the low nibble, giving always 32
				// lowercase characters for MD5's 16 bytes.
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			LogUtil.log(e);
			// Any failure, such as a null source, is logged and reported as null.
			return null;
		}
	}

	public static String getSharePath(ShareData shareData, Context context) {
		// The type directory is created if needed, the name is reduced to its last path component,
		// and a numbered tag is added if that path is already taken.
		String uniqueTag = context.getString(R.string.fileshare_dm_path_tag);
		return uniqueFileName(getFileTypeDir(context, shareData.sortType)
				+ File.separator + baseName(shareData.name), uniqueTag);
	}

	private static String baseName(String name) {
		if (name == null) {
			return name;
		}
		// Keeping only the last component stops a received name such as "a/../b" from placing the
		// file outside the type directory; a bare "." or ".." becomes "_" or "__".
		String base = new File(name).getName();
		if (".".equals(base) || "..".equals(base)) {
			return base.replace('.', '_');
		}
		return base;
	}

	/**
	 * Maps each file type to a localized subfolder of the inbox and creates it; the mkdirs result
	 * is not checked, so the path is returned even if creation failed.
	 */
	public static String getFileTypeDir(Context context, FileUtil.FILE_TYPE type) {
		String fileTypeDir = null;
		switch (type) {
		case APP:
			fileTypeDir = getDownloadDir() + File.separator
					+ context.getString(R.string.title_app);
			break;
		case MUSIC:
			fileTypeDir = getDownloadDir() + File.separator
					+ context.getString(R.string.title_audio);
			break;
		case VIDEO:
			fileTypeDir = getDownloadDir() + File.separator
					+ context.getString(R.string.title_video);
			break;
		case PHOTO:
			fileTypeDir = getDownloadDir() + File.separator
					+ context.getString(R.string.title_photo);
			break;
		case DOC:
			fileTypeDir = getDownloadDir() + File.separator
					+ context.getString(R.string.title_document);
			break;
		case OTHER:
			fileTypeDir = getDownloadDir() + File.separator
					+ context.getString(R.string.title_else);
			break;
		}
		if (fileTypeDir != null) {
			File dir = new File(fileTypeDir);
			dir.mkdirs();
			return dir.getPath();
		}
		return null;
	}

	/**
	 * Inserts uniqueTag plus a counter before the last '.' until no file exists, removing the
	 * previous attempt's tag first. With tag "X": "a.mp3" exists, then "aX1.mp3", then "aX2.mp3".
	 * After 100 tries the last candidate is returned whether or not it exists.
	 */
	private static String uniqueFileName(String filePath, String uniqueTag) {
		String tag = "";
		File file = new File(filePath);
		int i = 1;
		while (file.exists() && i < 101) {
			int extenIndex = filePath.lastIndexOf('.');
			if (extenIndex != -1) {
				// tag.length() is the length of the previous suffix, so "aX9" minus "X9" leaves
				// "a" before "X10" is added.
				filePath = filePath.substring(0, extenIndex - tag.length())
						+ uniqueTag + i + filePath.substring(extenIndex);
			} else {
				filePath = filePath.substring(0, filePath.length()
						- tag.length())
						+ uniqueTag + i;
			}
			file = new File(filePath);
			tag = uniqueTag + i;
			i++;
		}
		return filePath;
	}

	/**
	 * Get ShareData form ShareDataStore
	 * 
	 * @param objId
	 * @param shareDataStore
	 * @return
	 */
	public static ShareData getShareData(String objId,
			ShareDataStore shareDataStore) {
		// The false argument is passed through unchanged; its meaning is set by ShareDataStore.
		return shareDataStore.findShare(objId, false);
	}

	/**
	 * 保证该文件夹存在
	 * 
	 * @param parent
	 * @param name
	 * @return 当文件夹创建成功，返回文件夹路径，否则或异常返回为空
	 */
	public static String ensureDir(String parent, String name) {
		String dir = null;
		File file = null;
		if (StringUtil.isBlank(parent) || StringUtil.isBlank(name)) {
			return dir;
		}
		try {
			file = new File(parent, name);
		} catch (Exception e) {
			LogUtil.log(e);
			return dir;
		}
		// An existing path is returned as is; otherwise the path is returned only if mkdirs
		// succeeds, so null means blank input, an exception or failed creation.
		if (!file.exists()) {
			if (file.mkdirs()) {
				dir = file.getPath();
			}
		} else {
			dir = file.getPath();
		}
		return dir;
	}

	/**
	 * 得到该App包名下的目录(若不存在，将创建该目录)的绝对路径 路径+包名+包名下目录(filename) <br>
	 * 如： /data/data/net.dx/file
	 * 
	 * @param context
	 *            App环境
	 * @return context为空时，返回为空；否则创建目录
	 */
	public static String getAppDir(Context context, String filename) {
		File dir = null;
		if (context == null) {
			return null;
		}
		try {
			// Android's getDir creates the directory if missing, naming it with an "app_" prefix
			// inside the app's private data.
			dir = context.getApplicationContext().getDir(filename,
					Context.MODE_PRIVATE);
		} catch (Exception e) {
			LogUtil.log(e);
			return null;
		}
		return dir.getPath();
	}

	/**
	 * 获取该文件的md5值
	 * 
	 * @param file
	 *            (仅支持文件类型，不支持文件夹)
	 * @return file为文件夹类型或其他，返回为null,出现异常,返回为null
	 */
	public synchronized static String getFileMd5(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Streams in 1 KB chunks so large files are never fully loaded into memory.
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			LogUtil.log(e);
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ee) {
			}
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		// Hex is taken from the digest read as a positive number, so no minus sign can appear.
		return bigInt.toString(16);
	}

	/**
	 * 得到文件夹下的所有文件的md5值
	 * 
	 * @param folder
	 *            文件夹
	 * @param isRecursion
	 *            是否递归(仅限文件夹)
	 * @return md5Map 文件与检验值的映射表 key:文件路径名 value:md5值
	 */
	public static Map<String, String> getFileMd5Map(File folder,
			boolean isRecursion) {
		Map<String, String> md5Map = null;
		// A non-directory gives null, while an unreadable directory (listFiles returning null)
		// gives an empty map.
		if (!folder.isDirectory()) {
			return md5Map;
		}
		md5Map = new HashMap<String, String>();
		String md5 = null;

		File[] files = folder.listFiles();
		if (files == null) {
			return md5Map;
		}
		File file;

		for (int i = 0; i < files.length; i++) {
			file = files[i];
			if (file.isDirectory() && isRecursion) {
				md5Map.putAll(getFileMd5Map(file, isRecursion));
			} else {
				// With isRecursion false a subfolder reaches here too, but getFileMd5 returns null
				// for it, so it is left out of the map.
				md5 = getFileMd5(file);
				if (md5 != null) {
					md5Map.put(file.getPath(), md5);
				}
			}
		}
		return md5Map;
	}

	/**
	 * 将URL中非Ascii码组成的编码转成特定编码
	 * 
	 * @param url
	 *            原始URL
	 * @param format
	 *            转移的编码
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String encodeNonAscii(String url, String format)
			throws UnsupportedEncodingException {
		char[] oneChar = new char[1];
		StringBuilder sb = new StringBuilder();
		char ch;
		for (int i = 0; i < url.length(); i++) {
			ch = url.charAt(i);
			// Each char in this inclusive range is URL-encoded on its own with the given charset;
			// every other char, including ASCII, is copied unchanged.
			if (ch >= 0x391 && ch <= 0xFFE5) {
				oneChar[0] = ch;
				sb.append(URLEncoder.encode(new String(oneChar), format));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Wi-Fi passes silently; another connection passes but warns with a toast; no connection warns
	 * and returns false.
	 */
	public static boolean checkNetwork(Context context) {
		if (!NetworkUtil.isWifi(context)) {
			if (NetworkUtil.isNetworkConnected(context)) {
				showToast(context, context.getString(R.string.network_mobile_msg));
			} else {
				showToast(context, context.getString(R.string.network_null_msg));
				return false;
			}
		}
		return true;
	}

	public static void showToast(Context context, String msg) {
		// Null or blank messages are ignored, and the toast is built from the application context
		// so it holds no Activity.
		if (msg != null && !msg.trim().equals("")) {
			if (toast == null) {
				toast = Toast.makeText(context.getApplicationContext(),
						msg.trim(), Toast.LENGTH_SHORT);
			} else {
				toast.setText(msg);
			}
			toast.show();
		}
	}

	public static int getPercent(long now, long total) {
		if (total == 0) {
			return 0;
		} else {
			// Float division before scaling: now 512 of total 2048 gives 25; the cast truncates,
			// so 99.9% reports 99.
			return (int) ((now * 1.0f / total) * 100);
		}
	}

	public static String formatSpeed(float speed) {
		// Speed is divided by MEGABYTE, so 2097152 gives "2.0 Mb/s"; the default locale sets the
		// decimal separator.
		return String.format(Locale.getDefault(), "%.1f Mb/s", speed
				/ MEGABYTE);

	}

	public static ShareData findShareData(DownloadManager downloadManager,
			ZDMTask task, ShareDataStore shareDataStore) {
		// Lookup order is the task's own record, then the manager's record by objId, then the
		// persistent store; the first non-null wins.
		ShareData shareData = downloadManager.getShareData(task);
		if (shareData == null) {
			shareData = downloadManager.findShareData(task.objId);
			if (shareData == null) {
				shareData = shareDataStore.findShare(task.objId, false);
			}
		}
		return shareData;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		PackageInfo packageInfo;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			// A package counts as installed only if it declares at least one activity.
			if (packageInfo != null && packageInfo.activities != null
					&& packageInfo.activities.length > 0) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return false;
	}

	public static boolean installApk(Context context, String path) {
		try {
			File file = new File(path);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			((Activity) context).startActivity(intent);
			return true;
		} catch (Exception e) {
			LogUtil.log(e);
		}
		return false;
	}

	public static boolean openApp(Context context, String packageName) {
		try {
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			((Activity) context).startActivity(launchIntent);
			return true;
		} catch (Exception e) {
			LogUtil.log(e);
		}
		return false;
	}

	public static void launchAppForResult(Context context, String packageName) {
		try {
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			((Activity) context).startActivityForResult(launchIntent,
					REQUEST_CODE);
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}

	public static void openFile(String path, FileUtil.FILE_TYPE_MIME mime,
			ZPackageHelper zPackageHelper, Context context) {
		boolean result = false;
		boolean isFileExist = new File(path).exists();
		if (isFileExist) {
			if (mime == FileUtil.FILE_TYPE_MIME.APP) {
				// For an APK the package name is read from the archive so an installed app is
				// launched and an absent one is installed.
				ZPackageHelper.ArchiveInfo fileInfo = zPackageHelper.loadArchiveInfo(path, PackageManager.GET_ACTIVITIES);
				if (fileInfo != null) {
					try {
						String packageName = fileInfo.getPackageName();
						if (isAppInstalled(context, packageName)) {
							result = openApp(context, packageName);
						} else {
							result = installApk(context, path);
						}
					} catch (Exception e) {
						result = false;
					}
				}
			} else {
				result = FileUtil.openFile(context, new File(path));
			}
		}
		// Toasts distinguish a missing file from one that exists but could not be opened.
		if (isFileExist) {
			if (!result) {
				showToast(context, "打开失败!");
			}
		} else {
			showToast(context, "文件不存在,打开失败!");
		}
	}

}
