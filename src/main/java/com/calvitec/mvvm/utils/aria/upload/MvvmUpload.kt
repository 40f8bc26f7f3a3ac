/*
 * Wraps the Aria upload API in one object that creates, resumes, stops and cancels upload tasks
 * through AriaHelper.upload, and edits the shared upload config. Each task's callbacks live in
 * UploadTaskStatus.listenerMap, keyed by task id. UploadTaskStatus receives Aria's events and
 * forwards each one to the entry stored under that task's entity id. LifecycleListener ties one
 * entry to a LifecycleOwner: it leaves the map on stop and returns on start if it was there.
 */
package com.calvitec.mvvm.utils.aria.upload

import androidx.lifecycle.LifecycleOwner
import com.arialyy.aria.core.common.AbsNormalTarget
import com.arialyy.aria.core.config.UploadConfig
import com.arialyy.aria.core.task.UploadTask
import com.arialyy.aria.core.upload.UploadEntity
import com.arialyy.aria.core.upload.UploadTaskListener
import com.arialyy.aria.core.upload.target.HttpBuilderTarget
import com.arialyy.aria.core.upload.target.HttpNormalTarget
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.utils.aria.AriaHelper

object MvvmUpload {

    /**
     * Referencing AriaHelper here makes it initialize before any member of this object runs.
     */
    init {
        AriaHelper
    }

    /**
     * Resolved on first use, which is after the init block has run.
     */
    private val uploadTask by lazy { AriaHelper.upload }

    /**
     * 更新
     */
    fun updateConfig(block: UploadConfig.() -> Unit) {
        AriaHelper.aria.uploadConfig.run(block)
    }

    /**
     * 更新
     */
    fun <Target : AbsNormalTarget<*>> updateTask(taskId: Long, block: HttpNormalTarget.() -> AbsNormalTarget<Target>) {
        // Loads the stored task by id and lets block reconfigure it. save() then persists whatever
        // target block returns.
        uploadTask.load(taskId).run {
            block(this)
        }.save()
    }

    fun getAllTask(): List<UploadEntity>? = uploadTask.taskList


    /**
     * 开始
     */
    fun start(url: String, filePath: String, block: (HttpBuilderTarget.() -> Unit)? = null): Long {
        // The builder is keyed by the local file path. Block may set further options before
        // create() builds the task and returns its id.
        val taskBuild = uploadTask.load(filePath).setUploadUrl(url)
        block?.let { it(taskBuild) }
        return taskBuild.create()
    }

    /**
     * 恢复
     */
    fun resume(taskId: Long) {
        uploadTask.load(taskId).resume()
    }

    /**
     * 继续所有任务，不支持
     */
    fun resumeAllTask() {
        // Always throws, so tasks must be resumed one at a time by id.
        throw IllegalAccessError("上传不支持恢复操作")
    }

    /**
     * 暂停
     */
    fun pause(taskId: Long) {
        uploadTask.load(taskId).stop()
    }

    /**
     * 暂停所有任务
     */
    @Deprecated("有bug，待修复")
    fun pauseAllTask() {
        uploadTask.stopAllTask()
    }

    /**
     * 删除
     */
    fun delete(taskId: Long, removeFile: Boolean = false) {
        // Passes removeFile to cancel; by default the file is left in place.
        uploadTask.load(taskId).cancel(removeFile)
    }

    /**
     * 删除所有任务
     */
    fun deleteAllTask(removeFile: Boolean) {
        uploadTask.removeAllTask(removeFile)
    }

    /**
     * 任务是否存在
     */
    fun taskExists(url: String) = uploadTask.taskExists(url)

    /**
     * 获取任务
     */
    fun getDownloadTask(id: Long?) = id?.let { uploadTask.getUploadEntity(it) }

    /**
     * 获取任务
     */
    fun getDownloadTask(url: String?): List<UploadEntity>? = url?.let { uploadTask.getUploadEntity(it) }

    /**
     * 开始或继续
     */
    fun startOrResume(url: String, filePath: String, block: (HttpBuilderTarget.() -> Unit)? = null): Long {
        // Reuses the first stored task whose url matches and resumes it unless its state is 1. Its
        // id is returned either way, and filePath and block are then ignored. Only when no url
        // matches does start create a new task. Example: a stored task with that url, id 7 and
        // state 2 is resumed, and 7 is returned.
        var taskId: Long? = null
        getAllTask()?.firstOrNull { it.url == url }?.let {
            taskId = it.id
            if (it.state != 1) {
                resume(it.id)
            }
        }
        return taskId ?: start(url, filePath, block)
    }

    fun getListener(id: Long?): Listener? = UploadTaskStatus.listenerMap[id]

    /**
     * Replaces any listener already stored under id; null is an accepted key.
     */
    fun addListener(id: Long?, listener: Listener) {
        UploadTaskStatus.listenerMap[id] = listener
    }

    /**
     * The entry is keyed by listener.id. With a null owner, only the map entry is added.
     */
    fun addListener(lifecycleOwner: LifecycleOwner?, listener: LifecycleListener) {
        lifecycleOwner?.lifecycle?.apply { addObserver(listener) }
        UploadTaskStatus.listenerMap[listener.id] = listener
    }

    fun removeListener(id: Long?) {
        UploadTaskStatus.listenerMap.remove(id)
    }

    /**
     * Returns early when nothing is stored. Only ILifecycleObserver listeners are detached from
     * the lifecycle, but the map entry is removed in every case.
     */
    fun removeListener(lifecycleOwner: LifecycleOwner?, id: Long?) {
        val listener = getListener(id) ?: return
        if (listener is ILifecycleObserver)
            lifecycleOwner?.lifecycle?.apply { removeObserver(listener) }
        UploadTaskStatus.listenerMap.remove(id)
    }

    fun removeListener(lifecycleOwner: LifecycleOwner?, listener: LifecycleListener) {
        lifecycleOwner?.lifecycle?.apply { removeObserver(listener) }
        UploadTaskStatus.listenerMap.remove(listener.id)
    }

    interface Listener : UploadTaskListener {

        override fun onWait(task: UploadTask) {}

        override fun onPre(task: UploadTask) {}

        override fun onTaskPre(task: UploadTask) {}

        override fun onTaskResume(task: UploadTask) {}

        override fun onTaskStart(task: UploadTask) {}

        override fun onTaskStop(task: UploadTask) {}

        override fun onTaskCancel(task: UploadTask) {}

        override fun onTaskFail(task: UploadTask, e: Exception?) {}

        override fun onTaskComplete(task: UploadTask) {}

        override fun onTaskRunning(task: UploadTask) {}

        override fun onNoSupportBreakPoint(task: UploadTask) {}

    }

    /**
     * Listener for one task id that takes its map entry out while the owner is stopped and puts
     * itself back when the owner starts again.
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
            // Records whether any listener was stored under id before removing that entry.
            hasListener = getListener(id) != null
            removeListener(id)
        }

        private fun start() {
            // Adds itself back only if an entry existed at the last stop. The flag is cleared, so
            // a second start without a stop adds nothing.
            if (hasListener) {
                hasListener = false
                addListener(id, this)
            }
        }

    }

}
