package com.calvitec.mvvm.utils.`object`

import android.os.Process
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.UncaughtExceptionActivity
import kotlin.system.exitProcess

object CrashHelper : Thread.UncaughtExceptionHandler {

    /** The handler that was the default before this one, which gets the exception when disabled. */
    internal var previousHandler: Thread.UncaughtExceptionHandler? = null

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (MvvmConf.enableUncaughtExceptionHandler.not()) {
            previousHandler?.uncaughtException(t, e)
            return
        }
        UncaughtExceptionActivity.start(app, t, e)
        Process.killProcess(Process.myPid())
        exitProcess(-1)
    }
}
