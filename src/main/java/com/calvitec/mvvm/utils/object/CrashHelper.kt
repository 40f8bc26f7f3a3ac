package com.calvitec.mvvm.utils.`object`

import android.os.Process
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.UncaughtExceptionActivity
import kotlin.system.exitProcess

object CrashHelper : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (MvvmConf.enableUncaughtExceptionHandler.not()) {
            Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(t, e)
            return
        }
        UncaughtExceptionActivity.start(app, t, e)
        Process.killProcess(Process.myPid())
        exitProcess(-1)
    }
}
