/*
 * Hands WeChat's answer to a pay request on to the Unity game as the answer's error code in text,
 * then closes itself. The answer may start the activity or reach one already running, and both
 * paths go through handleIntent, which calls back onResp. The target object and method sit in two
 * static fields, which must be set before WeChat answers.
 */
package com.fenvoro.knowAR.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvoro.wxlib.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

/**
 * WeChat starts this activity with its answer to a pay request; the result code goes to the game
 * object and method that WeChatPayReq named.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Static, so an answer arriving in a new instance still finds the target that the pay request
     * set; both start as null.
     */
    public static String GameObjectName;
    public static String CallBackFuncName;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, MainActivity.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode goes as decimal text: a cancelled payment arrives as -2. finish then closes this
        // screen, which has no content of its own.
        UnityPlayer.UnitySendMessage(GameObjectName, CallBackFuncName, String.valueOf(resp.errCode));
        finish();
    }
}
