/*
 * Downloads an APK through updateApp and installs it when updateApp reports completion. startDown
 * passes two broadcast PendingIntents for click actions and registers a receiver only when
 * updateApp.startDown returns true. The receiver stops the download on the cancel action. Both
 * completion and stopDown unregister the receiver.
 */
package com.calvitec.mvvm.utils.download

import com.calvitec.mvvm.utils.installApk
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment

import com.calvitec.mvvm.R
import com.calvitec.mvvm.app
import com.calvitec.mvvm.utils.activity.getResString

/**
 * desc  :用于进行指定apk文件的下载和安装
 */
object UpdateApkHelper {

    private var context: Application = app

    private val updateApp = DownFileWithNotification().apply {
        // Unregisters before installing; installApk ignores a null result.
        this.downloadCompleteListener = {
            unregisterUpdateAppReceiver()
            installApk(it)
        }
    }

    //全局静态变量
    private const val ACTION_CLICK_DOWN = "ACTION_CLICK_DOWN"
    private const val ACTION_CLICK_CANCEL = "ACTION_CLICK_CANCEL"

    /**
     * 开始下载
     */
    fun startDown(url: String) {
        with(updateApp) {
            // The saved name is the app_name string plus ".apk", e.g. "Demo" gives "Demo.apk".
            if (startDown(context, url, 10086,
                    createReceiverIntent(ACTION_CLICK_DOWN),
                    createReceiverIntent(ACTION_CLICK_CANCEL),
                    "${this@UpdateApkHelper.getResString(R.string.app_name)}.apk",
                    Environment.DIRECTORY_DOWNLOADS,
                    "apk")) {
                registerUpdateAppReceiver()
            }
            }
    }

    /**
     * 停止下载
     */
    fun stopDown() {
        updateApp.stopDown()
        unregisterUpdateAppReceiver()
    }


    private fun createReceiverIntent(action: String): PendingIntent {
        val intent = Intent()
        intent.action = action
        // Both intents use request code 0 but differ in action, so they stay distinct
        // PendingIntents; FLAG_UPDATE_CURRENT updates an existing match instead of creating
        // another.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private var updateAppReceiver: UpdateAppReceiver? = null

    private fun registerUpdateAppReceiver() {
        // The same receiver instance is kept until it is unregistered, which clears it.
        if (updateAppReceiver == null) {
            updateAppReceiver = UpdateAppReceiver()
        }
        val filter = IntentFilter()
        filter.addAction(ACTION_CLICK_CANCEL)
        filter.addAction(ACTION_CLICK_DOWN)
        this.context.registerReceiver(updateAppReceiver, filter)
    }

    private fun unregisterUpdateAppReceiver() {
        // The null check lets both completion and stopDown call this without unregistering twice.
        if (updateAppReceiver != null) {
            this.context.unregisterReceiver(updateAppReceiver)
            updateAppReceiver = null
        }
    }


    private class UpdateAppReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action){
                ACTION_CLICK_DOWN -> {
                }
                ACTION_CLICK_CANCEL -> {
                    stopDown()
                }
            }
        }
    }

    /**
     * 安装Apk
     */
    internal fun installApk(result: DownloadBean?) {
        // A null result, as startDownload returns on failure, skips installation.
        if(result == null) return

        val file = result.file
        context.installApk(file)
     }

}
