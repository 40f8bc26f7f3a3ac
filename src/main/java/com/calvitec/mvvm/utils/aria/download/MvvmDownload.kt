/*
 * Wraps the Aria download receiver in one object used as the app's download entry point. Task
 * calls all go through the shared receiver: they load a task by id or url, optionally configure it
 * through a caller block, then create, save, resume, stop or cancel it. Listeners are kept in
 * DownloadTaskStatus.listenerMap, keyed by task id. LifecycleListener ties a listener's entry to a
 * LifecycleOwner, so the entry is dropped on stop and put back on start.
 */
package com.calvitec.mvvm.utils.aria.download

import androidx.lifecycle.LifecycleOwner
import com.arialyy.aria.core.common.AbsNormalTarget
import com.arialyy.aria.core.config.DownloadConfig
import com.arialyy.aria.core.download.DownloadEntity
import com.arialyy.aria.core.download.DownloadReceiver
import com.arialyy.aria.core.download.DownloadTaskListener
import com.arialyy.aria.core.download.target.HttpBuilderTarget
import com.arialyy.aria.core.download.target.HttpNormalTarget
import com.arialyy.aria.core.task.DownloadTask
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.utils.aria.AriaHelper

object MvvmDownload {

    init {
        val ariaHelper = AriaHelper
    }

    /**
     * Created on first use and then shared by every task method below.
     */
    private val downloadTask: DownloadReceiver by lazy {
        AriaHelper.download
    }

    /**
     * 更新全局下载配置
     */
    fun updateConfig(block: DownloadConfig.() -> Unit) {
        // Changes the global download config in place, so the settings apply to tasks that are
        // configured afterwards.
        AriaHelper.aria.downloadConfig.apply {
            block.invoke(this)
        }
    }

    /**
     * 更新任务
     */
    fun <Target : AbsNormalTarget<*>> updateTask(
        taskId: Long,
        block: HttpNormalTarget.() -> AbsNormalTarget<Target>
    ) {
        // Loads the existing task by id and lets the block reconfigure it. Save is then called on
        // whatever target the block returns, so the block must return the configured target.
        downloadTask.load(taskId).let {
            block.invoke(it)
        }.save()
    }

    /**
     * 获取所有任务
     */
    fun getAllTask(): List<DownloadEntity>? {
        return downloadTask.taskList
    }

    /**
     * 开始下载
     */
    fun start(
        url: String,
        filePath: String,
        httpBuilderTarget: (HttpBuilderTarget.() -> Unit)? = null
    ): Long {
        // A new task starts from the url and the save path. The optional block can add headers or
        // other options before create, which returns the new task id.
        val downloadTaskBuild = downloadTask.load(url).setFilePath(filePath)
        httpBuilderTarget.let {
            it?.invoke(downloadTaskBuild)
        }
        return downloadTaskBuild.create()
    }

    /**
     * 继续下载任务
     */
    fun resume(taskId: Long) {
        downloadTask.load(taskId).resume()
    }

    /**
     * 继续所有任务
     * Bug待修复
     */
    @Deprecated("有bug，待修复")
    fun resumeAllTask() {
        downloadTask.resumeAllTask()
    }

    /**
     * 暂停下载任务
     */
    fun pause(taskId: Long) {
        downloadTask.load(taskId).stop()
    }

    /**
     * 暂停所有任务
     * Bug待修复
     */
    @Deprecated("有bug，待修复")
    fun pauseAllTask() {
        downloadTask.stopAllTask()
    }

    /**
     * 删除下载任务
     * @param removeFile true，删除下载的文件
     */
    fun delete(taskId: Long, removeFile: Boolean = false) {
        downloadTask.load(taskId).cancel(removeFile)
    }

    /**
     * 删除所有任务
     * @param removeFile true，删除下载的文件
     */
    fun deleteAllTask(removeFile: Boolean) {
        downloadTask.removeAllTask(removeFile)
    }

    /**
     * 判断下载任务是否存在
     */
    fun taskExists(url: String): Boolean {
        return downloadTask.taskExists(url)
    }

    /**
     * 获取下载任务
     */
    fun getDownloadTask(id: Long?): DownloadEntity? {
        // A null id returns null without querying the receiver.
        return if (id == null) null else downloadTask.getDownloadEntity(id)
    }

    /**
     * 通过 url 获取下载任务
     */
    fun getDownloadTask(url: String?): List<DownloadEntity>? {
        return if (url == null) null else downloadTask.getDownloadEntity(url)
    }

    /**
     * 开始或继续下载任务
     */
    fun startOrResume(
        url: String,
        filePath: String,
        block: (HttpBuilderTarget.() -> Unit)? = null
    ): Long {
        // Stays null unless a stored task has exactly the same url.
        var taskId: Long? = null
        val allTask = getAllTask()
        // Takes the first matching entity in list order. For example, if two stored tasks share
        // the url, the one listed first wins. A null task list goes straight to start.
        allTask?.run {
            forEach { item ->
                if (item.url == url) {
                    taskId = item.id
                    //继续下载
                    if (item.state != 1) {
                        resume(item.id)
                    }
                    // Leaves the run block, which ends the scan at the first match.
                    return@run
                }
            }
        }
        if (taskId != null) {
            return taskId!!
        } else {
            return start(url, filePath, block)
        }
    }

    /**
     * 添加监听
     */
    fun addListener(id: Long?, listener: Listener) {
        // Stores the listener under the id and replaces any listener already stored for that id. A
        // null id is also accepted as a key.
        DownloadTaskStatus.listenerMap[id] = listener
    }

    /**
     * 添加监听
     */
    fun addListener(lifecycleOwner: LifecycleOwner?, listener: LifecycleListener) {
        // Registers the listener for the owner's onStart and onStop callbacks, then stores it
        // under its own id.
        lifecycleOwner?.lifecycle?.addObserver(listener)
        DownloadTaskStatus.listenerMap[listener.id] = listener
    }

    /**
     * 删除监听
     */
    fun removeListener(id: Long?) {
        DownloadTaskStatus.listenerMap.remove(id)
    }

    /**
     * 删除监听
     */
    fun removeListener(lifecycleOwner: LifecycleOwner?, id: Long?) {
        // If nothing is stored for the id, returns without touching the lifecycle or the map.
        val listener = getListener(id) ?: return
        if (listener is ILifecycleObserver && lifecycleOwner?.lifecycle != null) {
            lifecycleOwner.lifecycle.removeObserver(listener)
        }
        DownloadTaskStatus.listenerMap.remove(id)
    }

    /**
     * 删除监听
     */
    fun removeListener(lifecycleOwner: LifecycleOwner?, listener: LifecycleListener) {
        lifecycleOwner?.lifecycle?.removeObserver(listener)
        DownloadTaskStatus.listenerMap.remove(listener.id)
    }

    /**
     * 获取监听
     */
    fun getListener(id: Long?): Listener? {
        return DownloadTaskStatus.listenerMap[id]
    }

    /**
     * Every callback has an empty body, so implementers override only the events they need.
     */
    interface Listener : DownloadTaskListener {
        override fun onWait(task: DownloadTask) {}
        override fun onPre(task: DownloadTask) {}
        override fun onTaskPre(task: DownloadTask) {}
        override fun onTaskResume(task: DownloadTask) {}
        override fun onTaskStart(task: DownloadTask) {}
        override fun onTaskStop(task: DownloadTask) {}
        override fun onTaskCancel(task: DownloadTask) {}
        override fun onTaskFail(task: DownloadTask, e: Exception?) {}
        override fun onTaskComplete(task: DownloadTask) {}
        override fun onTaskRunning(task: DownloadTask) {}
        override fun onNoSupportBreakPoint(task: DownloadTask) {}
    }

    /**
     * Unregisters itself when the owner stops and registers again when it starts. It comes back
     * only if it was still registered at stop time.
     */
    open class LifecycleListener(val id: Long) : Listener, ILifecycleObserver {
        private var hasListener = false

        override fun onStart() {
            super.onStart()
            start()
        }

        override fun onStop() {
            super.onStop()
            stop()
        }

        private fun stop() {
            // Records whether this id still had a listener, so that a listener removed earlier is
            // not re-added by onStart.
            hasListener = getListener(id) != null
            removeListener(id)
        }

        private fun start() {
            if (hasListener) {
                // Clears the flag so that the next stop records the state again.
                hasListener = false
                addListener(id, this)
            }
        }
    }
}
