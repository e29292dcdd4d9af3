/*
 * Starts an Alipay payment for a Unity caller and reports the outcome back to a named Unity
 * object. AliPay stores the callback target and runs PayTask.payV2 on a new background thread. The
 * result map is then posted to a main-looper Handler, which compares resultStatus with "9000",
 * shows a toast and calls UnitySendMessage with the success or failure text. The callback names
 * are shared fields read only when a result arrives, so a second AliPay call before the first
 * result is delivered sends both results to the latest target.
 */
package com.fenvoro.alilib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Map;

public class AliPayActivity extends Activity {
    /**
     * Set as msg.what, but handleMessage never checks it, so every message on mHandler is treated
     * as a pay result.
     */
    private static final int SDK_PAY_FLAG = 1;


    //结果
    private static final String RESULT_SUCCESS = "9000";

    private static final String TIP_PAY_FAILED = "支付失败";
    private static final String TIP_PAY_SUCCESS = "支付成功";

    private String CallAliObjName;
    private String CallAliFuncName;
    private Activity _unityActivity;

    /**
     * Reads UnityPlayer's static currentActivity by reflection once and caches it; if any lookup
     * fails the field stays null and the lookup is retried on the next call.
     */
    Activity getActivity() {
        if(_unityActivity==null) {
            try {
                Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
                Field fld = cls.getDeclaredField("currentActivity");
                _unityActivity = (Activity)fld.get(cls);
            } catch(ClassNotFoundException e) {
            } catch(NoSuchFieldException e) {
            } catch(IllegalAccessException e) {
            }
        }

        return _unityActivity;
    }

    /**
     * Bound to the main looper so the toast and the Unity message run on the UI thread, while
     * payV2 blocks on the worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            Log.d("message",payResult.toString());
            String resultStatus = payResult.getResultStatus();
            //支付回调结果、根据resultStatus结果来判断
            if (TextUtils.equals(resultStatus, RESULT_SUCCESS)){
                Toast.makeText(getActivity(), TIP_PAY_SUCCESS, Toast.LENGTH_SHORT).show();
                UnityPlayer.UnitySendMessage(CallAliObjName, CallAliFuncName, TIP_PAY_SUCCESS);
            }else{
                Toast.makeText(getActivity(), TIP_PAY_FAILED, Toast.LENGTH_SHORT).show();
                UnityPlayer.UnitySendMessage(CallAliObjName, CallAliFuncName, TIP_PAY_FAILED);
            }
        };
    };



   @Override
    protected void onCreate(Bundle savedInstanceState) {
       // The SDK environment is switched to sandbox before the activity finishes creating.
       EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
       super.onCreate(savedInstanceState);
    }

    /**
     *
     *调用阿里支付sdk
     * @param orderInfo unity传过来的支付信息
     * @param objName   unity物体的名字，用户完成后的回调
     * @param funcName  回调的函数名称
     */
    public void AliPay(final String orderInfo, String objName, String funcName){
        CallAliObjName = objName;
        CallAliFuncName = funcName;

        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because payV2 blocks until the payment flow ends and
                // returns its result map.
                PayTask alipay = new PayTask(getActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // Each AliPay call starts its own unpooled thread.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
