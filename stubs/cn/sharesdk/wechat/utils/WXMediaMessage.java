package cn.sharesdk.wechat.utils;

/**
 * Stand-in for ShareSDK's WeChat message: the object that it carries.
 */
public class WXMediaMessage {
    public Object mediaObject;
}
