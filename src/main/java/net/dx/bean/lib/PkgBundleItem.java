/*
 * Serializable data object for one downloadable app, plus two static lookups over item lists and
 * two text dumps of its fields. getCommentRates turns the rating counters into a 0–10 score
 * string. The trailing int constants are status codes for the download and install state fields.
 */
package net.dx.bean.lib;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class PkgBundleItem implements Serializable {
	private static final long serialVersionUID = 12342676L;

	public String id = "";
	public String name = ""; 		//程序名称
	public String pkg = ""; 		//包名
	public String url = ""; 		//文件下载路径
	public String path = ""; 		//文件物理路径
	public long progress = 0; 				//进度
	public long size = 0; 					//大小
	public String icon_url = ""; 	//图标路径
	public String md5 = ""; 		//文件md5
	public int versionCode = 0; 	//版本号
	public String versionName = "";		//版本名称

	public long flow = -1L; 				//文件流量
	public int activateCount = 0; 			//激活次数
	public boolean isFavorite = false; 		//是否为收藏 true为收藏
	public int status = 0; 					//文件状态
	
	/**
	 * The -1 defaults here equal DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD.
	 */
	public int download_status = -1; 	//下载状态
	public int install_status = -1; 	//安装状态
	
	public float download_speed = 0f; //下载速度

	public int apkType = 0; 		//软件类型
	public String safety = ""; 		//平台安全默认为空
	public String grade = ""; 		//评级,默认为空
	public String comment = ""; 	//综合评语,默认为空

	public String description = "";
	public String appType = "";
	public String appHighlights = "";
	public long installCount = 0;
	public String screenShots = "";
	public long releaseDate = 0;
	public String updateLog = "";
	public long goodRates = 0;
	public long badRates = 0;
	public long commentCount = 0;
	
	public int suggestRate = 5;		//推荐值
	public boolean isSuggest = false;		//是否推荐使用
	
	public String topPlayers = "";
	public long topPlayersMtime = 0;
	
	public String authorId = "";
	public String authorName = "";
	public String authorPhone = "";
	
	/**
	 * A computed score is only produced when both badRates and commentCount are nonzero; otherwise
	 * it returns "10". The score is goodRates divided by commentCount as doubles, times 10,
	 * formatted with one decimal. For example, goodRates 45 and commentCount 50 give 9.0.
	 */
	public String getCommentRates() {
		String commentRate = null;
		if (badRates != 0 && commentCount != 0) {
			Object[] args = new Object[] {
					10 * (Double.valueOf(goodRates) / Double
							.valueOf(commentCount)) };
			// The fixed locale keeps the decimal separator the same on every device.
			commentRate = String.format(Locale.CHINESE, "%.1f", args);
		} else {
			commentRate = "10";
		}
		return commentRate;
	}

	/**
	 * Linear scan that stops at the first item whose pkg equals the argument. It calls equals on
	 * each item's pkg, so every item in the list needs a non-null pkg.
	 */
	public static boolean isExistItem4Pkg(String pkg, List<PkgBundleItem> items) {
		for (PkgBundleItem pkgBundleItem : items) {
			if (pkgBundleItem.pkg.equals(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as isExistItem4Pkg, but it matches on id instead of pkg.
	 */
	public static boolean isExistItem4Id(String id, List<PkgBundleItem> items) {

		for (PkgBundleItem pkgBundleItem : items) {
			if (pkgBundleItem.id.equals(id)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a bracketed text of a subset of fields (no path, progress, md5 or author data)
	 * rather than the full dump that toString gives.
	 */
	public String jsonString() {
		return "PkgBundleItem [id=" + id + ", name=" + name + ", pkg=" + pkg
				+ ", url=" + url + ", size=" + size + ", "
				+ "icon_url=" + icon_url + ", versionCode=" + versionCode
				+ ", versionName=" + versionName + ", apkType=" + apkType
				+ ", appHighlights=" + appHighlights + ", goodRates="
				+ goodRates + ", badRates=" + badRates + ", commentCount="
				+ commentCount + ", suggestRate=" + suggestRate
				+ ", isSuggest=" + isSuggest + "]";
	}
	
    @Override
    public String toString() {
        return "PkgBundleItem [id=" + id + ", name=" + name + ", pkg=" + pkg
                + ", url=" + url + ", path=" + path + ", progress=" + progress
                + ", size=" + size + ", icon_url=" + icon_url + ", md5=" + md5
                + ", versionCode=" + versionCode + ", versionName="
                + versionName + ", flow=" + flow + ", activateCount="
                + activateCount + ", isFavorite=" + isFavorite + ", status="
                + status + ", apkType=" + apkType + ", safety=" + safety
                + ", grade=" + grade + ", comment=" + comment + ", appType="
                + appType + ", appHighlights=" + appHighlights
                + ", installCount=" + installCount + ", screenShots="
                + screenShots + ", releaseDate=" + releaseDate
                + ", updateLog=" + updateLog + ", goodRates=" + goodRates
                + ", badRates=" + badRates + ", commentCount=" + commentCount
                + ", suggestRate=" + suggestRate + ", isSuggest=" + isSuggest + ", topPlayers=" + topPlayers + ", topPlayersMtime=" + topPlayersMtime + ", authorId=" + authorId +
                ", authorName=" + authorName + ", authorPhone=" + authorPhone
                + "]";
    }

	public static final String classIdentity = "PkgBundleItem";

	/**
	 * These values are the states of download_status and install_status.
	 * DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD (-1) is the value those fields start with.
	 */
	public static final int NEEDS_DOWNLOAD = 0;
	public static final int NEEDS_INSTALL = 1;
	public static final int INSTALLED = 2;
	public static final int NEEDS_UPDATE = 3;
	public static final int DEFAULT_STATUS_FOR_INSTALL_DOWNLOAD = -1;

}
