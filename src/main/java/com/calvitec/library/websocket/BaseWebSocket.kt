/*
 * Holds the shared connection state and the reconnect timer for socket implementations. Each
 * assignment to webSocketState is logged in debug mode and passed to the status listener. A
 * self-rescheduling runnable on mainHandler calls the subclass's connect() whenever reconnecting
 * is allowed.
 */
package com.calvitec.library.websocket

import android.util.Log
import com.orhanobut.logger.Logger
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.mainHandler
import com.calvitec.mvvm.utils.`object`.NetWorkObj

abstract class BaseWebSocket : IWebSocket {
    /**
     * The status listener runs on whatever thread makes the assignment, including subclass socket
     * callbacks, and it fires even when the value has not changed.
     */
    open var webSocketState: WebSocketState = WebSocketState.NoConnect
        set(value) {
            field = value
            if (MvvmConf.isDebug) {
                val msg = "BaseWebSocket 连接状态发生变化：$value"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }
            onSocketStatusChangeCall?.invoke(value)
        }

    /**
     * This is protected so subclasses can deliver received data. Only one listener is kept, and a
     * later set replaces the earlier one.
     */
    protected var onMessageCall: ((msg: Any) -> Unit)? = null
    private var onSocketStatusChangeCall: ((state: WebSocketState) -> Unit)? = null

    override fun setOnReceiveMessageListener(onMessage: (msg: Any) -> Unit) {
        onMessageCall = onMessage
    }

    override fun setOnConnectListener(onSocketStatusChange: (state: WebSocketState) -> Unit) {
        onSocketStatusChangeCall = onSocketStatusChange
    }

    private var enableAutoTask = false // 是否启用自动检查
    private var checkConnectTaskDuration: Long = 10000
    private var taskRunListener: ((h5WebSocket: IWebSocket) -> Unit)? = null

    override fun enableAutoConnectTask(enable: Boolean, duration: Long?, taskRunListener: ((h5WebSocket: IWebSocket) -> Unit)?) {
        enableAutoTask = enable
        this.taskRunListener = taskRunListener
        // A null or negative duration keeps the previous interval, so (true, -1) still checks
        // every 10000 ms by default.
        if (duration != null && duration >= 0) {
            checkConnectTaskDuration = duration
        }
        if (MvvmConf.isDebug) {
            val msg = "BaseWebSocket enableAutoConnectTask：$enableAutoTask"
            if (LibraryConf.enableLoggerLibrary) {
                Logger.i(msg)
            } else {
                Log.i(javaClass.name, msg)
            }
        }

        // Removing first keeps at most one pending run, so enabling twice never doubles the loop.
        // The first check is posted without any delay.
        mainHandler.removeCallbacks(autoConnectRun)
        if (enable) {
            mainHandler.post(autoConnectRun)
        }
    }

    private val autoConnectRun = object : Runnable {
        override fun run() {
            if (MvvmConf.isDebug) {
                val msg = "BaseWebSocket 检查连接状态：$webSocketState"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }

            if (isCanAutoConnect()) {
                if (MvvmConf.isDebug) {
                    val msg = "BaseWebSocket 可以自动重连：$webSocketState"
                    if (LibraryConf.enableLoggerLibrary) {
                        Logger.i(msg)
                    } else {
                        Log.i(javaClass.name, msg)
                    }
                }
                connect()
            }
            // The runnable is re-posted only while the task is enabled, so disabling ends the loop
            // after the current run. The listener below runs on every tick, whether or not a
            // connect happened.
            if (enableAutoTask) {
                //循环调用
                mainHandler.postDelayed(this, checkConnectTaskDuration)
            }
            //通知外部自己去完成相关工作
            taskRunListener?.invoke(this@BaseWebSocket)
        }
    }

    //是否可以自动连接
    private fun isCanAutoConnect(): Boolean {
        // The check requires NoConnect, so a socket that is Connecting or Connected is left alone.
        return enableAutoTask && NetWorkObj.isNetWorkConnect() &&
                webSocketState == WebSocketState.NoConnect
    }

    /**
     * This only stops the timer and clears the task listener through the default null. Closing the
     * socket is left to subclasses.
     */
    override fun disConnect() {
        enableAutoConnectTask(false)
    }

    override fun isConnect(): Boolean {
        return webSocketState == WebSocketState.Connected
    }
}
