/*
 * Talks to the catalog service: sends list and detail queries through HttpRequest, parses the JSON
 * replies into PkgBundleItem lists inside a ResultBean, and uploads stored install records to the
 * run-record endpoint. Both endpoints pass through storeUrl, so one system property redirects
 * every request. checkInstallRecords reads PackageRecordStore, keeps a copy of the upload in the
 * log folder, then writes the server's verdict back into the same store.
 */
package net.dx.boutique.lib;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.dx.bean.lib.InstallInfo;
import net.dx.bean.lib.PkgBundleItem;
import net.dx.bean.lib.ResultBean;
import net.dx.store.record.PackageRecordStore;
import net.dx.download.config.DownloadConfig;
import net.dx.utils.TimeUtil;
import net.dx.utils.lib.DeviceInfo;
import net.dx.utils.lib.HttpRequest;
import net.dx.utils.LogUtil;
import net.dx.utils.lib.PatternHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
public class BoutiqueApi {
	/**
	 * CLASS_CODE_FREE and CLASS_CODE_PAID work out to 2 and 3.
	 */
	public static final int CLASS_CODE_ALL = 1;
	public static final int CLASS_CODE_FREE = CLASS_CODE_ALL + 1;
	public static final int CLASS_CODE_PAID = CLASS_CODE_ALL + 2;

	static final String MAGICBOX_LIST_URL_BACKUP = "http://192.168.0.253/Mobile/list.aspx";
	static final String RUN_RECORD_URL_BACKUP = "http://192.168.0.253:9101/runapprecord.ashx";
	static final String MAGICBOX_LIST_URL = "http://catalog.example/Mobile/list.aspx";
	static final String RUN_RECORD_URL = "http://203.0.113.10:9101/runapprecord.ashx";

	public static String getListUrl() {
		return storeUrl(MAGICBOX_LIST_URL);
	}

	public static String getRunRecordUrl() {
		return storeUrl(RUN_RECORD_URL);
	}

	/**
	 * The setting lx.store.url (scheme, host and port) replaces the address of url, keeping its path.
	 */
	static String storeUrl(String url) {
		// When the property is unset, url is returned unchanged. Otherwise only URI.getPath is
		// kept, so any query of url is dropped, and a base ending in a slash yields a double slash
		// before the path.
		String base = System.getProperty("lx.store.url");
		return base == null ? url : base + URI.create(url).getPath();
	}
	/**
	 * 标签类别标识
	 */
	public static final String GAMEBOX_TAG = "GAMEBOX_MyGame";
	/**
	 * 标签类别标识：全部
	 */
	public static final String CATEGORY_ALL = "YOUHUMOHE_YUNYOUHU_QUANBU";
	/**
	 * 标签类别标识：最新
	 */
	public static final String CATEGORY_LATEST = "YOUHUMOHE_YUNYOUHU_ZUIXIN";
	/**
	 * 标签类别标识：最热
	 */
	public static final String CATEGORY_HOT = "YOUHUMOHE_YUNYOUHU_ZUIRE";
	/**
	 * 标签类别标识：推荐
	 */
	public static final String CATEGORY_RECOMMEND = "YOUHUMOHE_YUNYOUHU_TUIJIAN";
	/**
	 * 标签类别标识：插件排行
	 */
	public static final String CATEGORY_PLUGIN_RANKING = "YOUHUMOHE_YUNYOUHU_CHAJIANYOUHUPAIHANG";
	/**
	 * 标签类别标识：必备
	 */
	public static final String CATEGORY_BIBEI = "YOUHUMOHE_YUNYOUHU_BIBEI";
	/**
	 * 标签类别标识：推荐宣传图
	 */
	public static final String CATEGORY_RECOMMEND_CAROUSEL = "YOUHUMOHE_YUNYOUHU_TUIJIANXUANCHUANTU";
	/**
	 * 标签类别标识：插件
	 */
	public static final String CATEGORY_PLUGIN_YOUYI = "YOUHUMOHE_YUNYOUHU_CHAJIANYOUYI";
	/**
	 * 标签类别标识：插件版左下
	 */
	public static final String CATEGORY_PLUGIN_LEFT = "YOUHUMOHE_YUNYOUHU_CHAJIANZUOXIA";
	/**
	 * 标签类别标识：插件版左上
	 */
	public static final String CATEGORY_PLUGIN_BOTTOM = "YOUHUMOHE_YUNYOUHU_CHAJIANZUOSHANG";

	/**
	 * Status text used whenever a reply cannot be parsed or lacks a key the parser requires.
	 */
	static final String PARSE_ERROR_MESSAGE = "请求返回值解析出错，请重试！";
	public static final String EMPTY_RESPONSE_MESSAGE = "请求返回内容为空，请重试！";

	public static final int STATUS_OK_CODE = 0;
	public static final int STATUS_PENDING_CODE = STATUS_OK_CODE + 1;
	public static final int STATUS_FAILED_CODE = STATUS_OK_CODE + 2;

	public static final int ORDER_DEFAULT = 1;

	/**
	 * These work out to 4, 5, 6 and 7.
	 */
	public static final int ORDER_DOWNLOADS = ORDER_DEFAULT + 3;
	public static final int ORDER_RATING = ORDER_DEFAULT + 4;
	public static final int ORDER_RELEASE = ORDER_DEFAULT + 5;
	public static final int ORDER_NAME = ORDER_DEFAULT + 6;

	static final String LOG_TAG = BoutiqueApi.class.getSimpleName();

	/**
	 * Turns each object in items into a PkgBundleItem, keeping order. Every item gets id, name,
	 * package and icon; isSimple false adds download and rating fields; isDetail true adds detail
	 * fields. A missing or mistyped key throws JSONException from the org.json getters, which
	 * aborts the whole list, not just one item.
	 */
	private static List<PkgBundleItem> parseAppList(JSONArray items,
			boolean isSimple, boolean isDetail) throws JSONException {
		List<PkgBundleItem> list = new ArrayList<PkgBundleItem>();
		PkgBundleItem item;
		JSONObject obj;
		for (int i = 0; i < items.length(); ++i) {
			obj = (JSONObject) items.opt(i);
			item = new PkgBundleItem();
			// apkId must be numeric; it is read as an int and stored as a string.
			item.id = String.valueOf(obj.getInt("apkId"));
			item.name = obj.getString("apkName");
			item.pkg = obj.getString("packName");
			item.icon_url = obj.getString("iconDownloadPath");
			if (!isSimple) {
				item.url = obj.getString("downloadPath");
				item.size = obj.getLong("size");
				// A versionCode such as "1.2" fails to parse; only a stack trace is printed and
				// versionCode keeps its prior value.
				try {
					item.versionCode = Integer.valueOf(obj
							.getString("versionCode"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				item.versionName = obj.getString("version");
				item.appHighlights = obj.getString("appHighlights");
				item.installCount = obj.getLong("downloadCount");
				item.goodRates = obj.getInt("goodRates");
				item.badRates = obj.getInt("badRates");
				item.commentCount = obj.getInt("commentCount");
				item.suggestRate = obj.getInt("star");
				item.isSuggest = obj.getInt("isSuggest") == 1;
				item.apkType = obj.getInt("apkType");
			}
			if (isDetail) {
				item.md5 = "";
				item.appType = obj.getString("classType");
				item.comment = obj.getString("brief");
				item.description = obj.getString("description");
				item.screenShots = obj.getString("urls");
				item.releaseDate = obj.getLong("releaseDate");
				// Key spellings such as updadeDes must match the reply exactly, or getString
				// throws.
				item.updateLog = obj.getString("updadeDes");
				item.topPlayers = obj.getString("topPlayers");
				item.topPlayersMtime = obj.getLong("topPlayersMtime");
				item.safety = obj.getString("safety");
				item.grade = obj.getString("grade");
				item.authorId = String.valueOf(obj.getInt("auid"));
				item.authorName = obj.getString("authorName");
				item.authorPhone = obj.getString("authorPhone");
			}
			list.add(item);
		}
		return list;
	}

	/**
	 * Sends one paged list query. On an empty reply only status is set; on a parse failure, fields
	 * read before the error stay set and status becomes PARSE_ERROR_MESSAGE.
	 */
	private static ResultBean requestAppList(int m, String classCode,
			int isDefault, int orderType, String cate, int page, int pageSize) {
		// A downloadLimit of -1 is sent as typeid 7; any other value is sent unchanged.
		int limit = DownloadConfig.downloadLimit;
		if (limit == -1) {
			limit = 7;
		}
		System.out.println(classCode+ "   " + limit);

		ResultBean ret = new ResultBean();
		HttpRequest httpReq = new HttpRequest(getListUrl());
		// Wire names differ from the parameters: isDefault goes out as isinternet, cate as
		// filesize.
		httpReq.add("m", m);
		httpReq.add("classCode", classCode);
		httpReq.add("typeid", limit);
		httpReq.add("orderType", orderType);
		httpReq.add("isinternet", isDefault);
		httpReq.add("filesize", cate);
		httpReq.add("currPage", page);
		httpReq.add("pageSize", pageSize);
		String response = httpReq.send();
		if (TextUtils.isEmpty(response)) {
			ret.status = EMPTY_RESPONSE_MESSAGE;
		} else {
			try {
				JSONObject val = new JSONObject(response);
				ret.currPage = val.getInt("currPage");
				ret.countPage = val.getInt("countPage");
				ret.recordCount = val.getInt("recordCount");
				// Success means a reported status of exactly 200; statusText is kept either way.
				ret.isSuccess = val.getInt("status") == 200;
				ret.status = val.getString("statusText");
				JSONArray items = val.getJSONArray("obj");
				if (items != null) {
					ret.pkgItems = parseAppList(items, false, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ret.status = PARSE_ERROR_MESSAGE;
			}
		}
		httpReq.close();
		return ret;
	}

	/**
	 * One page of a class, always with m 2, isinternet 0, ORDER_DEFAULT and an empty filesize.
	 */
	public static ResultBean requestAppsByClass(String classCode, int page,
			int pageSize) {
		return requestAppList(2, classCode, 0, ORDER_DEFAULT, "", page, pageSize);
	}

	/**
	 * Fetches one app with m 8 and no paging. The single obj is wrapped in a one-element array so
	 * parseAppList can fill the detail fields, leaving pkgItems with one item.
	 */
	public static ResultBean requestAppDetail(String appId) {
		int limit = DownloadConfig.downloadLimit;
		if (limit == -1) {
			limit = 7;
		}
		ResultBean ret = new ResultBean();
		HttpRequest httpReq = new HttpRequest(getListUrl());
		httpReq.add("m", 8);
		httpReq.add("apkid", appId);
		httpReq.add("typeid", limit);
		String response = httpReq.send();
		if (TextUtils.isEmpty(response)) {
			ret.status = EMPTY_RESPONSE_MESSAGE;
		} else {
			try {
				JSONObject val = new JSONObject(response);
				ret.isSuccess = val.getInt("status") == 200;
				ret.status = val.getString("statusText");
				JSONObject item = val.getJSONObject("obj");
				if (item != null) {
					JSONArray list = new JSONArray();
					list.put(item);
					ret.pkgItems = parseAppList(list, false, true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ret.status = PARSE_ERROR_MESSAGE;
			}
		}
		httpReq.close();
		return ret;
	}

	/**
	 * Uploads all stored install records and marks each as confirmed or rejected from the reply.
	 * With no records it returns success without any network call. pageSize of the result carries
	 * the reply's Status value.
	 */
	public static ResultBean checkInstallRecords(Context ctx) {
		ResultBean ret = new ResultBean();
		PackageRecordStore store = PackageRecordStore.getInstance(ctx);
		List<InstallInfo> records = store.getAllRecords();
		int count = records.size();
		if (count == 0) {
			ret.isSuccess = true;
			ret.status = "没有需核对的安装记录！";
			return ret;
		}

		String appList = "";
		InstallInfo record;
		for (int i = 0; i < count; ++i) {
			record = records.get(i);
			// Only AppName is escaped through JSONObject.quote; other values go in raw between
			// quotes, AppId carries installType and IsActive is always 1. Commas follow every
			// entry but the last, so two records give [{...},{...}].
			appList += "{\"AppName\":" + JSONObject.quote(record.appName)
					+ ",\"IsActive\":\"" + 1 + "\",\"CreateTime\":\""
					+ record.lastUpdateTime + "\",\"AppId\":\""
					+ record.installType + "\",\"PackageName\":\""
					+ record.packageName + "\",\"VersionCode\":\""
					+ record.versionCode + "\"}" + (i != count - 1 ? "," : "");
		}
		appList = "[" + appList + "]";
		try {
			// Keeping the copy is best effort: any failure is logged and the upload still runs.
			// getBytes uses the platform default charset.
			File path = new File(DownloadConfig.logPath);
			if (!path.exists()) {
				path.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(new File(
					DownloadConfig.logPath, "appList"
							+ TimeUtil.format(new Date(), TimeUtil.DATE_FORMAT) + ".txt"));
			try {
				fos.write(appList.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			LogUtil.error(e);
		}
		HttpRequest req = new HttpRequest(getRunRecordUrl());
		req.add("appList", appList);
		req.add("imei", DeviceInfo.getImei(ctx));
		req.add("pattern", PatternHelper.getPattern());
		req.add("belongApp", DownloadConfig.appKey);
		String response = req.send();
		req.close();
		if (TextUtils.isEmpty(response)) {
			ret.status = "与服务器通信异常，安装记录核对操作失败！";
		} else {
			try {
				JSONObject resVal = new JSONObject(response);
				ret.pageSize = resVal.getInt("Status");
				ret.isSuccess = resVal.getInt("IsSuccess") == 1;
				ret.status = resVal.getString("StatusText");
				JSONObject val = null;
				// A missing or non-object Obj is swallowed; val stays null and no record changes.
				try {
					val = resVal.getJSONObject("Obj");
				} catch (Exception e) {
				}
				if (ret.isSuccess && val != null) {
					String successRecords = val.getString("Success");
					String failedRecords = val.getString("Failure");
					successRecords = TextUtils.isEmpty(successRecords) ? ""
							: successRecords;
					failedRecords = TextUtils.isEmpty(failedRecords) ? ""
							: failedRecords;
					// Both lists are ids joined by commas; an id counts only as a whole entry.
					for (InstallInfo info : records) {
						// With Success "3,12", record 12 matches ",12," in ",3,12,", while record
						// 1 does not. A record in both lists takes the success branch; one in
						// neither is untouched.
						if (("," + successRecords + ",").contains("," + info.id + ",")) {
							info.status = 1;
							store.updateRecord(info);
							LogUtil.debug(LOG_TAG,
									"checkAppInstall(success)" + info.appName);
						} else if (("," + failedRecords + ",").contains("," + info.id + ",")) {
							info.status = 2;
							store.updateRecord(info);
							LogUtil.debug(LOG_TAG,
									"checkAppInstall(failure)" + info.appName);
						}
					}
				}
			} catch (Exception e) {
				// isSuccess keeps whatever was parsed before the exception, so it may be true
				// beside this message.
				ret.status = "安装记录核对操作异常!";
				LogUtil.error(e);
			}
		}
		return ret;
	}
}
