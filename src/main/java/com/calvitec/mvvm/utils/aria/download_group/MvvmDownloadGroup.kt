/*
 * Manages Aria group downloads, where one task holds several URLs saved into one directory,
 * through calls keyed by task id or URL list. Each call loads a target from the shared
 * DownloadReceiver and runs one final action on it: create, resume, stop, cancel or save.
 * startOrResume reuses a stored task whose URL list matches, and only creates a new task when none
 * does. Status callbacks go through DownloadGroupTaskStatus.listenerMap, which the add and remove
 * methods edit. LifecycleListener detaches itself on onStop and reattaches on onStart.
 */
package com.calvitec.mvvm.utils.aria.download_group

import androidx.lifecycle.LifecycleOwner
import com.arialyy.aria.core.common.AbsNormalTarget
import com.arialyy.aria.core.config.DownloadConfig
import com.arialyy.aria.core.download.DownloadGroupEntity
import com.arialyy.aria.core.download.DownloadGroupTaskListener
import com.arialyy.aria.core.download.DownloadReceiver
import com.arialyy.aria.core.download.target.GroupBuilderTarget
import com.arialyy.aria.core.download.target.GroupNormalTarget
import com.arialyy.aria.core.inf.IEntity
import com.arialyy.aria.core.task.DownloadGroupTask
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.utils.aria.AriaHelper
import com.calvitec.mvvm.utils.string.toStr

/**
 * 基于 Aria 的组任务下载管理
 */
object MvvmDownloadGroup {

    /**
     * Referencing AriaHelper forces its object initializer to run before any receiver is used.
     */
    init {
        AriaHelper
    }

    /**
     * Fetched once, on first use, and then shared by every operation below.
     */
    private val downloadTask: DownloadReceiver by lazy {
        AriaHelper.downloadGroup
    }

    /**
     * update config
     */
    fun updateConfig(block: DownloadConfig.() -> Unit) {
        // Runs the block against Aria's shared download config object, editing it in place.
        with(AriaHelper.aria.downloadConfig, block)
    }


    /**
     * update task
     */
    @Suppress("UNCHECKED_CAST")
    fun <Target : AbsNormalTarget<*>> updateTask(
        taskId: Long,
        block: GroupNormalTarget.() -> AbsNormalTarget<Target>
    ) {
        // The block receives the loaded target and must return a target; save() is then called on
        // the returned target.
        downloadTask.loadGroup(taskId).run(block).save()
    }


    /**
     * get all task
     */
    fun getAllTask(): List<DownloadGroupEntity>? = downloadTask.groupTaskList


    /**
     * start task
     *
     * @param dirSize 文件夹大小
     */
    fun start(
        url: List<String>,
        dirPath: String,
        dirSize: Long? = null,
        block: (GroupBuilderTarget.() -> Unit)? = null
    ): Long {
        val taskBuild = downloadTask.loadGroup(url).setDirPath(dirPath)

        // A null or negative size means unknown: dirSize = -1 calls unknownSize(), while dirSize =
        // 0 calls setFileSize(0).
        if (dirSize != null && dirSize >= 0L) {
            taskBuild.setFileSize(dirSize)
        } else {
            taskBuild.unknownSize()
        }

        // Runs after the directory and size are set, so the block can override them, and before
        // create().
        block?.invoke(taskBuild)
        // Returns the id of the new task, which is the key to use for addListener and the other
        // id-based calls.
        return taskBuild.create()
    }


    fun resume(taskId: Long, dirSize: Long? = null) {
        val task = downloadTask.loadGroup(taskId)
        (if (dirSize != null && dirSize >= 0L) {
            task.setFileSize(dirSize)
        } else {
            task.unknownSize()
        }).resume()
    }


    /**
     * resume all task
     * @Deprecated 有bug，待修复
     */
    @Deprecated("有bug，待修复")
    fun resumeAllTask() {
        downloadTask.resumeAllTask()
    }


    /**
     * pause task
     */
    fun pause(taskId: Long) {
        // Pausing is Aria's stop, so the task can be resumed later by id.
        downloadTask.loadGroup(taskId).stop()
    }


    /**
     * pause all task
     * @Deprecated 有bug，待修复
     */
    @Deprecated("有bug，待修复")
    fun pauseAllTask() {
        downloadTask.stopAllTask()
    }


    /**
     * delete task
     */
    fun delete(taskId: Long, removeFile: Boolean = false) {
        // Deleting cancels the task. removeFile decides whether the downloaded files are removed
        // as well.
        downloadTask.loadGroup(taskId).cancel(removeFile)
    }


    /**
     * delete all task
     */
    fun deleteAllTask(removeFile: Boolean) {
        downloadTask.removeAllTask(removeFile)
    }


    /**
     * check task is exists
     *
     * @param urls  download url
     *
     * @return `true` task is exists
     */
    fun taskExists(urls: List<String>): Boolean {
        return downloadTask.taskExists(urls)
    }


    /**
     * get download task
     *
     * @return download task
     */
    fun getDownloadTask(id: Long?): DownloadGroupEntity? {
        // A null id returns null without querying Aria.
        if (id == null) {
            return null
        }
        return downloadTask.getGroupEntity(id)
    }


    /**
     * get download task
     *
     * @param urls  download url
     *
     * @return download task
     */
    fun getDownloadTask(urls: List<String>?): DownloadGroupEntity? {
        if (urls == null) {
            return null
        }
        return downloadTask.getGroupEntity(urls)
    }


    /**
     * 开始任务，或者断点续传
     *
     * @param url      下载链接
     * @param filePath 下载地址
     */
    fun startOrResume(url: List<String>, filePath: String, dirSize: Long? = null,
                      block: (GroupBuilderTarget.() -> Unit)? = null): Long {
        var taskId: Long? = null
        // Finds the first stored group whose URL list, as converted by toStr, equals the requested
        // one. For such a task, filePath and block are ignored. A finished task returns its id
        // without being restarted.
        getAllTask()?.firstOrNull { it.getUrls().toStr() == url.toStr() }?.let { download ->
            taskId = download.id
            if (download.state != IEntity.STATE_COMPLETE) {
                resume(download.id, dirSize)
            }
        }

        // A new task is created only when no stored group matched.
        if (taskId == null) {
            taskId = start(url, filePath, dirSize, block)
        }

        // Returns -1 if taskId is still null.
        return taskId ?: -1 //正常情况下，不会走到这里
    }

    /**
     * 添加下载组件的状态回调 Listener
     */
    fun addListener(id: Long?, listener: Listener) {
        // Replaces any listener already registered under this id.
        DownloadGroupTaskStatus.listenerMap.put(id, listener)
    }


    /**
     * 添加下载组件的状态回调 Listener
     */
    fun addListener(lifecycleOwner: LifecycleOwner?, listener: LifecycleListener) {
        // With a null owner the listener is still put in the map, but it gets no lifecycle
        // handling.
        lifecycleOwner?.lifecycle?.addObserver(listener)
        DownloadGroupTaskStatus.listenerMap[listener.id] = listener
    }


    /**
     * 移除下载组件的状态回调 Listener
     */
    fun removeListener(id: Long?) {
        DownloadGroupTaskStatus.listenerMap.remove(id)
    }


    /**
     * 移除下载组件的状态回调 Listener
     */
    fun removeListener(lifecycleOwner: LifecycleOwner?, id: Long?) {
        // Returns early when no listener is registered. The lifecycle observer is removed only
        // when the listener implements ILifecycleObserver and an owner is given.
        val listener = (getListener(id) ?: return)
        listener.let {
            if (it is ILifecycleObserver && lifecycleOwner != null) {
                lifecycleOwner.lifecycle?.removeObserver(it)
            }
        }

        DownloadGroupTaskStatus.listenerMap.remove(id)
    }


    /**
     * 移除下载组件的状态回调 Listener
     */
    fun removeListener(lifecycleOwner: LifecycleOwner?, listener: LifecycleListener) {
        // Detaches the listener from both the lifecycle and the map, so it receives no further
        // callbacks.
        lifecycleOwner?.lifecycle?.removeObserver(listener)
        DownloadGroupTaskStatus.listenerMap.remove(listener.id)
    }


    /**
     * 获取下载组件的状态回调 Listener
     *
     * @param id 任务id
     */
    fun getListener(id: Long?): Listener? {
        return DownloadGroupTaskStatus.listenerMap[id]
    }


    /**
     * Subclass it, override the callbacks you need, and pass it to addListener(owner, listener),
     * which registers it under id.
     */
    open class LifecycleListener(val id: Long) : Listener, ILifecycleObserver {

        /**
         * Set in stop() and cleared in start().
         */
        private var hasListener: Boolean = false //在OnStop时，记录是否已经有监听

        override fun onStart() {
            super.onStart()
            start()
        }

        override fun onStop() {
            super.onStop()
            stop()
        }

        private fun stop() {
            // Records whether any listener is registered under id, so a listener removed before
            // onStop is not re-added on onStart.
            hasListener = getListener(id) != null
            removeListener(id)
        }

        private fun start() {
            if (hasListener) {
                // Cleared first, so a later onStart without a new onStop does not add the listener
                // again.
                hasListener = false
                addListener(id, this)
            }
        }
    }


    /**
     * Every callback defaults to an empty body, so implementers override only what they use.
     * onTaskFail takes a non-null task, matching DownloadGroupTaskStatus, which drops failures
     * that arrive with a null task.
     */
    interface Listener : DownloadGroupTaskListener {
        /**
         * 任务等待回调
         *
         * @param task [DownloadGroupTask]
         */
        override fun onWait(task: DownloadGroupTask) {}

        /**
         * 预执行
         *
         * @param task 组任务
         */
        override fun onPre(task: DownloadGroupTask) {}

        /**
         * 任务预执行完成回调
         */
        override fun onTaskPre(task: DownloadGroupTask) {}

        /**
         * 任务恢复时回调
         */
        override fun onTaskResume(task: DownloadGroupTask) {}

        /**
         * 任务开始时回调
         */
        override fun onTaskStart(task: DownloadGroupTask) {}

        /**
         * 任务停止回调
         *
         * @param task 组任务
         */
        override fun onTaskStop(task: DownloadGroupTask) {}

        /**
         * 任务删除回调
         */
        override fun onTaskCancel(task: DownloadGroupTask) {}

        /**
         * 任务失败回调
         */
        override fun onTaskFail(task: DownloadGroupTask, e: Exception?) {}

        /**
         * 任务完成回调
         */
        override fun onTaskComplete(task: DownloadGroupTask) {}

        /**
         * 任务执行中回调
         */
        override fun onTaskRunning(task: DownloadGroupTask) {}

        /**
         * serverFile 不支持断点
         *
         * @param task [DownloadGroupTask]
         */
        override fun onNoSupportBreakPoint(task: DownloadGroupTask) {}
    }
}
