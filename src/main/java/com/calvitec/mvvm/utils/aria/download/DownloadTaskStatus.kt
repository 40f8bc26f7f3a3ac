/*
 * Forwards each Aria download callback to the MvvmDownload.Listener stored in listenerMap under
 * the task entity's id, and ignores tasks that have no entry. The first use of the object
 * registers it with Aria through init, and unRegister detaches it.
 */
package com.calvitec.mvvm.utils.aria.download

import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.download.DownloadTaskListener
import com.arialyy.aria.core.task.DownloadTask

/**
 * @describe  下载状态改变
 */
object DownloadTaskStatus : DownloadTaskListener {
    init {
        register()
    }

    /**
     * Keyed by task entity id, with one listener per id, so putting a second listener for the same
     * id replaces the first.
     */
    internal val listenerMap = HashMap<Long?, MvvmDownload.Listener>()

    // 下载等待
    override fun onWait(task: DownloadTask) {
        getListener(task)?.onWait(task)
    }

    // 下载准备
    override fun onPre(task: DownloadTask) {
        getListener(task)?.onPre(task)
    }

    // 任务准备
    override fun onTaskPre(task: DownloadTask) {
        getListener(task)?.onTaskPre(task)
    }

    // 任务恢复
    override fun onTaskResume(task: DownloadTask) {
        getListener(task)?.onTaskResume(task)
    }

    // 任务开始
    override fun onTaskStart(task: DownloadTask) {
        getListener(task)?.onTaskStart(task)
    }

    // 任务停止
    override fun onTaskStop(task: DownloadTask) {
        getListener(task)?.onTaskStop(task)
    }

    // 任务取消
    override fun onTaskCancel(task: DownloadTask) {
        getListener(task)?.onTaskCancel(task)
    }

    // 任务失败
    override fun onTaskFail(task: DownloadTask?, e: Exception?) {
        // Aria may pass a null task here. In that case there is no id to look up, and nothing is
        // forwarded.
        task?.apply { getListener(this)?.onTaskFail(task, e) }
    }

    // 任务完成
    override fun onTaskComplete(task: DownloadTask) {
        getListener(task)?.onTaskComplete(task)
    }

    // 任务运行中
    override fun onTaskRunning(task: DownloadTask) {
        getListener(task)?.onTaskRunning(task)
    }

    // 不支持断点
    override fun onNoSupportBreakPoint(task: DownloadTask) {
        getListener(task)?.onNoSupportBreakPoint(task)
    }

    /**
     * An id with no entry gives null, so the caller's safe call drops the callback.
     */
    private fun getListener(task: DownloadTask): MvvmDownload.Listener? =
        listenerMap[task.entity.id]

    // 注册
    fun register() {
        Aria.download(this).register()
    }

    // 取消注册
    fun unRegister() {
        Aria.download(this).unRegister()
    }
}
