/*
 * Drives a one-screen flow that checks the device environment, downloads a package through the
 * system download manager, installs it and then launches it. Every screen change goes through
 * setUIByStatus, which maps a UI_STATUS_* code to a setUI2* method that rewires the shared
 * click_button and the progress area. onCreate restores the starting status and, for a running
 * download, attaches a content observer to the downloads provider; progress reaches the views
 * through updateDownloadProgress. The current instance and the observer are held in static fields,
 * so other classes such as PackageReceiver can push status changes from outside.
 */
package com.mitara.home.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity {
    private static final LOG log = LOG.getInstance(MainActivity.class);

    /**
     * Set only in onCreate and never cleared in this class, so it is null until the first onCreate
     * and keeps pointing at the last created instance after onDestroy.
     */
    private static MainActivity myself = null;
    public static MainActivity getInstance() {
        return myself;
    }

    /**
     * Status codes 1 to 7 understood by setUIByStatus; any other value leaves the screen
     * unchanged.
     */
    public static final int UI_STATUS_ENV_ERR = 1;
    public static final int UI_STATUS_DL = 2;
    public static final int UI_STATUS_DL_RUNNING = 3;
    public static final int UI_STATUS_DL_COMPLETE = 4;
    public static final int UI_STATUS_DL_ERR = 5;
    public static final int UI_STATUS_INSTALLED = 6;
    public static final int UI_STATUS_SMARTISAN_PHONE = 7;

    /**
     * Touches views, so it must run on the UI thread; callers on other threads use
     * updateUIStatusOnUiThread. Each state edits whichever layout is currently set, and only
     * UI_STATUS_ENV_ERR replaces the whole content view.
     */
    private void setUIByStatus(int status) {
        log.error("DEBUG", "setUIByStatus = " + status);
        switch (status) {
            case UI_STATUS_ENV_ERR:
                setUI2EnvErr();
                break;
            case UI_STATUS_DL:
                setUI2DL();
                break;
            case UI_STATUS_DL_RUNNING:
                setUI2DL_Running();
                break;
            case UI_STATUS_DL_COMPLETE:
                setUI2DL_Complete();
                break;
            case UI_STATUS_DL_ERR:
                setUI2DL_Err();
                break;
            case UI_STATUS_INSTALLED:
                // The installed state shows the launch button, not an install step.
                setUI2StartUp();
                break;
            case UI_STATUS_SMARTISAN_PHONE:
                setUI2SmartisanPhone();
                break;
            default:
                break;
        }
    }

    /**
     * Posts the change to the UI thread, so broadcast receivers and background callbacks can
     * switch screens without touching views themselves.
     */
    public void updateUIStatusOnUiThread(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUIByStatus(status);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.error("DEBUG", "onCreate !!!");

        // The layout must be set before any setUI2* call, because those methods look up
        // click_button and the progress views in it.
        setContentView(R.layout.main_view);
        MainActivity.myself = this;

        Utils.updateEnv(this);

        // A missing preference leaves -1, and a malformed one makes parseLong throw, which is
        // swallowed and also leaves -1.
        long downloadId = -1;
        try {
            String downloadIdStr = DataPreferences.read(this, DataPreferences.DOWNLOAD_ID, null);
            if (downloadIdStr != null) {
                downloadId = Long.parseLong(downloadIdStr);
            }
        } catch (Exception e) {}
        final int status = Utils.getUIStatus(this);

        // 如果ui需要在下载状态，直接恢复下载过程中的状态--
        if (status == UI_STATUS_DL_RUNNING) {
            // registerDownloadObs runs first so downloadObs is non-null on the next line; if an
            // observer survives from an earlier instance, it is reused and only receives the id.
            registerDownloadObs();
            downloadObs.setDownloadId(downloadId);
        }
        setUIByStatus(status);
    }

    // Download status
    private static DownloadChecker.DownloadObs downloadObs = null;

    /**
     * Static, so the observer outlives a single activity instance; register and unregister keep at
     * most one of them registered from here.
     */
    public DownloadChecker.DownloadObs getDownloadObs() { return downloadObs; }

    /**
     * A second call while an observer exists returns early, so the provider never gets two
     * observers from this method. notifyForDescendants is true, so a change to any row under
     * my_downloads triggers it.
     */
    public void registerDownloadObs() {
        log.error("DEBUG", "registerDownloadObs !!!");
        if (downloadObs != null) {
            log.error("DEBUG", "registerDownloadObs return by downloadObs is not null");
            return;
        }

        downloadObs = new DownloadChecker.DownloadObs(this);
        this.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"),
                true, downloadObs);
    }

    /**
     * Works when nothing is registered; clearing the field lets a later registerDownloadObs create
     * and register a fresh observer.
     */
    public void unregisterDownloadObs() {
        log.error("DEBUG", "unregisterDownloadObs !!!");
        if (downloadObs != null) {
            this.getContentResolver().unregisterContentObserver(downloadObs);
        }
        downloadObs = null;
    }


    //**********************************************************************************************
    private void setUI2EnvErr() {
        // Replaces the whole content view, so click_button and the progress views of main_view are
        // no longer on screen in this state.
        setContentView(R.layout.error_env_layout);

        TextView check_item_gl = findViewById(R.id.check_item_gl);
        // setCompoundDrawables draws with each drawable's current bounds, so the bounds are set to
        // the minimum size first, or the icons would not show. The same green or red instance is
        // shared by both rows.
        Drawable green = getResources().getDrawable(R.drawable.green_icon);
        green.setBounds(0, 0, green.getMinimumWidth(), green.getMinimumHeight());
        Drawable red = getResources().getDrawable(R.drawable.red_icon);
        red.setBounds(0, 0, red.getMinimumWidth(), red.getMinimumHeight());
        if (check_item_gl != null) {
            if (Utils.IS_OPENGL_2) {
                check_item_gl.setCompoundDrawables(green, null, null, null);
            } else {
                check_item_gl.setCompoundDrawables(red, null, null, null);
            }
        }

        TextView check_item_resolution = findViewById(R.id.check_item_resolution);
        if (check_item_resolution != null) {
            if (Utils.IS_SCREEN_OVER_1080) {
                check_item_resolution.setCompoundDrawables(green, null, null, null);
            } else {
                check_item_resolution.setCompoundDrawables(red, null, null, null);
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden progress area takes no space.
     */
    private void setProgressBarVisible(boolean v) {
        LinearLayout downloading_layout = findViewById(R.id.btn_downloading_layout);
        if (downloading_layout != null) {
            if (v) { downloading_layout.setVisibility(View.VISIBLE); }
            else { downloading_layout.setVisibility(View.GONE); }
        }
    }
    /**
     * Guards against double taps: set on the first click, released on every exit path including
     * all four dialog callbacks, and reset again in onResume.
     */
    private boolean downloadButtonClicked = false;
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            log.error("DEBUG", "downloadClickListener onClick");
            if (!downloadButtonClicked) {
                downloadButtonClicked = true;
            } else {
                return;
            }
            // With no network a toast is shown and the guard is released, so the user can tap
            // again.
            boolean networkConnect = Utils.isNetworkConnected();
            log.error("DEBUG", "networkConnect ==> " + networkConnect);
            if (!networkConnect) {
                Utils.toastForNoNetwork(MainActivity.getInstance());
                downloadButtonClicked = false;
                return;
            }
            boolean isWifiConnect = Utils.isWifiConnected();
            log.error("DEBUG", "isWifiConnect ==> " + isWifiConnect);
            if (!isWifiConnect) {
                // The themed wrapper gives the dialog the device default look whatever the
                // activity theme is.
                Context context = new ContextThemeWrapper(MainActivity.getInstance(), android.R.style.Theme_DeviceDefault);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.use_network_download_confirm_title)
                        .setMessage(R.string.use_network_download_confirm_content)
                        .setPositiveButton(R.string.confirm_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen switches to the running state before the background
                                // action starts, so the progress views are cached for
                                // updateDownloadProgress by the time updates arrive.
                                setUIByStatus(UI_STATUS_DL_RUNNING);
                                downloadButtonClicked = false;
                                BackgroundThread.send(BackgroundThread.Action.INIT_DOWNLOAD_ENV);
                            }
                        })
                        .setNegativeButton(R.string.confirm_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadButtonClicked = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                downloadButtonClicked = false;
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                downloadButtonClicked = false;
                            }
                        })
                        .create();
                dialog.show();
            } else {
                // On Wi-Fi the download starts without asking.
                setUIByStatus(UI_STATUS_DL_RUNNING);
                downloadButtonClicked = false;
                BackgroundThread.send(BackgroundThread.Action.INIT_DOWNLOAD_ENV);
            }
        }
    };

    /**
     * Cached by setUI2DL_Running and read by updateDownloadProgress; while null, progress updates
     * are dropped.
     */
    private ProgressBar downloadProgressBar = null;
    private TextView downloadProgressBarText = null;
    private void setUI2DL_Running() {
        TextView clickButton = findViewById(R.id.click_button);
        clickButton.setVisibility(View.GONE);

        setProgressBarVisible(true);

        downloadProgressBar = findViewById(R.id.progress_bar);
        downloadProgressBar.setProgress(0);

        String progress_bar_text_info = getString(R.string.progress_bar_text_info);
        // Starts the label at zero percent and zero of zero megabytes; the format takes three
        // string arguments.
        progress_bar_text_info = String.format(progress_bar_text_info, "0", "0", "0");
        TextView progress_bar_text = findViewById(R.id.progress_bar_info);
        progress_bar_text.setText(progress_bar_text_info);
        downloadProgressBarText = progress_bar_text;
    }

    /**
     * Can be called from any thread: the arithmetic runs on the caller and only the view writes
     * are posted to the UI thread. Example: so_far 52428800 and total_size 104857600 give progress
     * 50, SO_FAR_M 50 and TOTAL_SIZE_M 100.
     */
    public void updateDownloadProgress(long so_far, long total_size) {
        // A zero total would leave a zero divisor; forcing 1 keeps the percentage finite, and with
        // so_far 0 it comes out as 0.
        if (total_size == 0) {
            log.error("DEBUG", "DownloadObs TOTAL_SIZE_BYTES is 0");
            total_size = 1;
        }
        // A count above the total is shown as no progress: so_far 200 with total_size 100 displays
        // 0 percent.
        if (so_far > total_size) {
            log.error("DEBUG", "DownloadObs DOWNLOADED_SO_FAR [" + so_far + "], TOTAL_SIZE_BYTES [" + total_size + "]");
            so_far = 0;
        }
        final int progress = (int) ((so_far * 1.0f / (total_size * 1.0f)) * 100);
        // Whole mebibytes, truncated: 1572864 bytes becomes 1.
        final int TOTAL_SIZE_M = (int) total_size / 1024 / 1024;
        final int SO_FAR_M = (int) so_far / 1024 / 1024;
        final String formatStr = getString(R.string.progress_bar_text_info);
        log.error("DEBUG", "updateDownloadProgress to " + progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadProgressBar == null) {
                    log.error("DEBUG", "updateDownloadProgress return by downloadProgressBar is null");
                    return;
                }
                // The bar value is clamped to 0..100, while the text uses the unclamped progress.
                int setProgress = progress;
                if (setProgress < 0) { setProgress = 0; }
                if (setProgress > 100) { setProgress = 100; }
                String output = String.format(formatStr, "" + progress, "" + SO_FAR_M, "" + TOTAL_SIZE_M);
                downloadProgressBar.setProgress(setProgress);
                downloadProgressBarText.setText(output);
            }
        });
    }

    /**
     * The button now installs the downloaded file through installHomeListener.
     */
    private void setUI2DL_Complete() {
        setProgressBarVisible(false);
        TextView clickButton = findViewById(R.id.click_button);
        clickButton.setVisibility(View.VISIBLE);
        clickButton.setText(R.string.install_smartisan_home);
        clickButton.setOnClickListener(installHomeListener);
    }

    /**
     * A failed download returns to the plain download button, so the user can try again.
     */
    private void setUI2DL_Err() {
        setUIByStatus(UI_STATUS_DL);
    }

    private void setUI2DL() {
        setProgressBarVisible(false);
        TextView clickButton = findViewById(R.id.click_button);
        clickButton.setText(R.string.button_text_download);
        clickButton.setVisibility(View.VISIBLE);
        clickButton.setOnClickListener(downloadClickListener);
    }

    /**
     * Double-tap guard for the launch button, reset in onResume and after any failed launch.
     */
    private boolean startUpClicked = false;
    private void setUI2StartUp() {
        // Exceptions from the view lookups are printed and the screen is left as it was.
        try {
            setProgressBarVisible(false);
            TextView clickButton = findViewById(R.id.click_button);
            clickButton.setVisibility(View.VISIBLE);
            clickButton.setText(R.string.start_up_smartisan_home);
            clickButton.setOnClickListener(startUpClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private View.OnClickListener startUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!startUpClicked) {
                startUpClicked = true;
            } else {
                return;
            }
            // Only the first matching activity is used; an empty list releases the guard and logs
            // instead of launching.
            List<ResolveInfo> packageInfo = Utils.findActivitiesForPackage(Utils.HOME_PKG, MainActivity.getInstance());
            if (packageInfo.size() > 0) {
                ResolveInfo info = packageInfo.get(0);
                String pkg = info.activityInfo.packageName;
                String act = info.activityInfo.name;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(pkg, act));
                intent.setAction(Intent.ACTION_MAIN);
                // Explicit component with ACTION_MAIN, started as a new task that is reset if it
                // already exists.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // On success the guard stays set and blocks repeat launches until onResume clears
                // it.
                boolean ret = Utils.startActivitySafely(intent, MainActivity.getInstance());
                if (!ret) {
                    startUpClicked = false;
                }
            } else {
                startUpClicked = false;
                log.error("DEBUG", "can't find app by pkg [com.mitara.home]");
            }
        }
    };

    /**
     * Shows the install label but disables the button and sets no listener, so this state offers
     * no action; the progress area is left as it was.
     */
    private void setUI2SmartisanPhone() {
        TextView clickButton = findViewById(R.id.click_button);
        clickButton.setText(R.string.install_smartisan_home);
        clickButton.setEnabled(false);
    }

    private View.OnClickListener installHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing id hands parseLong a null, which throws; the catch leaves -1.
            long downloadId = -1;
            try {
                String downloadIdStr = DataPreferences.read(MainActivity.getInstance(), DataPreferences.DOWNLOAD_ID, null);
                downloadId = Long.parseLong(downloadIdStr);
            } catch (Exception e) {}

            // With no valid id, the status is recomputed and shown again instead of trying an
            // install.
            if (downloadId < 0) {
                int UIStatus = Utils.getUIStatus(MainActivity.getInstance());
                log.error("DEBUG", "installHomeListener download id invalid, reset ui to " + UIStatus);
                setUIByStatus(UIStatus);
                return;
            }

            // Install is tried only when the download record exists and resolves to an existing
            // regular file; any other outcome removes the record and returns to the download
            // button.
            boolean verifyFailed = true;
            DownloadManager downloadManager = DownloadChecker.getDownloadManager(MainActivity.getInstance());
            DownloadChecker.DownloadRecord downloadRecord = DownloadChecker.queryDownloadRecord(downloadManager, downloadId);
            if (downloadRecord != null) {
                File downloadFile = DownloadChecker.downloadApkFile(downloadRecord);
                if (downloadFile != null && downloadFile.exists() && downloadFile.isFile()) {
                    verifyFailed = false;
                    Utils.install(downloadFile, MainActivity.getInstance());
                }
            }
            if (verifyFailed) {
                log.error("DEBUG", "verifyFailed true");
                DownloadChecker.removeDownloadRecord(MainActivity.getInstance(), downloadId);
                setUIByStatus(UI_STATUS_DL);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        log.error("DEBUG", "onResume !!!");

        // Reapplies the current configuration and display metrics to the resources before any
        // screen is rebuilt.
        Configuration config = getResources().getConfiguration();
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(config, dm);

        // Both click guards are released here, because a successful launch or an open dialog may
        // have left them set while the activity was paused.
        startUpClicked = false;
        downloadButtonClicked = false;
        // Called just before Utils.IS_HOME_INSTALLED is read; when the flag is false the current
        // screen is kept.
        Utils.checkHomeInstalled(MainActivity.this);
        if (Utils.IS_HOME_INSTALLED) {
            setUIByStatus(UI_STATUS_INSTALLED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops observer callbacks once the activity goes away; the static getInstance reference
        // is not cleared here.
        unregisterDownloadObs();
    }
}
