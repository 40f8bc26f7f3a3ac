/*
 * Repeats an action on the main-thread handler at a fixed delay until cancelled, and can pause and
 * resume itself with a lifecycle owner. Each run reposts itself before calling the action. onStop
 * cancels while remembering whether the loop was running, and onStart resumes only in that case.
 */
package com.calvitec.mvvm.utils.thread

import android.os.Build
import androidx.lifecycle.LifecycleOwner
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.mainHandler

/**
 *  循环任务
 *  当不满足条件[isRunning]时，取消掉此任务；允许在任务中取消[cancel]
 */
@Deprecated("请使用[TickTask]", ReplaceWith("TickTask"))
class LoopTask(private val runnable: (LoopTask) -> Unit, private val time: Long) : Runnable,
    ILifecycleObserver {

    private var isRunningWhenStop = false
    private var isCanceled = true

    fun isRunning() = !isCanceled

    override fun run() {
        isCanceled = false
        // On Android Q and later, a run while a post is already pending returns early so only one
        // chain of posts exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mainHandler.hasCallbacks(this)) {
            return
        }
        // Posting before the action lets the action call cancel and remove this post, stopping the
        // loop.
        mainHandler.postDelayed(this, time)
        runnable(this)
    }

    fun cancel() {
        mainHandler.removeCallbacks(this)
        isCanceled = true
        isRunningWhenStop = false
    }

    override fun onStart() {
        super.onStart()
        if (isRunningWhenStop) {
            run()
        }
    }

    override fun onStop() {
        super.onStop()
        // cancel() clears the flag, so remember the state before cancelling
        val runningWhenStop = isRunning()
        cancel()
        isRunningWhenStop = runningWhenStop
    }

    companion object {
        fun start(time: Long = 1000L, run: (LoopTask) -> Unit): LoopTask {
            return LoopTask(run, time).apply {
                run()
            }
        }

        fun startWithLifecycleOwner(
            owner: LifecycleOwner,
            time: Long = 1000L,
            run: (LoopTask) -> Unit
        ): LoopTask {
            return start(time, run).apply {
                owner.lifecycle.addObserver(this)
            }
        }

        fun LoopTask.stop() {
            this.cancel()
        }
    }

}
