/*
 * Checks which screen MainActivity shows right after openApp. That depends on the emulated phone's
 * GL version and width, on whether the launcher or home package is installed, and on a download id
 * kept in preferences. Each test sets up the host before opening, and AppHost.close in @After
 * tears the activity down.
 */
package com.mitara.home.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening the app shows the screen that matches the phone, its packages and a kept download. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    @After
    public void close() {
        AppHost.close();
    }

    @Test
    public void phoneCheckScreenMarksEachCheck() {
        // GL ES 2.0 with the default width: the GL check passes and the resolution check fails, so
        // both marks are tested in one run.
        MainActivity activity = AppHost.openApp(true, false);

        assertMark(activity, R.id.check_item_gl, R.drawable.green_icon);
        assertMark(activity, R.id.check_item_resolution, R.drawable.red_icon);
    }

    private static void assertMark(MainActivity activity, int item, int icon) {
        TextView view = activity.findViewById(item);
        // Index 0 is the left compound drawable; the shadow records which resource the drawable
        // was made from.
        assertEquals(icon, shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void passingPhoneShowsDownload() {
        MainActivity activity = AppHost.openApp(true, true);

        TextView button = activity.findViewById(R.id.click_button);
        assertEquals("Download", button.getText().toString());
        assertTrue(button.isShown() && button.isEnabled());
        assertFalse(AppHost.shown(activity, R.id.btn_downloading_layout));
    }

    @Test
    public void launcherInstalledShowsDisabledInstall() {
        // Only the launcher package is installed, not the home one, which must give a disabled
        // Install button.
        AppHost.installPackage(Utils.LAUNCHER_PKG);
        MainActivity activity = AppHost.openApp(true, true);

        TextView button = activity.findViewById(R.id.click_button);
        assertEquals("Install Home", button.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void homeInstalledShowsStart() {
        AppHost.installPackage(Utils.HOME_PKG);
        MainActivity activity = AppHost.openApp(true, true);

        assertEquals("Start Home", AppHost.buttonText(activity));
    }

    @Test
    public void keptRunningDownloadShowsProgress() {
        // Enqueued through the manager the app uses, so the app's query on start finds this record
        // by the id saved below.
        long id = AppHost.downloadManager().enqueue(new DownloadManager.Request(Uri.parse("http://localhost/home.apk")));
        AppHost.request(id).setStatus(DownloadManager.STATUS_RUNNING);
        // The id is kept as a string, the same form the app writes.
        DataPreferences.save(AppHost.app(), DataPreferences.DOWNLOAD_ID, "" + id);

        MainActivity activity = AppHost.openApp(true, true);

        // A running download shows the progress layout in place of the button.
        assertTrue(AppHost.shown(activity, R.id.btn_downloading_layout));
        assertFalse(AppHost.shown(activity, R.id.click_button));
    }
}
