/*
 * Defines a lifecycle-aware download service: callers build a Request, start it to get an id, then
 * query, pause, resume or delete by id and get change notifications through Listener. The
 * companion invoke operators create a DownloadManagerImpl from the application context and
 * register it as an observer of the given activity's or fragment's lifecycle. Request exposes
 * read-only progress fields whose internal backing vars are written inside this module.
 */
package com.calvitec.library.download

import android.net.Uri
import android.os.Environment

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.calvitec.library.download.impl.downloadmanager.DownloadManagerImpl
import com.calvitec.mvvm.base.helper.ILifecycleObserver

interface IMvvmDownload : ILifecycleObserver {


    /**
     * 开始下载文件
     *
     * @return 文件id
     */
    fun startDownload(request: Request): Long

    /**
     * 查询下载文件
     *
     * @param ids id数组
     * @return 信息列表
     */
    fun queryDownload(vararg ids: Long): List<Request>

    fun queryDownload(status: Int): List<Request>

    /**
     * 暂停下载
     * @param ids
     */
    fun pauseDownload(vararg ids: Long): Boolean


    /**
     * 重新开始或者恢复下载
     * @param ids
     */
    fun resumeDownload(vararg ids: Long): Boolean

    /**
     * 删除文件以及记录
     * @param ids
     */
    fun deleteDownload(vararg ids: Long): Boolean

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface Listener {
        fun onUpdate(request: Request) {

        }

        fun onUpdateList(request: List<Request>) {

        }

        fun onNotificationClicked(request: List<Request>) {

        }
    }

    companion object {

        /**
         * Each status is a distinct power of two (1, 2, 4, 8, 16), so no two share a bit.
         */
        const val DOWNLOAD_STATUS_PENDING = 1
        const val DOWNLOAD_STATUS_RUNNING = 2
        const val DOWNLOAD_STATUS_PAUSED = 4
        const val DOWNLOAD_STATUS_SUCCESSFUL = 8
        const val DOWNLOAD_STATUS_FAILED = 16

        operator fun invoke(appCompatActivity: AppCompatActivity): IMvvmDownload {
            // Only the application context is passed in, so the manager does not hold the activity
            // itself, while its lifecycle callbacks still follow the activity.
            return DownloadManagerImpl(appCompatActivity.applicationContext).apply {
                appCompatActivity.lifecycle.addObserver(this)
            }
        }

        operator fun invoke(fragment: Fragment): IMvvmDownload {
            // requireContext throws if the fragment is not attached, so call this only once the
            // fragment has a context.
            return DownloadManagerImpl(fragment.requireContext().applicationContext).apply {
                fragment.lifecycle.addObserver(this)
            }
        }
    }

    /**
     * Describes one download: the constructor values are the caller's settings, and the internal
     * vars below are the tracked state.
     */
    class Request(
        /**
         * Sets the download URI
         */
        val uri: Uri,
        /**
         * Set a title for this download, which will be displayed to the user in the notification.
         */
        val title: CharSequence,
        val mineType: String? = null,
        /**
         * 发送文件到系统文件夹
         */
        val savePublic: Boolean = false,

        /**
         * 一般为: [Environment.DIRECTORY_DOWNLOADS]或者自定义文件夹名
         */
        val dirType: String = Environment.DIRECTORY_DOWNLOADS,

        /**
         * 存入文件的相对路径: Company/
         */
        val subPath: String = title.toString(),

        val description: String? = null
    ) {
        /**
         * 该文件的id, 未开始下载时为-1
         */
        internal var _id: Long = -1L

        /**
         * Read-only views of the internal vars, so code outside the module can read progress but
         * not change it.
         */
        val id: Long get() = _id

        internal var _totalSize = 0L

        val totalSize: Long get() = _totalSize

        internal var _downloadedSize = 0L

        val downloadedSize: Long get() = _downloadedSize

        /**
         * New requests start as pending until the implementation sets another status.
         */
        internal var _status: Int = DOWNLOAD_STATUS_PENDING

        val status: Int get() = _status

    }

}
