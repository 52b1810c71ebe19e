/*
 * Stand-in for the Umeng social SDK's list of share targets; the SDK can't be had here. It has
 * only the targets the app offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, TENCENT, WEIXIN, WEIXIN_CIRCLE, QZONE, QQ, RENREN, SMS, DOUBAN, YIXIN, YIXIN_CIRCLE, EMAIL
}
