package net.dx.lx.bean;

import net.dx.lx.config.AppConfig;

/**
 * 家庭扫描结果 .
 */
public class HomeScanResultBean {

    /**
     * Values returned by getEncryption.
     */
    public static final int TYPE_NO_PASSWD = 0x11;
    public static final int TYPE_WEP       = 0x12;
    public static final int TYPE_WPA       = 0x13;

    /** 家庭ID */
    public String           id;
    /** 分享数量 */
    public String           shareFileCount;
    /** 家庭背景类型 */
    public int              type;
    /** 家庭名 */
    public String           name;
    /** wifissid名字 */
    public String           SSID;
    /** wifibssid */
    public String           BSSID;
    /** wificapabilities */
    public String           capabilities;
    /** 强度 */
    public int              level;
    /** 频段 */
    public int              frequency;
    /** 图片 */
    public int              pic;
    /** 是否锁 */
    public boolean          lock;
    /** 时间 */
    public long             time;

    /** 主机ip */
    public String           hostIp = AppConfig.hostIp;

    /**
     * 用于家庭列表
     * 
     * @param id 家庭id
     * @param name 家庭名字
     * @param pic 家庭背景图片
     * @param SSID wifi名字
     * @param BSSID wifi mac
     * @param capabilities wifi方式（wep，wpa等等）
     * @param level wifi强度
     * @param frequency wifi频段
     */
    public HomeScanResultBean(String id, String name, int pic, String SSID, String BSSID,
            String capabilities, int level, int frequency) {
        // This constructor sets pic but not type, shareFileCount or lock. Those keep their
        // defaults of null, 0 and false.
        this.id = id;
        this.name = name;
        this.pic = pic;

        this.SSID = SSID;
        this.BSSID = BSSID;
        this.capabilities = capabilities;
        this.level = level;
        this.frequency = frequency;
    }

    /**
     * 用于家庭列表
     * 
     * @param id 家庭id
     * @param shareFileCount 分享多少个资源
     * @param type 家庭背景样式
     * @param name 家庭名字
     * @param SSID wifi名字
     * @param BSSID wifi mac
     * @param capabilities wifi方式（wep，wpa等等）
     * @param level wifi强度
     * @param frequency wifi频段
     * @param lock 是否锁
     */
    public HomeScanResultBean(String id, String shareFileCount, int type, String name, String SSID,
            String BSSID, String capabilities, int level, int frequency, boolean lock) {
        // Unlike the first constructor, this one sets type and lock and leaves pic at 0.
        this.id = id;
        this.shareFileCount = shareFileCount;
        this.type = type;
        this.name = name;
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.capabilities = capabilities;
        this.level = level;
        this.frequency = frequency;
        this.lock = lock;
    }

    /**
     * 用于wifi扫描
     * 
     * @param SSID wifi名字
     * @param BSSID wifi mac
     * @param capabilities wifi方式（wep，wpa等等）
     * @param level wifi强度
     * @param frequency wifi频段
     */
    public HomeScanResultBean(String SSID, String BSSID, String capabilities, int level,
            int frequency) {
        // Only the Wi-Fi fields are set. id and name stay null.
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.capabilities = capabilities;
        this.level = level;
        this.frequency = frequency;
    }

    /**
     * 用于wifi扫描，最后一个参数不使用
     */
    public HomeScanResultBean(String SSID, String BSSID, String capabilities, int level,
            int frequency, String extra) {
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.capabilities = capabilities;
        this.level = level;
        this.frequency = frequency;
    }

    /**
     * 带家庭名字，最后一个参数不使用
     */
    public HomeScanResultBean(String name, String SSID, String BSSID, String capabilities,
            int level, int frequency, String extra) {
        this.name = name;
        this.SSID = SSID;
        this.BSSID = BSSID;
        this.capabilities = capabilities;
        this.level = level;
        this.frequency = frequency;
    }

    /**
     * capabilities must be non-null. WEP is checked before WPA, so a string holding both gives
     * TYPE_WEP. For example, "[WPA2-PSK-CCMP][ESS]" gives TYPE_WPA, and a string with neither word
     * gives TYPE_NO_PASSWD.
     */
    public int getEncryption() {
        return (this.capabilities.contains("WEP")) ? TYPE_WEP
                : (this.capabilities.contains("WPA")) ? TYPE_WPA : TYPE_NO_PASSWD;
    }

    @Override
    public String toString() {
        return "HomeScanResultBean [id=" + id + ", shareFileCount=" + shareFileCount + ", type="
                + type + ", time=" + time + ", name=" + name + ", SSID=" + SSID + ", BSSID="
                + BSSID + ", capabilities=" + capabilities + ", level=" + level + ", frequency="
                + frequency + "]";
    }
}
