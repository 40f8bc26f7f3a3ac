@file:JvmName("PageHelperKt")

package com.calvitec.mvvm.base.helper

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.calvitec.mvvm.adapter.MvvmListAdapter
import com.calvitec.mvvm.adapter.MvvmRcvAdapter
import com.calvitec.mvvm.adapter.refreshList
import com.calvitec.mvvm.base.livedata.StatusData
import com.calvitec.mvvm.base.livedata.createStatusLiveData
import com.calvitec.mvvm.base.livedata.createStatusMediatorLiveData
import com.calvitec.mvvm.base.livedata.data

/**
 * 创建 StatusData<PageHelper> 的 LiveData
 */
fun <T, P, H : PageHelper<T, P>> createPageHelperData(): MutableLiveData<StatusData<H>> {
    return createStatusLiveData()

}
fun <T> pageHelperData(): MutableLiveData<StatusData<PageHelper<T, Any>>> =
    createPageHelperData<T, Any, PageHelper<T, Any>>()

fun <T, P, H : PageHelper<T, P>> createPageHelperMediatorData(): MediatorLiveData<StatusData<H>> {
    return createStatusMediatorLiveData()
}

fun <T> pageHelperMediatorData(): MediatorLiveData<StatusData<PageHelper<T, Any>>> =
    createPageHelperMediatorData<T, Any, PageHelper<T, Any>>()

/**
 * 快速更新
 */
inline fun <reified T, reified P, reified H : PageHelper<T, P>> MutableLiveData<StatusData<H>>.updatePageHelper(
        pageIndex: Int, datas: List<T>?, isFirstPage: Boolean, hasNextPage: Boolean, pageData: P? = null, helper: H? = null): H {
    val h = helper ?: data ?: H::class.java.newInstance()
    return h.also { h.updatePageValue(pageIndex, datas, isFirstPage, hasNextPage, pageData) }
}

/**
 * 清空值
 */
inline fun <reified T, reified P, reified H : PageHelper<T, P>> MutableLiveData<StatusData<H>>.clearPageHelper(helper: H? = null): H {
    val h = helper ?: data ?: H::class.java.newInstance()
    return h.also { h.clearPageValue() }
}

/**
 * 快速刷新Adapter 数据
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any, Helper : PageHelper<T, *>> MvvmRcvAdapter<T>.refreshPageHelper(helper: Helper?) {
    val newList = mutableListOf<T>()
    // 取出新列表后 合并列表
    helper?.eachPageList { _, data -> data?.let { newList.addAll(it) } }
    // 快速更新 替換原本数据
    refreshList(newList as List<T>)
}

/**
 * 快速刷新Adapter 数据
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any, Helper : PageHelper<T, *>> MvvmListAdapter<T>.refreshPageHelper(helper: Helper?) {
    val newList = mutableListOf<T>()
    // 取出新列表后 合并列表
    helper?.eachPageList { _, data -> data?.let { newList.addAll(it) } }
    // 快速更新 替換原本数据
    refreshList(newList as List<T>)
}
