package com.calvitec.mvvm.utils

import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.adapter.getParameterizedType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 通过匿名子类取得泛型 T 的实际类型
 */
open class ClassType<T> {
    val type: Type? = run {
        try {
            getParameterizedType(this::class.java)?.actualTypeArguments?.get(0)
        } catch (e: Throwable) {
            if (MvvmConf.isDebug) e.printStackTrace()
            null
        }
    }
}
