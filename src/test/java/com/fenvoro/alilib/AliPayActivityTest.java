/*
 * Robolectric tests of the Alipay path, with AliPay called as the game calls it. Each test checks
 * the latest toast and that exactly one message reached the object Shop through OnAliPay. PayTask
 * answers with the unpaid status unless answerWith has set another one.
 */
package com.fenvoro.alilib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.fenvoro.unitylib.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AliPayActivityTest {
    /**
     * Sets up the game's launch activity before each test, so an activity is running when the game
     * asks to pay.
     */
    private final SplashActivity game = Robolectric.setupActivity(SplashActivity.class);

    /** Pays as the game does and waits, on the main thread, for the answer to reach the game. */
    private String pay() throws InterruptedException {
        new AliPayActivity().AliPay("app_id=1&biz_content={}", "Shop", "OnAliPay");
        // Polls at most 250 times at 20 ms, about 5 seconds, and drains the main looper each
        // round. It stops early once a Unity log line names OnAliPay. A timeout passes silently
        // and leaves the asserts to fail.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("Unity").stream()
                .noneMatch(l -> l.msg.contains("OnAliPay")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Counts exact log lines, so a message sent twice counts 2 and fails the check for 1.
     */
    private static long sentToGame(String message) {
        return ShadowLog.getLogsForTag("Unity").stream()
                .filter(l -> l.msg.equals("UnitySendMessage Shop.OnAliPay(" + message + ")")).count();
    }

    @Test
    public void unpaidAnswerTellsGameOfFailure() throws Exception {
        assertEquals("支付失败", pay());
        assertEquals(1, sentToGame("支付失败"));
    }

    @Test
    public void status9000TellsGameOfSuccess() throws Exception {
        // The status is static, so it is reset in finally to keep it from reaching later tests.
        PayTask.answerWith("9000");
        try {
            assertEquals("支付成功", pay());
            assertEquals(1, sentToGame("支付成功"));
        } finally {
            PayTask.answerWith(null);
        }
    }
}
