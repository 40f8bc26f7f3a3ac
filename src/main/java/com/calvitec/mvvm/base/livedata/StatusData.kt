/*
 * Holds a status, data, code and message in a StatusData object and publishes it through LiveData.
 * Each MutableLiveData extension takes a copy of the current value through nonValue, changes the
 * copy and sets it as a new value, so observers receive a fresh object on every change.
 * safeSetValue sets the value directly on the main thread and uses postValue on other threads.
 * runWithStatus wraps a call: it publishes running, then success with the result, or on a throw
 * either errorCall's value or an error.
 */
package com.calvitec.mvvm.base.livedata

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.utils.activity.toast

class StatusData<T> {

    var status: Int = Running
        private set

    var data: T? = null
        private set

    var code: Int? = null
        private set

    var message: String? = null
        private set

    fun setValue(status: Int, data: T?, code: Int?, message: String?) {
        this.status = status
        this.data = data
        this.code = code
        this.message = message
    }

    fun success(data: T?, code: Int? = null, message: String? = null) {
        // data is always replaced, even by null, but a null code or message keeps the earlier one,
        // so success(x) after running(code = 5) still carries code 5.
        setValue(Success, data, code ?: this.code, message ?: this.message)
    }

    fun running(data: T? = null, code: Int? = null, message: String? = null) {
        // Unlike success, a null data also keeps the earlier data, so running() leaves the last
        // data in place.
        setValue(Running, data ?: this.data, code ?: this.code, message ?: this.message)
    }

    fun error(message: String?, data: T? = null, code: Int? = null) {
        // message is always replaced, even by null, while data and code fall back to the earlier
        // ones.
        setValue(Error, data ?: this.data, code ?: this.code, message)
    }


    companion object {
        const val Running = 1
        const val Success = 2
        const val Error = 3
    }
}

/**
 * Gives false on a thread without a looper, since myLooper is then null.
 */
fun isMainThread() = Looper.getMainLooper() == Looper.myLooper()

// A copy: the value that observers hold is never changed under them
val <T> LiveData<StatusData<T>>.nonValue: StatusData<T>
    get() = StatusData<T>().apply { value?.let { setValue(it.status, it.data, it.code, it.message) } }

val <T> LiveData<StatusData<T>>.data: T?
    get() {
        return value?.data
    }

val <T> LiveData<StatusData<T>>.code: Int?
    get() {
        return value?.code
    }

val <T> LiveData<StatusData<T>>.message: String?
    get() {
        return value?.message
    }

val <T> LiveData<StatusData<T>>.status: Int?
    get() {
        return value?.status
    }

fun <T> LiveData<StatusData<T>>.isRunning(): Boolean {
    // Also false when the LiveData holds no value, because status is then null.
    return status == StatusData.Running
}

fun <T> LiveData<StatusData<T>>.isSuccess(): Boolean {
    return status == StatusData.Success
}

fun <T> LiveData<StatusData<T>>.isError(): Boolean {
    return status == StatusData.Error
}


// Sets directly on the main thread, posts from any other thread
fun <T> MutableLiveData<T>.safeSetValue(data: T?) {
    if (isMainThread()) {
        value = data
    } else {
        postValue(data)
    }
}

fun <T> MutableLiveData<StatusData<T>>.setStatusData(
    status: Int,
    data: T?,
    code: Int?,
    message: String?
) {
    nonValue.apply {
        // Unlike the helpers below, every field is replaced, nulls included.
        setValue(status, data, code, message)
        safeSetValue(this)
    }
}

fun <T> MutableLiveData<StatusData<T>>.success(data: T?, code: Int? = null, message: String? = null) {
    nonValue.apply {
        success(data, code, message)
        safeSetValue(this)
    }
}

fun <T> MutableLiveData<StatusData<T>>.error(message: String?, data: T? = null, code: Int? = null) {
    nonValue.apply {
        error(message, data, code)
        safeSetValue(this)
    }
}

fun <T> MutableLiveData<StatusData<T>>.running(data: T? = null, code: Int? = null, message: String? = null) {
    nonValue.apply {
        running(data, code, message)
        safeSetValue(this)
    }
}

inline fun <T> MutableLiveData<StatusData<T>>.runWithStatus(
    isToastError: Boolean = true,
    noinline errorCall: ((Throwable) -> T?)? = null,
    call: () -> T?
) {
    try {
        running()
        // If call throws, running has already been published, so observers see running and then
        // the error or fallback.
        success(call.invoke())
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) {
            e.printStackTrace()
        }
        // A value from errorCall stands in for the error
        val bean = errorCall?.invoke(e)
        // With no code or message given, this success keeps those from the running value.
        if (bean != null) return success(bean)
        val message = e.message ?: "runWithStatus result Error"
        // The error keeps the earlier data and code and only sets this message.
        error(message)
        if (isToastError) message.toast()
    }
}
