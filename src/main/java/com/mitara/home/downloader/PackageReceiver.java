/*
 * Listens for package broadcasts and, when the package named by Utils.HOME_PKG is added or fully
 * removed, clears the stored download record and pushes the matching status to the live
 * MainActivity on its UI thread. Broadcasts that arrive while no activity instance exists are
 * ignored.
 */
package com.mitara.home.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {
    private static final LOG log = LOG.getInstance(PackageReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) { return; }
        log.error("DEBUG", "[" + action + "]");
        // Only add and remove broadcasts are filtered by package; any other action passes straight
        // through and then matches neither branch below.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            if (!Utils.HOME_PKG.equals(packageName)) {
                log.error("DEBUG", "PackageReceiver not home package => [" + packageName + "]");
                return;
            }
        }
        // With no activity instance there is nothing to update, and the stored record is left in
        // place.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            log.error("DEBUG", "MainActivity is null");
            return;
        }

        // A missing or malformed id leaves -1, and that value is still passed to
        // removeDownloadRecord.
        long preDownloadId= -1;
        try {
            String preDownloadIdStr = DataPreferences.read(context, DataPreferences.DOWNLOAD_ID, null);
            preDownloadId = Long.parseLong(preDownloadIdStr);
        } catch (Exception e) { e.printStackTrace(); }

        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // A removal with EXTRA_REPLACING set is the first half of an update and is followed by
            // an add, so it is skipped here.
            if (!isReplacing) {
                log.error("DEBUG", "ACTION_PACKAGE_REMOVED, download id = " + preDownloadId);
                DownloadChecker.removeDownloadRecord(context, preDownloadId);
                mainActivity.updateUIStatusOnUiThread(MainActivity.UI_STATUS_DL);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            log.error("DEBUG", "ACTION_PACKAGE_ADDED, download id = " + preDownloadId);
            DownloadChecker.removeDownloadRecord(context, preDownloadId);
            mainActivity.updateUIStatusOnUiThread(MainActivity.UI_STATUS_INSTALLED);
        }
    }
}
