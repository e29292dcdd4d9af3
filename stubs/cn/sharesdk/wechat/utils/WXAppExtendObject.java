package cn.sharesdk.wechat.utils;

/**
 * Stand-in for ShareSDK's WeChat app-extend object: the extra information that an app shares.
 */
public class WXAppExtendObject {
    public String extInfo;
}
