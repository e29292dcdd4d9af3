/*
 * Unity player activity that covers the player view with a full-screen splash image until Unity
 * swaps its content, and that forwards the back key to Unity. onCreate records itself in the
 * static currentActivity, makes the status bar transparent and adds the image to mUnityPlayer. It
 * also listens for child removals, and when the removed child is a UnityPlayer, hideSplash removes
 * the image on the UI thread. The image is held in a static field and cleared once removed, so
 * later hideSplash calls return early.
 */
package com.fenvoro.unitylib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.blankj.utilcode.util.BarUtils;
import com.unity3d.player.UnityPlayer;

public class SplashActivity extends UnityPlayerActivity {
    private static ImageView bgView;
    public static Activity currentActivity;
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentActivity=this;
        adaptStatusBar();
        showSplash();
        mUnityPlayer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
            }
            public void onChildViewRemoved(View parent, View child) {
                System.out.print("getName:"+child.getClass().getName());
                if (child instanceof UnityPlayer) {
                    hideSplash();
                }
            }
        });
    }

    private int getStatusBarHeight(Context context){
       int id= context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(id);
    }

    private void showSplash(){
        try{
            bgView = new ImageView(this);

            // The splash drawable is looked up by the name "screen" at runtime; if it is absent,
            // id is 0 and setBackgroundResource(0) leaves the view without a background.
            int id =getResources().getIdentifier("screen", "drawable",getPackageName());

            bgView.setBackgroundResource(id);

            FrameLayout.LayoutParams windowLp;
            windowLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

            bgView.setLayoutParams(windowLp);

            mUnityPlayer.addView(bgView);
        }catch (Exception e){

        }
    }
    @Override
    public void hideSplash(){
        try{
            // Returns when the splash was never created or has already been removed.
            if(bgView==null){
                return;
            }
            runOnUiThread(new Runnable(){@Override
            public void run(){
                mUnityPlayer.removeView(bgView);//底层视图删除
                bgView=null;
            }});
        }catch (Exception e){
        }
    }

    /**
     * 沉浸式statusbar
     */
    private void adaptStatusBar(){
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT);//状态栏完全透明
    }

    /**
     * 设置statusbar颜色
     * @param statusBarColor
     */
    public void setStatusBarColor(int statusBarColor){
        BarUtils.setStatusBarColor(this, statusBarColor);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        Log.d("哈哈哈哈", "呵呵呵呵呵");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key-down keeps the framework from starting its own back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Log.d("onKeyDown", "1");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key-up is also consumed, so onBackPressed is not reached from the key; instead
        // OnBackCallback on the Unity object BackComponent is called with an empty string.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("onKeyUp", "2");
            UnityPlayer.UnitySendMessage("BackComponent","OnBackCallback","");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }



}
