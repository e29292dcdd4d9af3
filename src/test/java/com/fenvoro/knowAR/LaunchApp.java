/*
 * Launches the app the way a home screen would and prints what it shows. Running the test fails
 * only if no activity resolves or the activity throws while starting, since it asserts nothing.
 * Its output, one line per view, is for reading.
 */
package com.fenvoro.knowAR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start (README): resolves the MAIN/LAUNCHER intent for this package as the home screen
 * does, starts that activity under Robolectric and prints the view tree that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // Takes the first match. With no launcher activity for the package, get(0) throws
        // IndexOutOfBoundsException.
        String name = found.get(0).activityInfo.name;
        System.out.println("Launching " + name);
        // setClassName gives the intent a component, so the activity's getIntent matches what it
        // is started with. setup runs create, start, resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent.setClassName(BuildConfig.APPLICATION_ID, name))
                .setup().get();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        Drawable drawable = view.getBackground();
        // getCreatedFromResId gives the resource the drawable was loaded from. The resId > 0 check
        // below skips drawables with no known resource.
        int resId = drawable != null ? shadowOf(drawable).getCreatedFromResId() : 0;
        String background = "";
        if (drawable instanceof ColorDrawable) {
            // %08X prints alpha and then RGB, so opaque red prints as #FFFF0000.
            background = String.format(" background=#%08X", ((ColorDrawable) drawable).getColor());
        } else if (resId > 0) {
            background = " background=" + view.getResources().getResourceName(resId);
        }
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight() + background);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Two more spaces per level, so the depth can be read from the indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
