/*
 * Runs the download flow end to end. Before each test, UpdateServer is started on a free loopback
 * port with a small fixed APK, and BackgroundThread is pointed at its update info through a system
 * property. Each test opens the app on a phone that passes the checks and taps the main button;
 * after idle, the kept preferences and the shadow DownloadManager's requests show what was fetched
 * and enqueued. The tests then act as the system: they write the file, set status and byte counts,
 * notify the download's content URI and broadcast ACTION_DOWNLOAD_COMPLETE. Then they check
 * progress, the installer intent and the button. The @After stops the server and clears the
 * property, so no test sees another's server.
 */
package com.mitara.home.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitara.home.downloader.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Download, progress, download complete and the Install button, against the stubs/ update server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Any bytes will do, since only their MD5 and length are compared.
     */
    private static final byte[] APK = "an apk's bytes".getBytes();
    /**
     * The kept MD5 comes from the server's JSON, so the first test passes only if Utils.toMD5
     * gives the same string for these bytes as the server's lowercase hex digest.
     */
    private static final String APK_MD5 = Utils.toMD5(APK);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String apkUrl;

    @Before
    public void startServer() throws Exception {
        File apk = folder.newFile("home.apk");
        Files.write(apk.toPath(), APK);
        // The chosen port is only known from the started server, so both URLs come from
        // baseUrl(server); "2.0" and "20" are what the kept version assertions expect.
        server = UpdateServer.start(apk, "2.0", "20", 0);
        apkUrl = UpdateServer.baseUrl(server) + "/launcher/home.apk";
        // Set before any activity opens, so the app's first fetch goes to this server.
        System.setProperty(BackgroundThread.UPDATE_URL_PROPERTY, UpdateServer.baseUrl(server) + UpdateServer.UPDATE_INFO_PATH);
    }

    @After
    public void stop() {
        AppHost.close();
        server.stop(0);
        System.clearProperty(BackgroundThread.UPDATE_URL_PROPERTY);
    }

    private MainActivity openAndTapDownload(int network) {
        // Network is set before openApp so it is in place at the tap; openApp(true, true) passes
        // both phone checks, so the button offers Download.
        AppHost.network(network);
        MainActivity activity = AppHost.openApp(true, true);
        activity.findViewById(R.id.click_button).performClick();
        // Lets the worker fetch the update info and the main thread act on it before the caller
        // asserts.
        AppHost.idle();
        return activity;
    }

    private int requestCount() {
        return ((ShadowDownloadManager) shadowOf(AppHost.downloadManager())).getRequestCount();
    }

    @Test
    public void downloadOnWifiFetchesUpdateInfoAndEnqueuesApk() {
        MainActivity activity = openAndTapDownload(ConnectivityManager.TYPE_WIFI);

        assertEquals(APK_MD5, AppHost.kept(DataPreferences.MD5));
        assertEquals(apkUrl, AppHost.kept(DataPreferences.DOWNLOAD_URI));
        assertEquals("2.0", AppHost.kept(DataPreferences.VERSION_NAME));
        assertEquals("20", AppHost.kept(DataPreferences.VERSION_CODE));
        // The id is kept as a string, and the request under it must fetch the url from the update
        // info.
        long id = Long.parseLong(AppHost.kept(DataPreferences.DOWNLOAD_ID));
        assertEquals(apkUrl, AppHost.request(id).getUri().toString());
        assertTrue(AppHost.shown(activity, R.id.btn_downloading_layout));
    }

    @Test
    public void downloadWithoutNetworkToastsAndRequestsNothing() {
        // -1 leaves no active network, so nothing may be enqueued.
        openAndTapDownload(-1);

        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requestCount());
    }

    @Test
    public void downloadOnMobileDataAsksFirst() {
        MainActivity activity = openAndTapDownload(ConnectivityManager.TYPE_MOBILE);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Declining first must enqueue nothing; then the same button is tapped again, and
        // accepting must enqueue exactly one request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(0, requestCount());

        activity.findViewById(R.id.click_button).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1, requestCount());
    }

    @Test
    public void unreachableServerUsesKeptUpdateInfo() {
        // Stopped before the tap so the fetch fails, and the app must fall back on the MD5 and URI
        // saved here.
        server.stop(0);
        DataPreferences.save(AppHost.app(), DataPreferences.MD5, APK_MD5);
        DataPreferences.save(AppHost.app(), DataPreferences.DOWNLOAD_URI, "http://localhost/kept.apk");

        openAndTapDownload(ConnectivityManager.TYPE_WIFI);

        long id = Long.parseLong(AppHost.kept(DataPreferences.DOWNLOAD_ID));
        assertEquals("http://localhost/kept.apk", AppHost.request(id).getUri().toString());
    }

    /** Does the host's part of a download: writes the file and sets the request's record. */
    private long download(int status, long total, long soFar, byte[] content) throws Exception {
        long id = Long.parseLong(AppHost.kept(DataPreferences.DOWNLOAD_ID));
        ShadowDownloadManager.ShadowRequest request = AppHost.request(id);
        // Null content skips the file, which is how completeDownload plays a missing file.
        if (content != null) {
            File file = new File(request.getDestination().getPath());
            // The destination is the file URI the app set on the request; its folder may not exist
            // yet on the test machine.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
        }
        request.setStatus(status);
        request.setTotalSize(total);
        request.setBytesSoFar(soFar);
        // This change notification on the download's URI is what moves the progress views in
        // progressFollowsByteCounts; the app's query then reads the counts set above.
        AppHost.app().getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
        AppHost.idle();
        return id;
    }

    private long completeDownload(int status, byte[] content) throws Exception {
        // Total and so far both equal the APK length, so the record reads as fully downloaded.
        long id = download(status, APK.length, APK.length, content);
        AppHost.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.idle();
        return id;
    }

    @Test
    public void progressFollowsByteCounts() throws Exception {
        MainActivity activity = openAndTapDownload(ConnectivityManager.TYPE_WIFI);

        // 4 MiB total and 1 MiB so far: 1/4 gives 25, and the text shows whole megabytes, "1 MB of
        // 4 MB".
        download(DownloadManager.STATUS_RUNNING, 4L << 20, 1L << 20, null);

        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("25% (1 MB of 4 MB)", ((TextView) activity.findViewById(R.id.progress_bar_info)).getText().toString());
    }

    private static void assertInstallerOpened(File apk) {
        // getNextStartedActivity takes the intent off a queue, so each call sees the next started
        // activity or null.
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        // The APK MIME type with ACTION_VIEW is what makes the system open its package installer.
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void completeWithMatchingMd5OpensInstallerAndShowsInstall() throws Exception {
        MainActivity activity = openAndTapDownload(ConnectivityManager.TYPE_WIFI);

        long id = completeDownload(DownloadManager.STATUS_SUCCESSFUL, APK);

        assertInstallerOpened(new File(AppHost.request(id).getDestination().getPath()));
        assertEquals("Install Home", AppHost.buttonText(activity));
        assertFalse(AppHost.shown(activity, R.id.btn_downloading_layout));
    }

    @Test
    public void wrongMd5MissingFileOrFailureDropsTheDownload() throws Exception {
        // Three ways completion must fail: a file whose MD5 differs, no file at all, and a failed
        // status.
        assertCompleteDropsTheDownload(DownloadManager.STATUS_SUCCESSFUL, "other bytes".getBytes());
        assertCompleteDropsTheDownload(DownloadManager.STATUS_SUCCESSFUL, null);
        assertCompleteDropsTheDownload(DownloadManager.STATUS_FAILED, null);
    }

    private void assertCompleteDropsTheDownload(int status, byte[] content) throws Exception {
        // Each case opens and closes its own activity, so the three run one after another in one
        // test; the @After close then finds no controller and does nothing.
        MainActivity activity = openAndTapDownload(ConnectivityManager.TYPE_WIFI);
        long id = completeDownload(status, content);

        assertNull(AppHost.kept(DataPreferences.DOWNLOAD_ID));
        // The app must remove the request from DownloadManager too, not only forget its id.
        assertNull(AppHost.request(id));
        assertEquals("Download", AppHost.buttonText(activity));
        assertTrue(AppHost.shown(activity, R.id.click_button));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        AppHost.close();
    }

    @Test
    public void installButtonOpensInstallerOrDropsRecordWhenFileIsGone() throws Exception {
        MainActivity activity = openAndTapDownload(ConnectivityManager.TYPE_WIFI);
        long id = completeDownload(DownloadManager.STATUS_SUCCESSFUL, APK);
        File apk = new File(AppHost.request(id).getDestination().getPath());
        // Clears the installer intent started on completion, so the next assertion sees only what
        // the button starts.
        shadowOf(AppHost.app()).clearNextStartedActivities();

        activity.findViewById(R.id.click_button).performClick();
        assertInstallerOpened(apk);

        // With the file gone, the tap must start nothing and forget the kept download instead.
        apk.delete();
        activity.findViewById(R.id.click_button).performClick();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertNull(AppHost.kept(DataPreferences.DOWNLOAD_ID));
        assertEquals("Download", AppHost.buttonText(activity));
    }
}
