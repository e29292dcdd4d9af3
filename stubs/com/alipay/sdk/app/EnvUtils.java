package com.alipay.sdk.app;

/**
 * Stand-in for the Alipay SDK's environment switch; the chosen environment is only kept.
 */
public class EnvUtils {
    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static EnvEnum sEnv = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        sEnv = env;
    }
}
