package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which is not rebuilt here. It is a plain
 * FrameLayout built for an activity; the engine's lifecycle is kept as plain state, and a message
 * to the game is only logged, so that a run can read what the game would receive.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private boolean mRunning;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void resume() {
        mRunning = true;
        Log.i("Unity", "resume");
    }

    public void pause() {
        mRunning = false;
        Log.i("Unity", "pause");
    }

    public void destroy() {
        mRunning = false;
        Log.i("Unity", "destroy");
    }
}
