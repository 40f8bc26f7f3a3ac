/*
 * Builds each socket as an OKHttpWebSocketImpl for the given URL.
 */
package com.calvitec.library.websocket

import com.calvitec.library.websocket.okhttp.OKHttpWebSocketImpl

object WebSocketFactory {
    //创建WebSocket
    fun createWebSocket(url: String): IWebSocket {
        return OKHttpWebSocketImpl(url)
    }
}
