/*
 * Wraps AsyncTask so the work is a lambda and the lifecycle hooks are forwarded to an optional
 * callback. start runs the lambda on the serial or the parallel executor, and doInBackground calls
 * it off the main thread. onPreExecute, onProgressUpdate, onPostExecute and the cancel hooks reach
 * the callback on the main thread. setProgress is meant to be called from inside the lambda and
 * reports progress on both threads.
 */
package com.calvitec.mvvm.utils.thread

import android.os.AsyncTask

/**
 *  简单的异步任务包装
 */
class AsyncThread<Param, Progress, Result>(
    private val isSerial: Boolean = false,
    private val call: AsyncThreadCall<Progress, Result>? = null,
    private val run: (Array<out Param>) -> Result
) : AsyncTask<Param, Progress, Result>() {

    /**
     *  【并行】
     *  并行任务，使用 [AsyncTask.THREAD_POOL_EXECUTOR] 来使用多线程异步并行
     *
     *  【串行】
     *  异步串行任务，使用 [AsyncTask.SERIAL_EXECUTOR] 来使用单线程异步串行队列进行排队
     *
     */
    fun start(vararg values: Param): AsyncTask<Param, Progress, Result> {
        // Only the first start executes; later calls return this task without running it again,
        // since the flag is never cleared.
        if (isRun) return this
        isRun = true
        return if (isSerial) {
            // execute uses the default serial executor, so serial tasks queue behind each other on
            // one worker.
            execute(*values)
        } else {
            executeOnExecutor(THREAD_POOL_EXECUTOR, *values)
        }
    }

    private var isRun = false

    override fun onCancelled(result: Result) {
        super.onCancelled(result)
        call?.onCancelled(result = result)
    }

    override fun onCancelled() {
        super.onCancelled()
        call?.onCancelled()
    }

    override fun onPreExecute() {
        super.onPreExecute()
        call?.onStart()
    }

    override fun onProgressUpdate(vararg values: Progress) {
        super.onProgressUpdate(*values)
        call?.onProgressUpdate(values)
    }

    override fun onPostExecute(result: Result) {
        super.onPostExecute(result)
        call?.onComplete(result)
    }

    override fun doInBackground(vararg params: Param): Result {
        return run(params)
    }

    /**
     *  发布进度更新
     */
    fun setProgress(vararg progress: Progress) {
        publishProgress(*progress)
        // This callback runs on the calling thread, normally the background one, right after the
        // main-thread update has been queued.
        call?.onProgressUpdateInIoThread(progress)
    }

    /**
     *  回调出去
     */
    fun onError(error: Throwable) {
        call?.onError(error)
    }

    interface AsyncThreadCall<Progress, Result> {
        /**
         *  开始执行
         */
        fun onStart() {}

        /**
         *  任务正常做完
         */
        fun onComplete(result: Result) {}

        /**
         *  任务被取消
         */
        fun onCancelled(result: Result) {}

        fun onCancelled() {}

        /**
         *  任务出现异常了
         */
        fun onError(error: Throwable) {}

        /**
         *  执行进度更新（主线程）
         *  @see [onProgressUpdateInIoThread]
         */
        fun onProgressUpdate(values: Array<out Progress>) {}

        /**
         *  执行进度更新（IO线程）
         *  需要注意处理线程回调主线程问题
         *  @see [onProgressUpdate]
         */
        fun onProgressUpdateInIoThread(values: Array<out Progress>) {}
    }

}
