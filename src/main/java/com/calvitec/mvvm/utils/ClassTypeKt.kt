@file:JvmName("ClassTypeKt")

package com.calvitec.mvvm.utils

import com.calvitec.mvvm.gson
import java.lang.reflect.ParameterizedType

inline fun <reified T> getRealClassType(): ParameterizedType? {
    return object : ClassType<T>() {}.type as? ParameterizedType
}


/**
 * pojo->json
 */
fun Any.toJsonString(): String {
    return gson.toJson(this@toJsonString)
}

/**
 * json->pojo
 */
inline fun <reified T> String.formJsonString(checkRealType: Boolean = false): T {
    val realClassType: ParameterizedType? = if (checkRealType) getRealClassType<T>() else null
    return if (realClassType == null) {
        gson.fromJson(this@formJsonString, T::class.java)
    } else {
        gson.fromJson(this@formJsonString, realClassType)
    }
}
