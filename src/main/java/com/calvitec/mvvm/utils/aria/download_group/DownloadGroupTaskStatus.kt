/*
 * Forwards each Aria group-download callback to the listener registered for that task's entity id,
 * so a caller receives only the events of its own task. Accessing the object runs init, which
 * subscribes it to Aria. MvvmDownloadGroup adds and removes entries in listenerMap. A task with no
 * entry in the map has its callbacks dropped.
 */
package com.calvitec.mvvm.utils.aria.download_group

import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.download.DownloadGroupTaskListener
import com.arialyy.aria.core.task.DownloadGroupTask

object DownloadGroupTaskStatus : DownloadGroupTaskListener {

    /**
     * Runs on first access of the object, for example the first listenerMap use in
     * MvvmDownloadGroup.addListener, so subscribing to Aria needs no explicit call.
     */
    init {
        register()
    }

    /**
     * Keyed by DownloadGroupEntity id, with one listener per id: a second put for the same id
     * replaces the first. A null key is allowed.
     */
    internal val listenerMap = hashMapOf<Long?, MvvmDownloadGroup.Listener>()

    override fun onWait(task: DownloadGroupTask) {
        getListener(task)?.onWait(task)
    }

    override fun onPre(task: DownloadGroupTask) {
        getListener(task)?.onPre(task)
    }

    override fun onTaskPre(task: DownloadGroupTask) {
        getListener(task)?.onTaskPre(task)
    }

    override fun onTaskResume(task: DownloadGroupTask) {
        getListener(task)?.onTaskResume(task)
    }

    override fun onTaskStart(task: DownloadGroupTask) {
        getListener(task)?.onTaskStart(task)
    }

    override fun onTaskStop(task: DownloadGroupTask) {
        getListener(task)?.onTaskStop(task)
    }

    override fun onTaskCancel(task: DownloadGroupTask) {
        getListener(task)?.onTaskCancel(task)
    }

    /**
     * Aria may pass a null task here; with no task there is no entity id to look up, so the event
     * is dropped.
     */
    override fun onTaskFail(task: DownloadGroupTask?, e: Exception?) {
        task?.let {
            getListener(task)?.onTaskFail(task, e)
        }
    }

    override fun onTaskComplete(task: DownloadGroupTask) {
        getListener(task)?.onTaskComplete(task)
    }

    override fun onTaskRunning(task: DownloadGroupTask) {
        getListener(task)?.onTaskRunning(task)
    }

    override fun onNoSupportBreakPoint(task: DownloadGroupTask) {
        getListener(task)?.onNoSupportBreakPoint(task)
    }

    /**
     * Returns null for an id with no registered listener, which the callers' ?. calls turn into
     * no-ops.
     */
    private fun getListener(task: DownloadGroupTask): MvvmDownloadGroup.Listener? {
        return listenerMap[task.entity.id]
    }

    fun register() {
        Aria.download(DownloadGroupTaskStatus).register()
    }

    fun unRegister() {
        Aria.download(DownloadGroupTaskStatus).unRegister()
    }
}
