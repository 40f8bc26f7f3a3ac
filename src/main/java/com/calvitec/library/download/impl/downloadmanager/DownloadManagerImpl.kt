/*
 * Wraps the Android system DownloadManager behind the BaseMvvmDownload interface. startDownload
 * enqueues a system request, stores the Request in downloadsMap keyed by its URI string and
 * notifies listeners. queryAllDownload reads DownloadManager cursor rows back into those same
 * Request objects, creating and storing one when no entry matches. onTick polls every download and
 * hands the results to listeners on the UI thread. The inner receiver, registered in onCreate and
 * unregistered in onDestroy, turns completion and notification-click broadcasts into listener
 * calls, so onCreate has to run before onDestroy.
 */
package com.calvitec.library.download.impl.downloadmanager

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.util.Log
import androidx.core.database.getLongOrNull
import androidx.core.database.getStringOrNull
import com.orhanobut.logger.Logger
import com.calvitec.library.download.IMvvmDownload
import com.calvitec.library.download.impl.BaseMvvmDownload
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.utils.coroutine.switchToUi
import kotlinx.coroutines.CoroutineScope

class DownloadManagerImpl(private val context: Context) : BaseMvvmDownload() {

    /**
     * Resolved lazily, so the system service is only fetched on first use.
     */
    private val manager: DownloadManager by lazy {
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }
    private val contentResolver: ContentResolver by lazy {
        context.contentResolver
    }

    /**
     * One receiver instance is kept, so onDestroy unregisters the same object that onCreate
     * registered.
     */
    private val downLoadBroadcast: DownLoadBroadcast by lazy {
        DownLoadBroadcast()
    }

    /**
     * Roaming is disabled and a visible notification is requested. savePublic selects between the
     * shared public external directory and this app's own external files directory, both under
     * dirType/subPath.
     */
    override fun startDownload(request: IMvvmDownload.Request): Long {
        manager.enqueue(DownloadManager.Request(request.uri).apply {
            setAllowedOverRoaming(false)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            setTitle(request.title)
            setMimeType(request.mineType)
            setDescription(request.description)
            if(request.savePublic) {
                setDestinationInExternalPublicDir(request.dirType, request.subPath)
            } else {
                setDestinationInExternalFilesDir(context, request.dirType, request.subPath)
            }
        }).let {
            // The system-assigned id is written back into the request, so request.id returns it at
            // the end of this method.
            request._id = it
        }
        // Keyed by URI string so later cursor rows, matched by COLUMN_URI, update this same
        // object. Enqueuing the same URI twice replaces the earlier entry.
        downloadsMap[request.uri.toString()] = request

        listenersForEach {
            // Listeners get a fresh list copied from the map's values rather than the map's live
            // collection.
            it.onUpdateList(downloadsMap.values.toMutableList())
            it.onUpdate(request)
        }

        return request.id
    }

    override fun pauseDownload(vararg ids: Long): Boolean {
        return false
    }

    override fun resumeDownload(vararg ids: Long): Boolean {
        return false
    }

    override fun deleteDownload(vararg ids: Long): Boolean {
        // With no ids, remove is not called at all and the result is false.
        if (ids.isEmpty()) {
            return false
        }
        // True when the system removed at least one of the given downloads.
        return manager.remove(*ids) > 0
    }

    override fun queryDownload(status: Int): List<IMvvmDownload.Request> {
        // status is passed straight to the query filter, so DownloadManager.STATUS_* flags can be
        // OR'ed together to match several states.
        return DownloadManager.Query()
                .setFilterByStatus(status)
                .let {
                    queryAllDownload(it)
                }
    }

    override fun queryDownload(vararg ids: Long): List<IMvvmDownload.Request> {
        return DownloadManager.Query()
                .setFilterById(*ids)
                .let {
                    queryAllDownload(it)
                }
    }

    /**
     * Runs a query and maps each row onto a Request, updating the shared map entry in place.
     * Listeners that hold a Request therefore see new sizes and status after every query.
     */
    private fun queryAllDownload(query: DownloadManager.Query): List<IMvvmDownload.Request> {
        var cursor: Cursor? = null
        val downloads = mutableListOf<IMvvmDownload.Request>()
        try {
            cursor = manager.query(query)
            // A null cursor skips the loop, giving an empty list.
            while (cursor?.moveToNext() == true) {
                // A null id becomes -1, and the check below drops that row.
                val id = cursor.getLongOrNull(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
                        ?: -1
                if (id >= 0) {
                    val url = cursor.getStringOrNull(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
                            ?: ""
                    val title = cursor.getStringOrNull(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE))
                            ?: ""
                    val description = cursor.getStringOrNull(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION))
                    val mineType = cursor.getStringOrNull(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE))
                    val localUri = cursor.getStringOrNull(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                            ?: ""
                    // When no map entry matches the row's URI, a Request is rebuilt from the row
                    // with savePublic false and stored, so the next poll reuses it.
                    val request = downloadsMap[url] ?: IMvvmDownload.Request(
                            Uri.parse(url),
                            title,
                            mineType,
                            false,
                            localUri,
                            localUri,
                            description,
                    ).also {
                        downloadsMap[url] = it
                    }
                    // The id, byte counts and status are overwritten on every query, including for
                    // requests created by startDownload.
                    request.apply {
                        _id = id
                        _downloadedSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        _totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        _status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    }
                    downloads.add(request)
                }
            }

        } finally {
            // The finally block closes the cursor even when a column lookup throws.
            cursor?.close()
        }
        return downloads
    }

    private val downloadsMap = hashMapOf<String, IMvvmDownload.Request>()

    /**
     * Queries every download with no filter on the calling coroutine, then switches to the UI for
     * callbacks. Each listener receives the full list first, then one onUpdate per request.
     */
    override suspend fun onTick(scope: CoroutineScope) {
        queryAllDownload(DownloadManager.Query())
                .let { downloads ->
                    switchToUi {
                        listenersForEach {
                            it.onUpdateList(downloads)
                            downloads.forEach { request ->
                                it.onUpdate(request)
                            }
                        }
                    }
                }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter().apply {
            addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
            addAction(DownloadManager.ACTION_VIEW_DOWNLOADS)
        }
        // Receives the three download actions; the matching unregister is in onDestroy.
        context.registerReceiver(downLoadBroadcast, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        context.unregisterReceiver(downLoadBroadcast)
    }

    inner class DownLoadBroadcast : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // In debug builds, logs the action and, when the Logger library is enabled, every
            // extra in the intent.
            if (MvvmConf.isDebug) {
                logI("$this--->action:${intent.action}")
            }
            intent.apply {
                if (MvvmConf.isDebug) {
                    val bundle = intent.extras
                    if (bundle != null) {
                        if (LibraryConf.enableLoggerLibrary) {
                            logI("开始打印Intent")
                            for (key in bundle.keySet()) {
                                logI("key:$key value:${bundle.get(key)}")
                            }
                            logI("结束打印Intent")
                        }
                    }
                }
                when (action) {
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                        // A missing extra yields -1. firstOrNull means listeners are only called
                        // when the query returns a row.
                        val id = getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                        queryDownload(id)
                                .firstOrNull()
                                ?.let { request ->
                                    listenersForEach {
                                        it.onUpdate(request)
                                    }
                                }
                    }

                    DownloadManager.ACTION_VIEW_DOWNLOADS -> {

                    }

                    DownloadManager.ACTION_NOTIFICATION_CLICKED -> {
                        // Carries the ids of the downloads whose notification was tapped. If the
                        // array is absent, nothing is queried and no listener is called.
                        intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)
                                ?.let {
                                    queryDownload(*it)
                                }?.let { requests ->
                                    listenersForEach {
                                        it.onNotificationClicked(requests)
                                    }
                                }
                    }
                }
            }
        }

        // Debug-only info log, through Logger when enabled, otherwise Logcat tagged with this class
        private fun logI(msg: String) {
            if (MvvmConf.isDebug) {
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }
        }
    }

}
