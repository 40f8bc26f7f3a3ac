/*
 * Defines the socket contract: connect and disconnect, immediate and queued sending, listeners for
 * messages and state changes, a periodic reconnect task, and access to the underlying socket
 * object. addConnectListener has an empty default body.
 */
package com.calvitec.library.websocket

interface IWebSocket {
    /**
     * 开始连接
     */
    fun connect()


    /**
     * 断开连接
     */
    fun disConnect()


    /**
     * 发送消息
     */
    fun sendMessage(msg: Any?): Boolean

    /**
     * 添加连接成功监听
     */
    fun addConnectListener() {

    }

    /**
     * 当接收到消息时回调
     */
    fun setOnReceiveMessageListener(onMessage: (msg: Any) -> Unit)

    /**
     * 当socket状态发生改变时回调
     */
    fun setOnConnectListener(onSocketStatusChange: (state: WebSocketState) -> Unit)


    /**
     * 获取真实的webSocket
     */
    fun getRealWebSocket(): Any?

    /**
     * 发送消息，并在WebSocket未连接时进入等待队列
     */
    fun sendMessageWaitConnect(msg: Any?)


    /**
     * 开启自动检查连接状态任务
     * @param duration 检查连接的间隔，毫秒
     * @param taskRunListener 回调一些其他事情给外界
     */
    fun enableAutoConnectTask(enable: Boolean, duration: Long? = null, taskRunListener: ((h5WebSocket: IWebSocket) -> Unit)? = null)


    /**
     * WebSocket是否连接
     */
    fun isConnect(): Boolean
}
