/*
 * Runs the updater's steps on one background thread. A HandlerThread started when the class loads
 * owns a Handler, and send packs an Action and an optional parameter list into a two-element list
 * carried as the Message's obj. handleMessage unpacks that list and run dispatches to one exec
 * method per action. INIT_DOWNLOAD_ENV fetches update info, caches it in preferences and then
 * queues REQUEST_DOWNLOAD on the same queue, which reads the cached URI back rather than receiving
 * it. Because a single looper drains the queue in order, the steps never overlap.
 */
package com.mitara.home.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BackgroundThread {
    private static final LOG log = LOG.getInstance(BackgroundThread.class);
    private static final String UPDATE_URL = "https://update.launcher.example/launcher/update_info";
    // the system property that points the app at another update server
    public static final String UPDATE_URL_PROPERTY = "downloader.update_url";
    private static final int DEFAULT_TIMEOUT = 20000;
    private static final boolean DEBUG_SERVER_INFO = true;
    
    /**
     * The single worker thread: every action runs here, one at a time, in the order it was sent.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("downloader");
    private static final Handler sWorker;
    
    static {
        // The thread is started before getLooper is called, because a HandlerThread that is not
        // alive has no looper to hand to the Handler.
        sWorkerThread.start();
        sWorker = new Handler(sWorkerThread.getLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                List<Object> dataList = (List<Object>) msg.obj;
                Action action;
                List<Object> param;
                // A null obj, a list that is too short, or entries of the wrong type throw inside
                // this try, and the message is dropped instead of killing the worker thread.
                try {
                    action = (Action) dataList.get(0);
                    param = (List<Object>) dataList.get(1);
                    if (action == null) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
                run(action, param);
            }
        };
    }
    
    /**
     * Lets other code post to the same serial queue that send uses.
     */
    public static Handler getHandler() {
        return sWorker;
    }
    
    public enum Action {
        INIT_DOWNLOAD_ENV,
        REQUEST_DOWNLOAD,
        REQUEST_INSTALL
    }
    
    public static void send(Action action) {
        send(action, null);
    }
    
    /**
     * A null action is ignored. param may be null, which is what send(Action) passes, and it is
     * delivered to the exec method unchanged.
     */
    public static void send(Action action, List<Object> param) {
        if (action == null) {
            return;
        }
        List<Object> dataList = new ArrayList<Object>();
        dataList.add(action);
        dataList.add(param);
        Message msg = sWorker.obtainMessage();
        msg.obj = dataList;
        sWorker.sendMessage(msg);
    }
    
    @SuppressWarnings("incomplete-switch")
    private static void run(Action action, List<Object> param) {
        if (action == null) {
            return;
        }
        // Each exec method receives the param list exactly as sent; of the three, only
        // REQUEST_INSTALL reads it.
        switch (action) {
            case INIT_DOWNLOAD_ENV:
                execINIT_DOWNLOAD_ENV(param);
                break;
            case REQUEST_DOWNLOAD:
                execREQUEST_DOWNLOAD(param);
                break;
            case REQUEST_INSTALL:
                execREQUEST_INSTALL(param);
                break;
        }
    }

    /**
     * Asks the update server for update info, using the URL from the system property when it is
     * set. If the parsed map has both md5 and download_uri, all four fields are saved. Otherwise
     * the values saved by an earlier run are used. If neither source gives md5 and a URI, it
     * stops; if either does, the download step is queued.
     */
    private static void execINIT_DOWNLOAD_ENV(List<Object> param) {
        Context context = MainActivity.getInstance();
        String tmpDownloadId = DataPreferences.read(context, DataPreferences.DOWNLOAD_ID, null);
        long latestDownloadId = -1;
        try {
            // A missing or non-numeric stored id makes parseLong throw, which is swallowed, so the
            // value stays -1.
            latestDownloadId = Long.parseLong(tmpDownloadId);
        } catch (Exception e) {
        }
        String md5 = null;
        String download_uri = null;
        String version_name = null;
        String version_code = null;
        boolean fetchDone = false;
        byte[] data = Utils.httpRequest(System.getProperty(UPDATE_URL_PROPERTY, UPDATE_URL));
        if (data != null) {
            Map<String, String> datas = Utils.parseJson(data);
            // An empty map means nothing usable came back, so the cached values below are used
            // instead.
            if (datas.size() > 0) {
                String mmd5 = datas.get("md5");
                String murl = datas.get("download_uri");
                String mvname = datas.get("version_name");
                String mvcode = datas.get("version_code");
                if (DEBUG_SERVER_INFO) {
                    log.error("DEBUG", "MD5   [" + mmd5 + "]");
                    log.error("DEBUG", "URL   [" + murl + "]");
                    log.error("DEBUG", "VNAME [" + mvname + "]");
                    log.error("DEBUG", "VCODE [" + mvcode + "]");
                }
                // Only md5 and download_uri are required. The version fields are saved with them
                // even when they are null, so the four keys always come from the same response.
                if (mmd5 != null && murl != null) {
                    fetchDone = true;
                    md5 = mmd5;
                    download_uri = murl;
                    version_name = mvname;
                    version_code = mvcode;
                    DataPreferences.save(context, DataPreferences.MD5, md5);
                    DataPreferences.save(context, DataPreferences.DOWNLOAD_URI, download_uri);
                    DataPreferences.save(context, DataPreferences.VERSION_NAME, version_name);
                    DataPreferences.save(context, DataPreferences.VERSION_CODE, version_code);
                }
            }
        } 
        
        if (!fetchDone) {
            md5 = DataPreferences.read(context, DataPreferences.MD5, null);
            download_uri = DataPreferences.read(context, DataPreferences.DOWNLOAD_URI, null);
            version_name = DataPreferences.read(context, DataPreferences.VERSION_NAME, null);
            version_code = DataPreferences.read(context, DataPreferences.VERSION_CODE, null);
        }
        
        if (md5 == null || download_uri == null) {
            return;
        }
        
        // This is queued rather than called, so it runs after this message returns, on the same
        // thread. The download step reads the URI from preferences, not from these locals.
        send(Action.REQUEST_DOWNLOAD);
    }
    
    /**
     * Enqueues the cached download_uri with the system DownloadManager and saves the file under
     * the public Downloads directory. A positive id is saved under DOWNLOAD_ID, where
     * DownloadChecker matches it against completion broadcasts, and the activity's progress
     * observer is registered and pointed at it. If enqueue throws, the id stays -1 and the UI
     * returns to UI_STATUS_DL.
     */
    private static void execREQUEST_DOWNLOAD(List<Object> param) {
        long downloadId = -1;
        String apkName = "smartisan_home.apk";
        String apkUrl = DataPreferences.read(MainActivity.getInstance(),
                DataPreferences.DOWNLOAD_URI, null);
        // The network flags are OR-ed together, so the download may use either mobile data or
        // Wi-Fi.
        int downloadType = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;

        if (apkUrl == null) {
            log.error("DEBUG", "execREQUEST_DOWNLOAD return by downloadUrl is null");
            return;
        }

        try {
            log.error("DEBUG", "requestDownload with url ==> " + apkUrl
                    + ", downloadType = " + downloadType);
            DownloadManager downloadManager = DownloadChecker.getDownloadManager(MainActivity
                    .getInstance());
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(apkUrl));
            request.setAllowedNetworkTypes(downloadType);
            request.setTitle(apkName);
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, apkName);
            downloadId = downloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (downloadId > 0) {
            MainActivity activity = MainActivity.getInstance();
            DataPreferences.save(activity, DataPreferences.DOWNLOAD_ID, downloadId + "");
            // setDownloadId runs one progress query at once, so the bar shows the current state
            // before the first change notification arrives.
            activity.registerDownloadObs();
            activity.getDownloadObs().setDownloadId(downloadId);
        } else {
            log.error("DEBUG", "execREQUEST_DOWNLOAD error, download id ==> " + downloadId);
            MainActivity.getInstance().updateUIStatusOnUiThread(MainActivity.UI_STATUS_DL);
        }
    }
    
    /**
     * Expects param as [File, Context], in the order DownloadChecker adds them after the MD5
     * check. If the file no longer exists, nothing happens.
     */
    private static void execREQUEST_INSTALL(List<Object> param) {
        File app = (File) param.get(0);
        Context context = (Context) param.get(1);
        if (app.exists() && app.isFile()) {
            Utils.install(app, context);
        }
    }
}
