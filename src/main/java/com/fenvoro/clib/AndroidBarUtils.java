/*
 * Instance wrappers that log and then forward status bar color and visibility changes for a given
 * activity to BarUtils.
 */
package com.fenvoro.clib;

import android.app.Activity;
import android.util.Log;

import com.blankj.utilcode.util.BarUtils;

public class AndroidBarUtils {
    public void setStatusBarColor(Activity activity, int color){
        Log.d("修改statusColor", color+"color");
        Log.d("修改statusColor", activity+"active");
        BarUtils.setStatusBarColor(activity, color);
    }
    public void setStatusBarVisibility(Activity activity, boolean isVisible){
        Log.d("修改statusVisibility", "成功");
        BarUtils.setStatusBarVisibility(activity, isVisible);
    }
}
