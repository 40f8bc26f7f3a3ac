/*
 * Connects to one URL with OkHttp and maps the listener callbacks onto the inherited state.
 * connect moves NoConnect to Connecting, onOpen sets Connected and flushes queued messages, and a
 * failure or close returns to NoConnect so the base timer can retry. Only text and byte arrays can
 * be sent, and a failed send also resets the state.
 */
package com.calvitec.library.websocket.okhttp

import android.util.Log
import com.orhanobut.logger.Logger
import com.calvitec.library.websocket.BaseWebSocket
import com.calvitec.library.websocket.WebSocketState
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.okHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.ConcurrentLinkedQueue

class OKHttpWebSocketImpl(private val webSocketUrl: String) : BaseWebSocket() {
    /**
     * Each connect call replaces this field. It stays null until the first connect, and
     * getRealWebSocket then returns null.
     */
    private var webSocket: WebSocket? = null

    override fun getRealWebSocket(): Any? {
        return webSocket
    }

    override fun connect() {
        // Repeated connect calls, from callers or from the timer, do nothing while a socket is
        // opening or open.
        if (webSocketState != WebSocketState.NoConnect) return
        webSocketState = WebSocketState.Connecting

        val request = Request.Builder().url(webSocketUrl).build()
        webSocket = okHttpClient.newWebSocket(request, socketListener)
    }

    override fun disConnect() {
        super.disConnect()
        // The base call stops the reconnect loop before cancelling, so the timer does not reopen
        // this socket. Exceptions from cancel are swallowed and printed only when MvvmConf.isDebug
        // is set.
        try {
            webSocket?.cancel()
        } catch (e: Throwable) {
            if (MvvmConf.isDebug) {
                e.printStackTrace()
            }
        }
    }


    override fun sendMessage(msg: Any?): Boolean {
        return if (msg is String) {
            sendText(msg)
        } else if (msg is ByteArray) {
            sendByteArray(msg)
        } else {
            //如果数据是毫无意义的，直接返回false
            false
        }
    }


    // 发送文本信息
    private fun sendText(msg: String?): Boolean {
        if (msg == null || webSocketState != WebSocketState.Connected) return false
        val isSend = webSocket?.send(msg) ?: false
        if (isSend) return true
        // When OkHttp refuses to enqueue the message, the state is reset so isCanAutoConnect
        // allows a reconnect.
        webSocketState = WebSocketState.NoConnect
        return false
    }

    // 等待连接后发送的消息
    private val waitConnectMessages = ConcurrentLinkedQueue<Any>()

    /**
     * A message is queued only if the immediate send fails. A String sent while Connecting is held
     * and goes out after onOpen, and any other type is dropped silently.
     */
    override fun sendMessageWaitConnect(msg: Any?) {
        //只有文本和字节流可以发送
        if (msg !is String && msg !is ByteArray) return
        if (!sendMessage(msg)) {
            waitConnectMessages.add(msg)
        }
    }

    // 连接后按顺序发送等待中的消息
    private fun sendWaitConnectMessages() {
        // Each message is removed only after it has been sent. With a queue of [a, b, c] where b
        // fails, a is removed and b and c wait, in order, for the next open.
        while (true) {
            val msg = waitConnectMessages.peek() ?: return
            if (!sendMessage(msg)) return
            waitConnectMessages.poll()
        }
    }

    // 发送字节流
    private fun sendByteArray(msg: ByteArray?): Boolean {
        if (msg == null || webSocketState != WebSocketState.Connected) return false
        // The bytes are wrapped into an okio ByteString, the type that OkHttp's binary send takes.
        val isSend = webSocket?.send(ByteString.of(*msg)) ?: false
        if (isSend) return true
        webSocketState = WebSocketState.NoConnect
        return false
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            if (MvvmConf.isDebug) {
                val msg = "WebSocket-->onOpen"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }
            // The state is set before flushing because sendMessage refuses everything unless the
            // state is Connected.
            webSocketState = WebSocketState.Connected
            sendWaitConnectMessages()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            if (MvvmConf.isDebug) {
                val msg = "WebSocket-->onFailure:${t.message}"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }
            // The state is reset so the auto-connect task, if enabled, can open a new socket on
            // its next check.
            webSocketState = WebSocketState.NoConnect
        }

        // Code 1000 is the normal-closure status. The state does not change here and becomes
        // NoConnect only in onClosed.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            if (MvvmConf.isDebug) {
                val msg = "WebSocket-->onClosing:$code,$reason"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }
            // answer the server's close, so onClosed follows
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            onMessageCall?.invoke(text)
            if (MvvmConf.isDebug) {
                val msg = "WebSocket-->onMessage:$text"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            if (MvvmConf.isDebug) {
                val msg = "WebSocket-->onMessage:ByteString"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }
            // Binary frames reach the listener as an okio ByteString, not a ByteArray, so
            // receivers must check for that type.
            onMessageCall?.invoke(bytes)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            if (MvvmConf.isDebug) {
                val msg = "WebSocket-->onClosing:$code,$reason"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(javaClass.name, msg)
                }
            }
            webSocketState = WebSocketState.NoConnect
        }
    }
}
