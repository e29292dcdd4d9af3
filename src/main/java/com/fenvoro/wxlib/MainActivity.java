/*
 * Wraps WeChat payment for a caller that passes an app ID, order fields and callback names.
 * WechatInit must run first, because IsWechatInstalled and WeChatPayReq dereference the wxAPI it
 * creates. WeChatPayReq stores the callback object and function names in static fields of
 * WXPayEntryActivity, fills the reused PayReq and sends it.
 */
package com.fenvoro.wxlib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenvoro.knowAR.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MainActivity extends Activity {

	/**
	 * One PayReq instance is reused, and each payment call overwrites all of its fields before
	 * sending.
	 */
	private PayReq req = new PayReq();
	private IWXAPI wxAPI = null;
	public static  String APP_ID ; 

	private String CallAliObjName;
	private String CallAliFuncName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}


	//>------------------ start of 封装部分---------------------
	//初始化微信AppID 
	public void WechatInit(String AppID , Context _ctx) 
	{		
		// Only the first call creates and registers the API; later calls with a different AppID
		// change nothing, including APP_ID.
		if (wxAPI == null)
		{
		//获取是用的APPID对象
		APP_ID = AppID;
		wxAPI = WXAPIFactory.createWXAPI(_ctx, AppID);
		
		//注册AppID
		wxAPI.registerApp(AppID);
		
		}
	}

	//检测是否安装了微信app
	public boolean IsWechatInstalled()
	{
		return wxAPI.isWXAppInstalled();
	}


	//根据腾讯提供的定单信息参数构建微信支付对象           
	public void WeChatPayReq(  
			String appid, 
			String partnerid, 
			String prepayid, 
			String noncestr,
			String timestamp, 
			String sign,
			String GameObjectName,
			String CallBackFuncName)
	{

		//链接构建返回结果对象
		WXPayEntryActivity.GameObjectName = GameObjectName;
		// The callback target is set before sendReq so the entry activity can find it when the
		// result arrives.
		WXPayEntryActivity.CallBackFuncName = CallBackFuncName;
		req.appId			= appid;
		req.partnerId		= partnerid; //商家信息
		req.prepayId		= prepayid;	 //订单号
		req.packageValue	= "Sign=WXPay";	//获取订单固定字符串
		req.nonceStr		= noncestr;		//获取订单随机字符串
		req.timeStamp		= timestamp;		//时间戳
		req.sign			= sign;		//签名
		//调用微信支付
		wxAPI.sendReq(req);
	}

	
	// Appends the current time in milliseconds to the trade number, or uses the time alone when it is null
	static String BuildTransaction(String trade_NO)
	{
		
	   // For example, trade_NO "T" at time 1234 gives "T1234", and null gives "1234".
	   return (null == trade_NO)? String.valueOf(System.currentTimeMillis()):trade_NO + System.currentTimeMillis();
	}

}
