package com.calvitec.library.websocket

enum class WebSocketState {
    Connecting, //连接中
    NoConnect, //未连接
    Connected //已连接
}
