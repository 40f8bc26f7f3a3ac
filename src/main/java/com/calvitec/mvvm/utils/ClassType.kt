/*
 * Recovers a generic type argument through an anonymous subclass, and uses it with the shared Gson
 * instance for JSON conversion in both directions.
 */
package com.calvitec.mvvm.utils

import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.adapter.getParameterizedType
import com.calvitec.mvvm.gson
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 通过匿名子类取得泛型 T 的实际类型
 */
open class ClassType<T> {
    /**
     * This runs in the constructor, where this::class.java is the anonymous subclass whose generic
     * superclass carries T. Any failure yields null.
     */
    val type: Type? = run {
        try {
            getParameterizedType(this::class.java)?.actualTypeArguments?.get(0)
        } catch (e: Throwable) {
            if (MvvmConf.isDebug) e.printStackTrace()
            null
        }
    }
}

inline fun <reified T> getRealClassType(): ParameterizedType? {
    // The result is null unless T is itself parameterized: List<String> gives a ParameterizedType,
    // while String gives a plain Class, so the cast fails.
    return object : ClassType<T>() {}.type as? ParameterizedType
}


/**
 * pojo->json
 */
fun Any.toJsonString(): String {
    return gson.toJson(this)
}

/**
 * json->pojo
 */
inline fun <reified T> String.formJsonString(checkRealType: Boolean = false): T {
    // If checkRealType is false or T is not parameterized, this falls back to T::class.java, which
    // has its type arguments erased.
    val realClassType: ParameterizedType? = if (checkRealType) getRealClassType<T>() else null
    return if (realClassType == null) {
        gson.fromJson(this, T::class.java)
    } else {
        gson.fromJson(this, realClassType)
    }
}
