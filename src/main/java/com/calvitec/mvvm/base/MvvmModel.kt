/*
 * Holds a lazily created Main-dispatcher coroutine scope and lists of OkHttp and Retrofit calls
 * registered through cancelOnDestroy. onCleared cancels every recorded call, empties both lists
 * and cancels the scope, so work started through launchWithScope or asyncWithScope ends with it.
 */
package com.calvitec.mvvm.base

import com.calvitec.mvvm.utils.coroutine.createCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.Call
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

open class MvvmModel {
    /** MVVM架构,M层的协程*/
    private val mCoroutine: CoroutineScope by lazy { createCoroutine(Dispatchers.Main) }

    /**
     * MVVM架构,M层的协程
     */
    fun launchWithScope(
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        return mCoroutine.launch(context, start, block)
    }

    fun <T> asyncWithScope(
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> T
    ): Deferred<T> {
        return mCoroutine.async(context, start, block)
    }

    /**
     * 取消所有记录的请求和协程，已经被取消的Call，将会被忽略取消
     */
    open fun onCleared() {
        // Skipping already cancelled calls means a call registered twice is cancelled only once;
        // the list keeps both entries until it is cleared.
        callList.forEach {
            if (!it.isCanceled()) {
                it.cancel()
            }
        }
        callList.clear()
        callListRetrofit.forEach {
            if (!it.isCanceled) {
                it.cancel()
            }
        }
        callListRetrofit.clear()
        // After this the scope is cancelled, so later launchWithScope or asyncWithScope calls
        // start jobs that are cancelled at once.
        mCoroutine.cancel()
    }

    /**
     * 记录请求，在[onCleared]时被取消
     */
    fun Call.cancelOnDestroy(): Call {
        // Returns the receiver so registration can be chained before enqueue or execute.
        callList.add(this)
        return this
    }

    /**
     * 记录请求，在[onCleared]时被取消
     */
    fun <BO> retrofit2.Call<BO>.cancelOnDestroy(): retrofit2.Call<BO> {
        callListRetrofit.add(this)
        return this
    }

    /** 调用过cancelOnDestroy的网络请求，都会在这个集合里面存储 */
    private val callList = mutableListOf<Call>()

    private val callListRetrofit = mutableListOf<retrofit2.Call<*>>()
}
