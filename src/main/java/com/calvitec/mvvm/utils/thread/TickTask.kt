/*
 * Runs a suspend block over and over in a coroutine and ties that loop to lifecycle callbacks.
 * start launches the loop in the instance's own scope and keeps its Job. onStop cancels the Job
 * but keeps the reference, so onStart can launch the loop again. cancel drops the reference, and
 * onDestroy also cancels the scope.
 */
package com.calvitec.mvvm.utils.thread

import android.util.Log

import androidx.lifecycle.LifecycleOwner

import com.orhanobut.logger.Logger
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.utils.coroutine.createCoroutine
import com.calvitec.mvvm.utils.coroutine.launchOnThread
import com.calvitec.mvvm.utils.coroutine.launchOnUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 按Lifecycle启动的一个简单的tick定时任务，支持自动恢复/去除启动/销毁
 *
 * 基于协程实现。
 */
class TickTask(
    val time: Long,
    val onThread: Boolean = false,
    val runnable: suspend CoroutineScope.() -> Unit
) : ILifecycleObserver {
    private val coroutineScope = createCoroutine()
    /**
     * Non-null means the task was started and not cancelled through cancel(). A cancelled Job kept
     * here is what lets onStart restart the loop.
     */
    private var job: Job? = null

    /**
     * 开启TickTask任务
     * 可多次开启任务，
     * 当lifecycle ON_DESTROY状态后，任务自然被取消
     */
    @Synchronized
    fun start() {
        if (this.isRunning()) {
            printLog("TickTask已经启动,无需再启动")
            return
        }
        // The block runs first and then waits, so the gap between runs is time plus the block's
        // own duration. With time 1000 and a 200 ms block, runs start at 0, 1200 and 2400 ms.
        val task: suspend CoroutineScope.() -> Unit = {

            while (isActive) {
                runnable()
                delay(time)
            }
        }
        job = if (onThread) {
            coroutineScope.launchOnThread(block = task)
        } else {
            coroutineScope.launchOnUi(block = task)
        }
    }

    fun isRunning(): Boolean {
        return job?.isActive ?: false
    }

    /**
     * 代码取消任务
     */
    fun cancel() {
        onlyCancelJob()
        job = null
    }

    override fun onStart() {
        super.onStart()
        // Only tasks started and not cleared by cancel() are restarted. An earlier onStop leaves
        // job set, and start() then replaces the inactive Job.
        if (job != null) {
            printLog("onStart 自动恢复TickTask")
            start()
        }
    }

    override fun onStop() {
        super.onStop()
        onlyCancelJob()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing job first means no later onStart restarts the loop.
        cancel()
        if(coroutineScope.isActive){
            coroutineScope.cancel()
        }
    }

    private fun onlyCancelJob() {
        if (this.isRunning()) {
            job?.cancel()
        }
    }

    /**
     * 仅在调试模式下输出日志
     */
    private fun printLog(msg: String) {
        if (MvvmConf.isDebug) {
            val tag = this.javaClass.name
            if (LibraryConf.enableLoggerLibrary) {
                Logger.i(msg)
            } else {
                Log.i(tag, msg)
            }
        }
    }

    companion object {
        fun start(
            time: Long = 1000L,
            onThread: Boolean = false,
            block: suspend CoroutineScope.() -> Unit
        ): TickTask {
            val task = TickTask(time, onThread, block)
            task.start()
            return task
        }

        fun startWithLifecycleOwner(
            owner: LifecycleOwner,
            time: Long = 1000L,
            onThread: Boolean = false,
            block: suspend CoroutineScope.() -> Unit
        ): TickTask {
            // The loop is already running before the observer is added, so it ticks even if the
            // owner has not reached started.
            val task = start(time, onThread, block)
            owner.lifecycle.addObserver(task)
            return task
        }

        /**
         * It is declared inside the companion, so callers need the companion in scope, for example
         * by importing TickTask.Companion.stop.
         */
        fun TickTask.stop() {
            this.cancel()
        }
    }
}
