package com.calvitec.mvvm.view.index_rcv

/**
 * 功能：索引模型
 *    检索的数据可继承此类
 */
open class Index(var index: String)
