/*
 * Holds three shared executors, each created on first use: a single worker, a fixed pool and a
 * scheduled pool, the latter two sized to the processor count. Work submitted to the single worker
 * runs one at a time, in order.
 */
package com.calvitec.mvvm.utils.thread

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/***
 *  简单的多线程封装
 */
object ThreadUtil {

    /**
     *  单线程线程池
     */
    private val singleThread: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    /**
     *  多线程线程池
     */
    private val muchThread: ExecutorService by lazy {
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    }

    /**
     *  延时线程池
     */
    private val scheduledThreadPool: ScheduledExecutorService by lazy {
        Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors())
    }

    /**
     *  给定的本次线程池[runnable]只执行一次
     *  @see [muchThreadThreadRun]
     */
    @Deprecated("请使用协程")
    fun singleThreadRun(runnable: Runnable) {
        singleThread.execute(runnable)
    }

    /**
     *  在多线程中[runnable]执行一次
     *  @see [singleThreadRun]
     */
    @Deprecated("请使用协程")
    fun muchThreadThreadRun(runnable: Runnable) {
        muchThread.execute(runnable)
    }

    /**
     *  通过多线程中把[run]从[initialDelay]开始，周期为[period],时间为[unit],这样重复进行执行
     */
    fun periodThreadRun(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        run: Runnable
    ): ScheduledFuture<*> {
        // Runs never overlap: a run longer than the period delays the next, an exception stops all
        // later runs, and the returned future cancels the schedule.
        return scheduledThreadPool.scheduleAtFixedRate(run, initialDelay, period, unit)
    }

}
