/*
 * Stand-in for the system's DownloadManager records, on top of Robolectric's ShadowDownloadManager:
 * its query cursor fails on a request with no description and has no local file name. This one
 * answers every column that the app reads (null where the request has none, local_filename the
 * destination file's path). Like the system, it numbers downloads from 1 (Robolectric's from 0).
 * Downloading itself is the host's part: a test writes the file and sets the request's status.
 */
package com.mitara.home.downloader.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadManagerShadow extends ShadowDownloadManager {
    private static final String[] COLUMNS = {
            DownloadManager.COLUMN_ID,
            DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_DESCRIPTION,
            DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_LOCAL_URI,
            DownloadManager.COLUMN_LOCAL_FILENAME,
            DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
    };

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) {
            remove(0);
            id = super.enqueue(request);
        }
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        // A query with no ids yields an empty cursor here, while the system's DownloadManager
        // returns every download when no id filter is set.
        for (long id : ids == null ? new long[0] : ids) {
            DownloadManager.Request request = getRequest(id);
            if (request == null) {
                continue;
            }
            ShadowRequest shadow = Shadow.extract(request);
            Uri destination = shadow.getDestination();
            cursor.addRow(new Object[] {
                    id,
                    text(shadow.getTitle()),
                    text(shadow.getDescription()),
                    text(shadow.getUri()),
                    shadow.getTotalSize(),
                    text(destination),
                    destination == null ? null : destination.getPath(),
                    shadow.getStatus(),
                    null,
                    shadow.getBytesSoFar(),
            });
        }
        return cursor;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
