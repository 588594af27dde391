/*
 * Drives the app under Robolectric for the tests. It builds MainActivity from the package's launch
 * intent and sets it up, shapes the emulated phone (screen qualifiers, GL ES version,
 * connectivity, installed packages), and reads the app's DownloadManager records and kept
 * preferences. The single ActivityController lives in a static field, so openApp comes before
 * close, and each test class calls close in its teardown. Tests set network and packages before
 * openApp. Then they call idle after each action, so work passed between the main thread and
 * BackgroundThread is done before they assert.
 */
package com.mitara.home.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part in the tests: the phone, its network and packages, and waiting for the app's threads. */
final class AppHost {
    /**
     * Holds only one activity at a time; openApp replaces it without closing the one before.
     */
    private static ActivityController<MainActivity> controller;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the app as a launcher does, on a phone with OpenGL ES 2.0 and/or a 1080 px wide screen. */
    static MainActivity openApp(boolean openGl2, boolean wideScreen) {
        if (wideScreen) {
            // Set before the activity is built, so its resources and display already have the wide
            // configuration; without it the resolution check fails, as OpenAppTest shows.
            RuntimeEnvironment.setQualifiers("w1080dp-h1920dp");
        }
        // The manifest's launcher intent, so the activity starts with the same action and category
        // a home screen would send.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        if (openGl2) {
            ConfigurationInfo info = new ConfigurationInfo();
            // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the
            // lower, so this value is 2.0.
            info.reqGlEsVersion = 0x20000;
            // Set on the ActivityManager before setup, so it is in place when the activity's
            // create and resume steps run.
            shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE))
                    .setDeviceConfigurationInfo(info);
        }
        // setup runs create, start, postCreate, resume and visible in order.
        controller.setup();
        // Without this, package added and removed broadcasts, whose data has the package scheme,
        // would not match these filters, since a filter with no schemes only matches intents
        // without data.
        registerManifestDataSchemes();
        return controller.get();
    }

    /** Robolectric registers the manifest's receivers with their actions only: add the data schemes that the manifest gives. */
    private static void registerManifestDataSchemes() {
        for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
            // The component is rebuilt from the receiver's class to find its manifest entry and
            // the filters declared there.
            ComponentName component = new ComponentName(app(), registered.broadcastReceiver.getClass());
            for (IntentFilter filter : shadowOf(app().getPackageManager()).getIntentFiltersForReceiver(component)) {
                for (int i = 0; i < filter.countDataSchemes(); i++) {
                    // The check keeps a scheme from being added twice when openApp runs again in
                    // the same test.
                    if (!registered.intentFilter.hasDataScheme(filter.getDataScheme(i))) {
                        registered.intentFilter.addDataScheme(filter.getDataScheme(i));
                    }
                }
            }
        }
    }

    static void close() {
        if (controller != null) {
            // Tears down in lifecycle order, then nulls the field so a second close, as after
            // assertCompleteDropsTheDownload in DownloadTest, does nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Connects Wi-Fi or mobile data (ConnectivityManager.TYPE_*), or nothing for -1. */
    static void network(int type) {
        // Both types get a fresh record on every call, so an earlier call's connection doesn't
        // linger, and only the type that matches is connected. Example: network(TYPE_MOBILE)
        // leaves Wi-Fi disconnected and makes mobile active; -1 matches neither, so both are
        // disconnected and there is no active network.
        NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, type);
        NetworkInfo mobile = networkInfo(ConnectivityManager.TYPE_MOBILE, type);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi
                : type == ConnectivityManager.TYPE_MOBILE ? mobile : null);
    }

    private static NetworkInfo networkInfo(int type, int connected) {
        boolean on = type == connected;
        // Subtype 0 and available true for both, so only the connected state tells the two cases
        // apart.
        return ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    static void installPackage(String packageName) {
        // Registers a bare package with no activities, enough for the app to find the package by
        // name.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static ComponentName installLauncherActivity(String packageName, String activity) {
        installPackage(packageName);
        ComponentName component = new ComponentName(packageName, activity);
        // The activity plus its MAIN/LAUNCHER filter let the package manager build a launch intent
        // for this package that names the component.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Runs what the main thread and the app's worker thread have queued, until both are idle. */
    static void idle() {
        // Several rounds because a task on one looper can post to the other: the main thread posts
        // work to the worker, whose result comes back to the main thread. The last main-looper
        // pass runs what the final worker pass posted. A chain of more hops than this would stay
        // queued.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(BackgroundThread.getHandler().getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DownloadManager downloadManager() {
        // Goes through the app's own DownloadChecker, so tests see the manager the app enqueues
        // on.
        return DownloadChecker.getDownloadManager(app());
    }

    static ShadowDownloadManager.ShadowRequest request(long id) {
        // Gives null once the app has removed the download; DownloadTest uses that to check a
        // dropped download.
        DownloadManager.Request request = ((ShadowDownloadManager) Shadow.extract(downloadManager())).getRequest(id);
        return request == null ? null : Shadow.extract(request);
    }

    static String kept(String key) {
        // null when the key was never saved or has been removed.
        return DataPreferences.read(app(), key, null);
    }

    static String buttonText(MainActivity activity) {
        // Compared as a String because getText returns a CharSequence.
        return ((TextView) activity.findViewById(R.id.click_button)).getText().toString();
    }

    static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // isShown is false if the view or any parent isn't VISIBLE, so this also follows layouts
        // that are swapped out around the view.
        return view != null && view.isShown();
    }
}
