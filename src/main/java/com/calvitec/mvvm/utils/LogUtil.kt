/*
 * Debug-only logging helpers as extension functions on any object. Each returns at once unless
 * MvvmConf.isDebug is set, so the message lambda never runs in release. Otherwise it builds the
 * message from a lambda that gets the receiver. LibraryConf.enableLoggerLibrary then picks the
 * Logger library or android.util.Log. The Intent and Bundle printers log each key through logI.
 */
package com.calvitec.mvvm.utils

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.orhanobut.logger.Logger
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf

inline fun <T : Any> T.logV(call: ((T) -> String?)) {
    if (!MvvmConf.isDebug) {
        return
    }
    // The tag is the receiver's fully qualified runtime class name, and only the android.util.Log
    // branch uses it.
    val tag = javaClass.name
    // A null message is still logged, as the fixed text "log is null".
    val msg = call(this) ?: "log is null"
    if (LibraryConf.enableLoggerLibrary) {
        Logger.v(msg)
    } else {
        Log.v(tag, msg)
    }
}

inline fun <T : Any> T.logI(call: ((T) -> String?)) {
    if (!MvvmConf.isDebug) {
        return
    }
    val tag = javaClass.name
    val msg = call(this) ?: "log is null"
    if (LibraryConf.enableLoggerLibrary) {
        Logger.i(msg)
    } else {
        Log.i(tag, msg)
    }
}

inline fun <T : Any> T.logD(call: ((T) -> String?)) {
    if (!MvvmConf.isDebug) {
        return
    }
    val tag = javaClass.name
    val msg = call(this) ?: "log is null"
    if (LibraryConf.enableLoggerLibrary) {
        Logger.d(msg)
    } else {
        Log.d(tag, msg)
    }
}

inline fun <T : Any> T.logW(call: ((T) -> String?)) {
    if (!MvvmConf.isDebug) {
        return
    }
    val tag = javaClass.name
    // Warn and error fall back to "msg is null" instead of "log is null".
    val msg = call(this) ?: "msg is null"
    if (LibraryConf.enableLoggerLibrary) {
        Logger.w(msg)
    } else {
        Log.w(tag, msg)
    }
}

inline fun <T : Any> T.logE(call: ((T) -> String?)) {
    if (!MvvmConf.isDebug) {
        return
    }
    val tag = javaClass.name
    val msg = call(this) ?: "msg is null"
    if (LibraryConf.enableLoggerLibrary) {
        Logger.e(msg)
    } else {
        Log.e(tag, msg)
    }
}

inline fun <T : Any> T.printIntent(call: ((T) -> Intent?)) {
    if (!MvvmConf.isDebug) {
        return
    }
    // Nothing is printed if the lambda or the extras is null, or if the Logger library is off,
    // because there is no Log fallback here.
    call(this)?.extras?.let { bundle ->
        if (LibraryConf.enableLoggerLibrary) {
            logI { "开始打印Intent" }
            bundle.keySet().forEach { key ->
                logI { "key:${key} value:${bundle.get(key)}" }
            }
            logI { "结束打印Intent" }
        }
    }
}

inline fun <T : Any> T.printBundle(call: ((T) -> Bundle?)) {
    if (!MvvmConf.isDebug) {
        return
    }
    call(this)?.let { bundle ->
        if (LibraryConf.enableLoggerLibrary) {
            // printBundle uses the same start and end markers as printIntent.
            logI { "开始打印Intent" }
            bundle.keySet().forEach { key ->
                logI { "key:${key} value:${bundle.get(key)}" }
            }
            logI { "结束打印Intent" }
        }
    }
}

/**
 * Unlike the other helpers this is not an extension, and the Throwable goes to its own
 * printStackTrace rather than to Logger or Log.
 */
inline fun printStackTrace(call: () -> Throwable?) {
    if (!MvvmConf.isDebug) {
        return
    }
    call()?.printStackTrace()
}
