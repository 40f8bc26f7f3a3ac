/*
 * Hands one URL download to the system DownloadManager and reports the result with a toast. The
 * file is saved under the public Downloads directory, in a folder named after the app package. The
 * constructor stores the target, and start() builds and enqueues the request, keeps its id and
 * registers a completion receiver. Each completion broadcast triggers a query by that id. The
 * receiver is unregistered once the download succeeds, fails or is no longer found.
 */
package com.calvitec.mvvm.utils.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

public class WebViewFileDownload {

    private Context mContext;
    private final String name, url, mimeType;

    public WebViewFileDownload(Context context, String url, String name, String mimeType) {
        // The application context is stored rather than the caller's context, so the receiver
        // registration and the toasts do not hold on to an Activity.
        this.mContext = context.getApplicationContext();
        this.name = name;
        this.url = url;
        this.mimeType = mimeType;
    }

    public void start() {
        downloadFile(this.url, this.name, this.mimeType);
    }

    /**
     * 调用系统的DownLoadManager下载文件
     *
     * @param url      下载链接
     * @param name     文件名称
     * @param mimeType 文件类型
     */
    private void downloadFile(String url, String name, String mimeType) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);  //漫游网络是否可以下载

        //在通知栏中显示，下载完成后仍然显示
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);

        request.setTitle(name);
        request.setMimeType(mimeType);

        request.setDescription("正在下载中...");
        request.setVisibleInDownloadsUi(true);

        // The path is Downloads/<package name>/<name>, so with package com.x and name "a.pdf" the
        // file ends up at Downloads/com.x/a.pdf; the name is used as given and so also supplies
        // the extension.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mContext.getPackageName() + "/" + name);

        // The manager is fetched once and cached in the field, and checkStatus reuses it for its
        // query.
        if (downloadManager == null)
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadId = downloadManager.enqueue(request);
        }
        // The filter matches completion broadcasts for every download, and checkStatus narrows
        // them to this one through downloadId.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    //广播接受者，接收下载状态
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //检查下载状态
            checkStatus();
        }
    };

    private DownloadManager downloadManager;
    /**
     * Holds the id returned by enqueue; it keys the status query in checkStatus.
     */
    private long downloadId;

    //检查下载状态
    private void checkStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        //通过下载的id查找
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        try {
            // An empty cursor means no row exists any more for the id, which the else branch
            // handles.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    // In-progress states leave the receiver registered, so a later broadcast can
                    // check again.
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        //正在下载，不做任何事情
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        //完成
                        Toast.makeText(mContext, name + " 下载完成", Toast.LENGTH_SHORT).show();
                        mContext.unregisterReceiver(receiver);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        //失败
                        Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                        mContext.unregisterReceiver(receiver);
                        break;
                }
            } else {
                //下载已取消或删除
                mContext.unregisterReceiver(receiver);
            }
        } finally {
            // Closing in finally releases the cursor even if a column lookup throws.
            cursor.close();
        }
    }

}
