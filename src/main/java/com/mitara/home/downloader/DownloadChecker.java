/*
 * Handles system broadcasts about connectivity and finished downloads, and checks the updater's
 * own download before it is installed. On a completion broadcast it compares the id with the one
 * saved in preferences and reads the DownloadManager row into a DownloadRecord. It then waits,
 * resumes or discards the download, or checks the file's MD5 against the cached value and queues
 * REQUEST_INSTALL on BackgroundThread. DownloadObs is a ContentObserver that re-queries the same
 * row on each change and sends progress to the activity. removeDownloadRecord clears the saved
 * keys, the file and the manager entry so a failed attempt can start over.
 */
package com.mitara.home.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DownloadChecker extends BroadcastReceiver {
    private static final LOG log = LOG.getInstance(DownloadChecker.class);
    public static final String _ID = DownloadManager.COLUMN_ID;
    public static final String[] COLUMNS = new String[] {
            _ID,
            "total_bytes",
            "current_bytes",
            "download_speed",
    };
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";
    public static final String COLUMN_DOWNLOAD_SPEED = "download_speed";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Only a lost connection has an effect, a toast shown when the activity exists; a restored
        // connection does nothing here.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            handleNetConnectionChangedIntent(intent, context);
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Completion handling updates the activity's UI, so the broadcast is ignored when
            // there is no live instance.
            if (MainActivity.getInstance() == null) {
                log.error("DEBUG", "DownloadChecker onReceive MainActivity is null");
                return;
            }
            handleDownloadCompleteIntent(intent, context);
        }
    }
    
    public static void handleNetConnectionChangedIntent(Intent intent, Context context) {
        boolean netConnected = Utils.isNetworkConnected();
        if (!netConnected) {
            if (MainActivity.getInstance() != null) {
                Utils.toastForNoNetwork(MainActivity.getInstance());
            }
        }
    }
    
    public static void handleDownloadCompleteIntent(Intent intent,
            Context context) {
        long downloadId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // -1 is the default when the intent carries no id extra.
        if (downloadId < 0) {
            log.error("DEBUG", "DownloadChecker handleDownloadCompleteIntent "
                    + "return by downloadId < 0");
            return;
        }
        long selfDownloadId = -1;
        try {
            String tmp = DataPreferences.read(context,
                    DataPreferences.DOWNLOAD_ID, null);
            // A missing saved id makes parseLong throw. selfDownloadId then stays -1 and the
            // broadcast is ignored below.
            selfDownloadId = Long.parseLong(tmp);
        } catch (Exception e) {
        }

        if (selfDownloadId < 0) {
            log.error("DEBUG", "DownloadChecker handleDownloadCompleteIntent "
                    + "return by selfDownloadId < 0");
            return;
        }

        // Only the download id this app saved is handled. Any other id, for example one left over
        // from an earlier enqueue, is skipped without touching its files.
        if (selfDownloadId != downloadId) {
            log.error("DEBUG", "DownloadChecker handleDownloadCompleteIntent "
                    + "return by download id not match selfDownloadId ["
                    + selfDownloadId + "], downloadId [" + downloadId + "]");
            return;
        }
        
        DownloadManager downloadManager = getDownloadManager(context);
        DownloadRecord dr = queryDownloadRecord(downloadManager, downloadId);
        if (dr == null) {
            log.error("DEBUG", "DownloadChecker handleDownloadCompleteIntent "
                    + "return by DownloadRecord is null, dl [" + downloadId
                    + "]");
            return;
        }
        // The row may still be pending or running, and such a download waits for a later
        // broadcast. A failed download is wiped so the user can start again. A paused download is
        // resumed when the reflective call succeeds; if it fails, handling falls through to the
        // file and MD5 checks, as successful and other statuses do.
        switch (dr.status) {
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                log.error("DEBUG", "handleDownloadCompleteIntent "
                        + "return by download is running");
                return;
            case DownloadManager.STATUS_FAILED:
                log.error("DEBUG", "handleDownloadCompleteIntent return by download is STATUS_FAILED");
                removeDownloadRecord(context, downloadId);
                MainActivity.getInstance().updateUIStatusOnUiThread(MainActivity.UI_STATUS_DL);
                return;
            case DownloadManager.STATUS_PAUSED:
                if (resumeDownload(downloadId, context)) {
                    return;
                }
                break;
        }

        // The check fails when the manager gives no local filename or the path is not an existing
        // regular file. That record is then wiped and the UI returns to the download state.
        boolean isApkChecked = downloadApkExist(dr);
        if (!isApkChecked) {
            log.error("DEBUG", "isApkChecked false");
            removeDownloadRecord(context, downloadId);
            MainActivity.getInstance().updateUIStatusOnUiThread(MainActivity.UI_STATUS_DL);
            return;
        }
        
        MainActivity activity = MainActivity.getInstance();
        String md5 = DataPreferences.read(context, DataPreferences.MD5, null);
        
        File f = downloadApkFile(dr);
        String downloaded = Utils.toMD5(f);
        // The expected hash is the md5 saved with download_uri before the download began. Any
        // difference in content, a truncated file for example, gives another hash, and the
        // download is discarded.
        if (!md5.equals(downloaded)) {
            log.error("DEBUG", "md5 is not match, target [" + md5 + "], downloaded ["
                            + downloaded + "]");
            removeDownloadRecord(context, downloadId);
            activity.updateUIStatusOnUiThread(MainActivity.UI_STATUS_DL);
            return;
        }
        
        // The observer is unregistered before 100/100 is forced, so a later change notification
        // cannot overwrite the finished progress.
        activity.unregisterDownloadObs();
        activity.updateDownloadProgress(100, 100);
        List<Object> param = new ArrayList<Object>();
        param.add(f);
        param.add(context);
        // Install runs on the worker thread, with the file first and the context second, as
        // execREQUEST_INSTALL reads them.
        BackgroundThread.send(BackgroundThread.Action.REQUEST_INSTALL, param);
        activity.updateUIStatusOnUiThread(MainActivity.UI_STATUS_DL_COMPLETE);
    }
    
    /**
     * Tracks one download's progress. downloadId starts at -1, which means there is nothing to
     * query until setDownloadId is called.
     */
    public static class DownloadObs extends ContentObserver {
        private long downloadId = -1;
        private Context context = null;
        public DownloadObs(Context c) {
            // new Handler() binds to the calling thread's looper, so change notifications are
            // delivered on the thread that built the observer, and that thread must have a looper.
            super(new Handler());
            this.context = c;
        }
        
        public void setDownloadId(long id) {
            downloadId = id;
            onChange(true);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            if (downloadId == -1) {
                log.error("DEBUG", "DownloadObs onChange return by download id is -1");
                return;
            }
            
            DownloadRecord dr = queryDownloadStatus();
            if (dr == null) {
                log.error("DEBUG", "DownloadObs onChange return by DownloadRecord is null");
                return;
            }
            
            // Only a running download reports progress. Success and failure are handled by the
            // completion broadcast, not here.
            switch (dr.status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    MainActivity.getInstance().updateDownloadProgress(dr.bytes_so_far, dr.total_size);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    break;
                case DownloadManager.STATUS_FAILED:
                    break;
            }
        }
        
        /**
         * Reads the row for downloadId through the activity's DownloadManager. Unlike
         * queryDownloadRecord, it does not set the record's downloadId field.
         */
        private DownloadRecord queryDownloadStatus() {
            DownloadRecord dr = null;
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager dm = getDownloadManager(MainActivity.getInstance());

            Cursor cursor = dm.query(query);
            if (cursor == null) {
                log.error("DEBUG", "queryDownloadStatus return null by cursor is null, "
                        + "download id [" + downloadId + "]");
                return null;
            }
            try {
                // The id filter matches at most one row; an empty cursor leaves dr null.
                if (cursor.moveToFirst()) {
                    dr = new DownloadRecord(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
            
            if (dr == null) {
                log.error("DEBUG", "queryDownloadStatus return null, download id [" + downloadId + "]");
            }
            return dr;
        }
    }
    
    /**
     * A snapshot of one DownloadManager row. status starts at -1, which matches none of the
     * DownloadManager status cases, and downloadId is filled in only by getStatus.
     */
    public static class DownloadRecord {
        public long downloadId;
        public String title;
        public String description;
        public String uri;
        public long total_size;
        public String local_uri;
        public String local_filename;
        public int status = -1;
        public String reason;
        public long bytes_so_far;
        
        /**
         * Reads the row the caller has already moved to with moveToFirst. A column missing from
         * the cursor makes getColumnIndex return -1 and the getter throw; both query methods catch
         * that and return null. reason is read as text.
         */
        private DownloadRecord(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            this.title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
            this.description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            this.uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            this.total_size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            this.local_uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            this.local_filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            this.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            this.reason = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            this.bytes_so_far = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        }
        
        /**
         * Builds the record from the current row and then stores the id the caller queried, which
         * the constructor does not read.
         */
        public static DownloadRecord getStatus(long downloadId, Cursor cursor) {
            DownloadRecord dr = new DownloadRecord(cursor);
            dr.downloadId = downloadId;
            return dr;
        }
        
        public void debug() {
            if (LOG.ENABLE_DEBUG) {
                log.error("DEBUG", "##### DownloadRecord DEBUG #####");
                log.error("DEBUG", "downloadId     [" + downloadId + "]");
                log.error("DEBUG", "title          [" + title + "]");
                log.error("DEBUG", "description    [" + description + "]");
                log.error("DEBUG", "uri            [" + uri + "]");
                log.error("DEBUG", "total_size     [" + total_size + "]");
                log.error("DEBUG", "local_uri      [" + local_uri + "]");
                log.error("DEBUG", "local_filename [" + local_filename + "]");
                log.error("DEBUG", "status         [" + status + "]");
                log.error("DEBUG", "reason         [" + reason + "]");
                log.error("DEBUG", "bytes_so_far   [" + bytes_so_far + "]");
            }
        }
    }
    
    public static DownloadManager getDownloadManager(Context cxt) {
        return (DownloadManager) cxt.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    
    /**
     * Returns the manager's recorded local path as a File only when it names an existing regular
     * file; otherwise it returns null, including for a null record or path.
     */
    public static File downloadApkFile(DownloadRecord dr) {
        File file = null;
        if (dr == null) {
            return file;
        }
        if (dr.local_filename != null) {
            File f = new File(dr.local_filename);
            if (f.exists() && f.isFile()) {
                file = f;
            }
        }
        return file;
    }

    /**
     * Returns true exactly when downloadApkFile returns a file.
     */
    public static boolean downloadApkExist(DownloadRecord dr) {
        boolean exist = false;
        if (dr == null) {
            return exist;
        }
        File file = downloadApkFile(dr);
        if (file != null && file.exists() && file.isFile()) {
            exist = true;
        }
        return exist;
    }

    /**
     * A negative id returns at once and clears nothing. Otherwise DOWNLOAD_ID, MD5 and
     * DOWNLOAD_URI are removed and the version keys are kept. Without the URI, REQUEST_DOWNLOAD
     * stops until INIT_DOWNLOAD_ENV saves a new one. The file and the manager entry are removed
     * only if the row can still be read.
     */
    public static void removeDownloadRecord(Context cxt, long downloadId) {
        if (downloadId < 0) {
            return;
        }

        log.error("DEBUG", "removeDownloadRecord for id [" + downloadId + "]");

        DataPreferences.remove(cxt, DataPreferences.DOWNLOAD_ID);
        DataPreferences.remove(cxt, DataPreferences.MD5);
        DataPreferences.remove(cxt, DataPreferences.DOWNLOAD_URI);
        
        DownloadManager downloadManager = getDownloadManager(cxt);
        DownloadRecord dr = queryDownloadRecord(downloadManager, downloadId);
        if (dr != null) {
            if (dr.local_filename != null) {
                File file = new File(dr.local_filename);
                if (file.exists() && file.isFile()) {
                    // The local file is deleted before the manager entry is removed, while the
                    // record still gives its path.
                    file.delete();
                }
            }
            downloadManager.remove(downloadId);
        }
    }

    /**
     * Returns true only when the resumeDownload(long) method is found and runs without throwing.
     * Any exception, including the method not being present, returns false.
     */
    public static boolean resumeDownload(long downloadId, Context context) {
        DownloadManager dm = getDownloadManager(context);
        boolean result = true;
        try {
            // resumeDownload is not public API, so it is looked up by reflection
            Class<? extends DownloadManager> clz = dm.getClass();
            Method method = clz.getMethod("resumeDownload", long.class);
            method.invoke(dm, downloadId);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns null when the cursor is null, the row is gone or reading it throws. The cursor is
     * closed in finally, and a failure to close is caught there so it does not replace the result.
     */
    public static DownloadRecord queryDownloadRecord(DownloadManager downloadManager, long downloadId) {
        DownloadRecord dr = null;
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = null;
        try {
            query.setFilterById(downloadId);
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                dr = DownloadRecord.getStatus(downloadId, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return dr;
    }
}
