/*
 * Robolectric tests of the WeChat paths. The first builds a pay request through MainActivity and
 * reads back its private req field. It then has the SDK's own sender deliver a cancelled PayResp
 * to WXPayEntryActivity and checks that the game received -2. The second drives WXEntryActivity's
 * two message hooks. A message from WeChat should start SplashActivity, and a message shown should
 * toast its extInfo only when it carries a WXAppExtendObject.
 */
package com.fenvoro.knowAR.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.fenvoro.unitylib.SplashActivity;
import com.fenvoro.wxlib.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private final SplashActivity game = Robolectric.setupActivity(SplashActivity.class);

    @Test
    public void payRequestAndWeChatsAnswerReachTheGame() throws Exception {
        MainActivity wx = new MainActivity();
        // Called twice with different ids. The assert below expects the first id to remain, so a
        // second init must not replace APP_ID.
        wx.WechatInit("wxappid1", game);
        wx.WechatInit("wxappid2", game);
        assertEquals("wxappid1", MainActivity.APP_ID);
        // No WeChat package exists in the test environment, so this must be false.
        assertFalse(wx.IsWechatInstalled());

        wx.WeChatPayReq("wxappid1", "partner", "prepay", "nonce", "1700000000", "sign", "Shop", "OnWxPay");
        // req is private, so reflection reads the PayReq that WeChatPayReq built.
        Field field = MainActivity.class.getDeclaredField("req");
        field.setAccessible(true);
        PayReq req = (PayReq) field.get(wx);
        // Checks that each argument lands in the right field; packageValue is always the fixed
        // text Sign=WXPay.
        assertEquals("partner|prepay|nonce|1700000000|sign|Sign=WXPay", String.join("|",
                req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.sign, req.packageValue));
        assertTrue(req.checkArgs());

        // WeChat answers the way its SDK sends: a cancelled payment carries error code -2.
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        resp.prepayId = "prepay";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The SDK's handleIntent checks for this token before it reads the answer from the bundle.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send works by starting an activity, so the started intent is taken from the application
        // shadow and replayed into a new WXPayEntryActivity.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(l -> l.msg.equals("UnitySendMessage Shop.OnWxPay(-2)")));
        // onResp must end with finish once it has passed the code on.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void messagesFromWeChatOpenTheAppOrShowExtInfo() {
        WXEntryActivity entry = Robolectric.setupActivity(WXEntryActivity.class);
        // The message carries no object; only the activity it starts is checked.
        entry.onGetMessageFromWXReq(new WXMediaMessage());
        Intent launch = shadowOf(entry).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        WXMediaMessage message = new WXMediaMessage();
        entry.onShowMessageFromWXReq(message);
        // With no mediaObject, nothing is toasted; only a WXAppExtendObject's extInfo is shown.
        assertNull(ShadowToast.getLatestToast());
        WXAppExtendObject extend = new WXAppExtendObject();
        extend.extInfo = "level=3";
        message.mediaObject = extend;
        entry.onShowMessageFromWXReq(message);
        assertEquals("level=3", ShadowToast.getTextOfLatestToast());
    }
}
