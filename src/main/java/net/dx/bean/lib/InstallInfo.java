/*
 * Holds one installed package's identity, version, install timestamps, traffic figure, install
 * type and check status. The constructor derives the composite id and marks the record as not yet
 * checked, copyFrom overwrites every field from another record, and getStatusText maps the status
 * code to a display label.
 */
package net.dx.bean.lib;

public class InstallInfo {
	public static final int STATUS_NO_CHECK = -1;	// no need to check
	public static final int STATUS_UNCHECKED = 0;
	public static final int STATUS_PASSED = 1;
	public static final int STATUS_FAILED = 2;
	
	public String id; 			// packageName&versionCode组合
	public String md5;
	public String packageName;
	public String appName;
	public int versionCode;
	public String versionName;
	public long firstInstallTime; 	// timestamp
	public long lastUpdateTime; 	// timestamp
	public long flow = 0; 				// 应用流量
	public int status = STATUS_NO_CHECK;// -1 - :无需核对 ; 0 - :未进行核对 ; 1- :核对并通过 ;2- :核对未通过
	public int installType;
	
	// Constructor
	public InstallInfo(String pkg, String app, int vcode, String vname, String _md5, long time1, long time2, long _flow, int type) {
		// The id joins package name and version code with '&', e.g. pkg "com.a" and vcode 3 give
		// "com.a&3", so each version of a package gets its own id.
		this.id = pkg + "&" + vcode;
		this.packageName = pkg;
		this.appName = app;
		this.versionCode = vcode;
		this.versionName = vname;
		this.md5 = _md5;
		this.firstInstallTime = time1;
		this.lastUpdateTime = time2;
		this.flow = _flow;
		this.installType = type;
		// This overrides the STATUS_NO_CHECK field default, so every constructed record starts as
		// unchecked. Only copyFrom can carry another status in.
		this.status = STATUS_UNCHECKED;
	}
	
	/**
	 * Copies every field, including id, so the result need not match any package and version this
	 * object held before.
	 */
	public void copyFrom(InstallInfo ii) {
		this.id = ii.id;
		this.md5 = ii.md5;
		this.packageName = ii.packageName;
		this.appName = ii.appName;
		this.versionCode = ii.versionCode;
		this.versionName = ii.versionName;
		this.firstInstallTime = ii.firstInstallTime;
		this.lastUpdateTime = ii.lastUpdateTime;
		this.flow = ii.flow;
		this.installType = ii.installType;
		this.status = ii.status;
	}
	
	/**
	 * Any status other than the four constants yields an empty string.
	 */
	public String getStatusText() {
		String ret = "";
		switch (status) {
		case STATUS_NO_CHECK:
			ret = "无需核对";
			break;
		case STATUS_UNCHECKED:
			ret = "未进行核对";
			break;
		case STATUS_PASSED:
			ret = "核对并通过";
			break;
		case STATUS_FAILED:
			ret = "核对未通过";
			break;
		}
		return ret;
	}
	
	@Override
	public String toString() {
		return "InstallInfoBean [id=" + id + ", packageName=" + packageName
				+ ", appName=" + appName + ", versionCode=" + versionCode
				+ ", versionName=" + versionName + ", md5=" + md5 
				+ ", firstInstallTime=" + firstInstallTime
				+ ", lastUpdateTime=" + lastUpdateTime 
				+ ", flow=" + flow + ", status=" + status + "]";
	}
}
