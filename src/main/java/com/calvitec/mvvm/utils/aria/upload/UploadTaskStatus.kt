/*
 * Receives Aria's upload callbacks and forwards each to the MvvmUpload.Listener stored in
 * listenerMap under the task entity's id. Tasks with no stored listener are skipped. The init
 * block registers with Aria, so events arrive from this object's first access.
 */
package com.calvitec.mvvm.utils.aria.upload

import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.task.UploadTask
import com.arialyy.aria.core.upload.UploadTaskListener

object UploadTaskStatus : UploadTaskListener {

    init {
        register()
    }

    /**
     * Filled and emptied by MvvmUpload; the key is nullable, so a null id can hold a listener.
     */
    internal val listenerMap = hashMapOf<Long?, MvvmUpload.Listener>()

    override fun onWait(task: UploadTask) {
        getListener(task)?.onWait(task)
    }

    override fun onPre(task: UploadTask) {
        getListener(task)?.onPre(task)
    }

    override fun onTaskPre(task: UploadTask) {
        getListener(task)?.onTaskPre(task)
    }

    override fun onTaskResume(task: UploadTask) {
        getListener(task)?.onTaskResume(task)
    }

    override fun onTaskStart(task: UploadTask) {
        getListener(task)?.onTaskStart(task)
    }

    override fun onTaskStop(task: UploadTask) {
        getListener(task)?.onTaskStop(task)
    }

    override fun onTaskCancel(task: UploadTask) {
        getListener(task)?.onTaskCancel(task)
    }

    /**
     * Only this callback takes a nullable task. When the task is null there is no id to look up,
     * so the failure is dropped.
     */
    override fun onTaskFail(task: UploadTask?, e: Exception?) {
        task?.run { getListener(this)?.onTaskFail(this, e) }
    }

    override fun onTaskComplete(task: UploadTask) {
        getListener(task)?.onTaskComplete(task)
    }

    override fun onTaskRunning(task: UploadTask) {
        getListener(task)?.onTaskRunning(task)
    }

    override fun onNoSupportBreakPoint(task: UploadTask) {
        getListener(task)?.onNoSupportBreakPoint(task)
    }

    /**
     * Looks up by entity.id, the same id MvvmUpload uses as the map key.
     */
    private fun getListener(task: UploadTask): MvvmUpload.Listener? {
        return listenerMap[task.entity.id]
    }

    fun register() {
        Aria.upload(this)
            .register()
    }

    /**
     * After this call, no further callbacks reach the stored listeners until register is called
     * again.
     */
    fun unRegister() {
        Aria.upload(this).unRegister()
    }

}
