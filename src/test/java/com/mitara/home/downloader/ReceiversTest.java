/*
 * Sends the broadcasts the app's receivers listen for to an open MainActivity, then checks the
 * button text, the kept download id and toasts. These are package added and removed with a package
 * data URI, and a connectivity change. Package broadcasts only reach the manifest receivers
 * because AppHost.openApp copies the manifest's data schemes onto their filters. Each broadcast is
 * followed by idle, so the receiver's work and any UI update finish before the assertions.
 */
package com.mitara.home.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home app installed or removed, the Start button, and the network lost. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @After
    public void close() {
        AppHost.close();
    }

    private static void sendPackageBroadcast(String action, String packageName) {
        // Uri.fromParts gives a package-scheme URI naming the package, as the system sends;
        // EXTRA_REPLACING false marks a fresh install or removal rather than an update.
        AppHost.app().sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_REPLACING, false));
        AppHost.idle();
    }

    @Test
    public void homeInstalledShowsStartAndRemovedShowsDownload() {
        MainActivity activity = AppHost.openApp(true, true);
        // A kept id stands for a pending download, which the home app's arrival must drop.
        DataPreferences.save(activity, DataPreferences.DOWNLOAD_ID, "7");

        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, Utils.HOME_PKG);
        assertEquals("Start Home", AppHost.buttonText(activity));
        assertNull(AppHost.kept(DataPreferences.DOWNLOAD_ID));

        // Saved again so that removal is shown to clear it as well.
        DataPreferences.save(activity, DataPreferences.DOWNLOAD_ID, "8");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, Utils.HOME_PKG);
        assertEquals("Download", AppHost.buttonText(activity));
        assertNull(AppHost.kept(DataPreferences.DOWNLOAD_ID));
    }

    @Test
    public void otherPackagesChangeNothing() {
        MainActivity activity = AppHost.openApp(true, true);
        DataPreferences.save(activity, DataPreferences.DOWNLOAD_ID, "7");

        // Other package names must leave both the button and the kept id as they were.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");

        assertEquals("Download", AppHost.buttonText(activity));
        assertEquals("7", AppHost.kept(DataPreferences.DOWNLOAD_ID));
    }

    @Test
    public void startButtonLaunchesHomeApp() {
        // The home package needs a MAIN/LAUNCHER activity for a launch intent to exist; the
        // component returned is what the started intent must name.
        ComponentName launcher = AppHost.installLauncherActivity(Utils.HOME_PKG, "com.mitara.home.Launcher");
        MainActivity activity = AppHost.openApp(true, true);

        activity.findViewById(R.id.click_button).performClick();

        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(launcher, intent.getComponent());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        // Compared with equals, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, intent.getFlags());
    }

    @Test
    public void networkLostWhileOpenToasts() {
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        AppHost.openApp(true, true);

        // Network switched off after opening; the broadcast that follows is what makes the app
        // look at it again.
        AppHost.network(-1);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();

        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }
}
