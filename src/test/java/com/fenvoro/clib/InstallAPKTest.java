/*
 * Robolectric tests of InstallAPK. After Init with an activity, each installApk call is judged by
 * the activity it starts and the toast it shows. A file under the app's files directory should
 * start a view intent on a content URI with read permission granted. A file outside that
 * directory, or one that doesn't exist, should start nothing.
 */
package com.fenvoro.clib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvoro.unitylib.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallAPKTest {
    private final SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);

    @Test
    public void installsApkThroughFileProviderOrToastsError() throws Exception {
        File apk = new File(activity.getFilesDir(), "update.apk");
        // One byte is enough: the test checks only the file's place, not its content.
        Files.write(apk.toPath(), new byte[] {1});
        InstallAPK.instance().Init(activity);
        InstallAPK.instance().installApk(apk.getPath());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // update.apk in getFilesDir must map to the files/ path under the knowAR provider
        // authority.
        assertEquals("content://com.fenvoro.knowAR.fileprovider/files/update.apk", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("/files/update.apk", ShadowToast.getTextOfLatestToast());

        // A temp file lies outside getFilesDir, so no content URI is made for it. No activity may
        // start, and the toast must name the file.
        File outside = Files.createTempFile("outside", ".apk").toFile();
        InstallAPK.instance().installApk(outside.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(outside.getName()));
    }

    @Test
    public void missingFileStartsNothing() {
        InstallAPK.instance().Init(activity);
        InstallAPK.instance().installApk(new File(activity.getFilesDir(), "none.apk").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The latest toast still reads init, so a missing file adds no toast of its own.
        assertEquals("init", ShadowToast.getTextOfLatestToast());
    }
}
