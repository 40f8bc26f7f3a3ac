/*
 * Keeps one LiveData per key, created lazily on first lookup or update, so all callers using the
 * same key share one instance.
 */
package com.calvitec.mvvm.utils.task

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvitec.mvvm.base.livedata.safeSetValue

/**
 *  数据通知的LiveData
 *  相同[KEY]使用同一个[LiveData]
 */
open class TaskMapLiveData<KEY, VALUE> {

    private val liveDataMap = mutableMapOf<KEY, MutableLiveData<VALUE>>()

    fun getOrCreateLiveData(key: KEY): LiveData<VALUE> {
        return getLiveData(key) ?: MutableLiveData<VALUE>().apply {
            liveDataMap[key] = this
        }
    }

    fun getLiveData(key: KEY): LiveData<VALUE>? = liveDataMap[key]

    /**
     * After removal, later updates for this key create a fresh instance that earlier observers of
     * the old one never see.
     */
    fun removeLiveData(key: KEY) {
        liveDataMap.remove(key)
    }

    fun updateValue(key: KEY, value: VALUE?) {
        (getOrCreateLiveData(key) as MutableLiveData<VALUE>).safeSetValue(value)
    }

}
