/*
 * Robolectric tests of SplashActivity. They check the layout, with the splash image inside the
 * Unity player, and the removal of that image. They check how the back key is handled, and the
 * status-bar colour and visibility the game sets through the activity and through AndroidBarUtils.
 */
package com.fenvoro.unitylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.blankj.utilcode.util.BarUtils;
import com.fenvoro.clib.AndroidBarUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);

    @Test
    public void launchShowsSplashOverPlayerUntilHidden() {
        UnityPlayer player = activity.mUnityPlayer;
        // The player must be the first view in the content frame, and creating it made this
        // activity UnityPlayer.currentActivity.
        assertSame(player, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity, UnityPlayer.currentActivity);
        // resume in the log shows that the activity's resume reached the player.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("resume")));
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        // The splash is the player's first child: an ImageView as wide as the player, with the
        // screen drawable loaded as a bitmap background.
        ImageView splash = (ImageView) player.getChildAt(0);
        assertEquals(player.getWidth(), splash.getWidth());
        assertEquals(com.fenvoro.clib.R.drawable.screen, shadowOf(splash.getBackground()).getCreatedFromResId());
        assertTrue(splash.getBackground() instanceof BitmapDrawable);

        // After a view is added to the player and removed again, no children remain, so the splash
        // left when the other view arrived. hideSplash afterwards must change nothing and must not
        // throw.
        UnityPlayer child = new UnityPlayer(activity);
        player.addView(child);
        player.removeView(child);
        assertEquals(0, player.getChildCount());
        activity.hideSplash();
        assertEquals(0, player.getChildCount());
    }

    @Test
    public void backKeyGoesToTheGame() {
        // The key-down is consumed but sends nothing; the game hears of back only on the key-up.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().noneMatch(l -> l.msg.contains("OnBackCallback")));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Back must not finish the activity. Instead, BackComponent gets OnBackCallback with an
        // empty message.
        assertFalse(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(l -> l.msg.equals("UnitySendMessage BackComponent.OnBackCallback()")));

        // Other keys return false here.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void gameSetsStatusBarColourAndVisibility() {
        activity.setStatusBarColor(Color.RED);
        // The colour goes on a view tagged TAG_STATUS_BAR in the decor view. The same drawable is
        // read after the second call, so both setStatusBarColor paths must reuse that one view.
        ColorDrawable bar = (ColorDrawable) activity.getWindow().getDecorView()
                .findViewWithTag("TAG_STATUS_BAR").getBackground();
        assertEquals(Color.RED, bar.getColor());
        new AndroidBarUtils().setStatusBarColor(activity, Color.BLUE);
        assertEquals(Color.BLUE, bar.getColor());

        // BarUtils reads visibility from the window's fullscreen flag.
        new AndroidBarUtils().setStatusBarVisibility(activity, true);
        assertTrue(BarUtils.isStatusBarVisible(activity));
        new AndroidBarUtils().setStatusBarVisibility(activity, false);
        assertFalse(BarUtils.isStatusBarVisible(activity));
    }
}
