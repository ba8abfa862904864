/*
 * Downloads a file through the system DownloadManager into a ".tmp" sibling of the target path and
 * renames it to the target once the download completes. downloadFile starts nothing when the URL
 * is already in the static downloadingUrls list or the temp file already exists. Otherwise it
 * enqueues the request, records the URL and registers a DownloadReceiver for that download's ID.
 * The receiver reads status and local path, deletes the file on failure or renames it on success,
 * reports to the listener, then frees the URL and unregisters itself.
 */
package com.pelrovo.andsdk.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class Download {

    /**
     * Appended to the target path, so "/d/app.apk" downloads to "/d/app.apk.tmp"; an existing temp
     * file is treated as a download in progress.
     */
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * URLs enqueued but not yet completed, shared by every call; an entry leaves only when its
     * receiver handles that download's completion broadcast.
     */
    private static List<String> downloadingUrls = new ArrayList<>();

    static void downloadFile(Context context, String path, String urlStr, DownloadListener listener) {
        // Non-silent by default: a duplicate request shows a toast and the system notification
        // stays visible.
        downloadFile(context, path, urlStr,false, listener);
    }

    static void downloadFile(Context context, String path, String urlStr, boolean silence,DownloadListener listener) {
        File tFile = new File(path + TEMP_SUFFIX);
        // Because && binds tighter than ||, either a URL in flight or an existing temp file counts
        // as a duplicate; then nothing is enqueued and the listener is never called.
        if (downloadingUrls.contains(urlStr) || tFile.exists() && tFile.isFile()) {
            if(!silence){
                Toast.makeText(context, "下载中...", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Parent directories are created so the destination given to DownloadManager exists.
            tFile.getParentFile().mkdirs();

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(urlStr);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationUri(Uri.fromFile(tFile));
            if(silence){
                // The notification is hidden only in silent mode; otherwise DownloadManager's
                // default visibility applies.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }
            long id = downloadManager.enqueue(request);
            // Recorded after enqueueing so later calls with the same URL are refused until the
            // receiver removes it.
            downloadingUrls.add(urlStr);
            startReceiver(context, id, urlStr, listener);
        }
    }

    private static void startReceiver(Context context, long id, String urlStr, DownloadListener listener) {
        DownloadReceiver receiver = new DownloadReceiver(id, urlStr, listener);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application context rather than the caller, so it outlives an activity
        // that started the download.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * One receiver per enqueued download; it gets every completion broadcast but acts only on its
     * own ID.
     */
    static class DownloadReceiver extends BroadcastReceiver {

        private long mId;
        private String mUrl;
        private DownloadListener mDownloadListener;

        public DownloadReceiver(long id, String urlStr, DownloadListener listener) {
            mId = id;
            mUrl = urlStr;
            mDownloadListener = listener;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Broadcasts for other downloads are ignored here, and this receiver stays registered
            // for its own.
            if (id == mId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(mId);
                Cursor cursor = downloadManager.query(query);
                // An empty cursor means the download is no longer known to DownloadManager; it is
                // reported as failed with the original URL and an empty path.
                if (cursor.moveToFirst()) {
                    int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    String uri = cursor.getString(uriIndex);
                    int status = cursor.getInt(statusIndex);
                    String path;
                    // Above API 23 the local path comes from parsing COLUMN_LOCAL_URI; older
                    // versions read COLUMN_LOCAL_FILENAME directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        // 6.0以后从这里拿文件名
                        int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String fileUri = cursor.getString(fileUriIdx);
                        path = Uri.parse(fileUri).getPath();
                    } else {
                        int fileNameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        path = cursor.getString(fileNameIndex);
                    }
                    switch (status) {
                        case DownloadManager.STATUS_FAILED: {
                            Logger.w(uri + " STATUS_FAILED");
                            if (!TextUtils.isEmpty(path)) {
                                // Removing the partial temp file keeps the duplicate check in
                                // downloadFile from blocking a retry.
                                FileUtils.deleteFile(path);
                            }
                            if (mDownloadListener != null) {
                                mDownloadListener.onDownloadFailed(uri, path);
                            }
                            break;
                        }
                        case DownloadManager.STATUS_SUCCESSFUL: {
                            Logger.i(uri + " STATUS_SUCCESSFUL, path:" + path);
                            File tFile = new File(path);
                            // Cuts from the last ".tmp": "/d/app.apk.tmp" becomes "/d/app.apk",
                            // the renamed file the listener receives.
                            path = path.substring(0, path.lastIndexOf(TEMP_SUFFIX));
                            tFile.renameTo(new File(path));
                            if (mDownloadListener != null) {
                                mDownloadListener.onDownloadSuccess(uri, path);
                            }
                            break;
                        }
                        // Any other status calls no listener, yet the cleanup below still runs.
                        default:
                            break;
                    }
                } else {
                    if(mDownloadListener != null){
                        mDownloadListener.onDownloadFailed(mUrl,"");
                    }
                }
                // Runs after any outcome for this download: the URL is freed for new requests and
                // the receiver is removed.
                cursor.close();
                downloadingUrls.remove(mUrl);
                context.unregisterReceiver(this);
            }
        }
    }
}
