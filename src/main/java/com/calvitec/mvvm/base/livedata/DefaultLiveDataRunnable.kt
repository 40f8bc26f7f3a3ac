/*
 * Runs a suspend block and reports its progress into an optional status LiveData, marking it
 * running before the call and success or error after. A null result counts as a failure: like a
 * thrown exception, it goes to errorCall, and any non-null bean that callback returns is published
 * as success instead of the error. Coroutine cancellation is rethrown without touching the
 * LiveData.
 */
package com.calvitec.mvvm.base.livedata

import androidx.lifecycle.MutableLiveData
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.utils.activity.toast
import kotlinx.coroutines.CancellationException

object DefaultLiveDataRunnable : LiveDataRunnable {
    override suspend fun <Bean> invoke(
        data: MutableLiveData<StatusData<Bean?>>?,
        isToastError: Boolean,
        errorCall: ((Throwable) -> Bean?)?,
        run: suspend () -> Bean?
    ) {
        try {
            data?.running()
            val result = run.invoke()
            if (result == null) {
                val errorMsg = "call result is null"
                val bean = errorCall?.invoke(NullResultException(errorMsg))
                if (bean == null) {
                    data?.error(errorMsg)
                } else {
                    data?.success(bean)
                }
            } else {
                data?.success(result)
            }
        } catch (e: Throwable) {
            // A cancelled coroutine stops here, with no error shown
            if (e is CancellationException) throw e
            if (MvvmConf.isDebug) {
                e.printStackTrace()
            }
            val bean = errorCall?.invoke(e)
            if (bean == null) {
                // An exception without a message falls back to its toString, so the error text is
                // never null.
                val errorMsg = e.message ?: e.toString()
                if (isToastError) {
                    errorMsg.toast(1)
                }
                data?.error(errorMsg)
            } else {
                data?.success(bean)
            }
        }
    }

}
