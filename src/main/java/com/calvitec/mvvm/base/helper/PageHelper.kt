/*
 * Keeps paged list data in memory: each page's list of T and optional raw page object P are stored
 * in two SparseArrays keyed by page index, alongside flags for the current page, first page and
 * next page. updatePageValue records one loaded page and moves the flags, and clearPageValue
 * resets everything. The top-level functions wrap a helper in StatusData LiveData, then fetch or
 * reflectively create that helper and update or clear it. refreshPageHelper flattens every stored
 * page, in ascending page-key order, into one list for an adapter.
 */
package com.calvitec.mvvm.base.helper

import android.util.SparseArray
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.calvitec.mvvm.adapter.IMvvmAdapter
import com.calvitec.mvvm.adapter.MvvmListAdapter
import com.calvitec.mvvm.adapter.MvvmRcvAdapter
import com.calvitec.mvvm.adapter.refreshList
import com.calvitec.mvvm.base.livedata.StatusData
import com.calvitec.mvvm.base.livedata.createStatusLiveData
import com.calvitec.mvvm.base.livedata.createStatusMediatorLiveData
import com.calvitec.mvvm.base.livedata.data

/**
 *
 * @desc 分页数据辅助
 */
class PageHelper<T, P> {

    /**当前页码*/
    var currentPageIndex: Int = 0
        private set

    /**当前页面是否是第一页*/
    var isFirstPage: Boolean = true
        private set

    /**当前页码是否有下一页*/
    var hasNextPage: Boolean = true
        private set

    /**当前页码是否有上一页*/
    val hasPrePage: Boolean
        get() = !isFirstPage

    /**当前页码数据*/
    val currentPageData: P?
        get() = getPageData(currentPageIndex)

    /**当前页码列表数据*/
    val currentPageList: List<T>?
        get() = getPageList(currentPageIndex)

    /**
     * A page key can map to a null list, because updatePageValue always stores datas. _pageMap
     * gets an entry only when non-null page data is supplied.
     */
    private val _datasMap: SparseArray<List<T>?> = SparseArray()
    private val _pageMap: SparseArray<P> = SparseArray()

    /** 获取所有分页原始数据 P */
    fun getPageDataMap() = _pageMap

    /** 获取所有分页列表 < T > 数据 */
    fun getPageListMap() = _datasMap

    /** 遍历所有分页原始数据 P */
    fun eachPageData(action: (index: Int, data: P) -> Unit) {
        // SparseArray keeps keys sorted, so the callback receives page indices in ascending order.
        // The guard skips the do-while body when the array is empty.
        var index = 0
        val size = _pageMap.size()
        if (index < size) do {
            action.invoke(_pageMap.keyAt(index), _pageMap.valueAt(index))
        } while (++index < size)
    }

    /** 获取指定页码的 P 数据 */
    fun getPageData(index: Int): P? {
        return _pageMap.get(index)
    }

    /** 移除指定页码的数据 */
    fun removePageData(index: Int?) {
        // A null index clears every page's P data instead of one entry.
        if (index == null) _pageMap.clear()
        else _pageMap.remove(index)
    }

    /** 移除指定页码的 < T > 列表 */
    fun removePageList(index: Int?) {
        if (index == null) _datasMap.clear()
        else _datasMap.remove(index)
    }

    /** 获取指定页码的 < T > 列表 */
    fun getPageList(index: Int): List<T>? {
        return _datasMap.get(index)
    }

    /** 获取当前分页数据 < 相同数据格式 > 回调遍历 */
    fun eachPageList(action: (index: Int, data: List<T>?) -> Unit) {
        var index = 0
        val size = _datasMap.size()
        if (index < size) do {
            action.invoke(_datasMap.keyAt(index), _datasMap.valueAt(index))
        } while (++index < size)
    }

    /** 移除指定页码数据 < page: null移除所有页码数据 > */
    fun removePage(pageIndex: Int?) {
        // Null removes all pages from both maps. The current index and flags stay unchanged.
        if (pageIndex == null) {
            _datasMap.clear()
            _pageMap.clear()
        } else {
            _datasMap.remove(pageIndex)
            _pageMap.remove(pageIndex)
        }
    }

    /** 更新页面数据 */
    fun updatePageValue(pageIndex: Int, datas: List<T>?, isFirstPage: Boolean, hasNextPage: Boolean, pageData: P? = null) {
        this.currentPageIndex = pageIndex
        this.isFirstPage = isFirstPage
        this.hasNextPage = hasNextPage
        // Putting the same pageIndex again replaces that page's list, so reloading a page does not
        // duplicate items.
        this._datasMap.put(pageIndex, datas)
        // When pageData is null, any P stored earlier for this page is kept.
        if (pageData != null) this._pageMap.put(pageIndex, pageData)
    }

    /** 重置页面数据 */
    fun clearPageValue() {
        currentPageIndex = 0
        isFirstPage = true
        _datasMap.clear()
        _pageMap.clear()
        hasNextPage = true
    }

    /** 设置列表滑动到底部监听，有下一页时回调 */
    fun setOnListScrollEndListener(adapter: IMvvmAdapter<T>, call: (() -> Unit)?) {
        // hasNextPage is read each time the adapter reports scroll end, not at registration, so
        // later updatePageValue calls affect whether call runs.
        if (call == null) adapter.setOnScrollEndListener(null)
        else adapter.setOnScrollEndListener { if (hasNextPage) call() }
    }
}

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
    // The helper is chosen in this order: the explicit helper, then the receiver's data, then a
    // new H built through its no-argument constructor, which throws if H has none. The result is
    // returned and is not posted back to the LiveData.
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
fun <T : Any, Helper : PageHelper<T, *>> MvvmRcvAdapter<T>.refreshPageHelper(helper: Helper?) {
    // For example, pages 0=[a,b], 1=null and 2=[c] merge to [a,b,c]. A null helper passes an empty
    // list to refreshList.
    val newList = mutableListOf<T>()
    // 取出新列表后 合并列表
    helper?.eachPageList { _, data -> data?.let { newList.addAll(it) } }
    // 快速更新 替換原本数据
    refreshList(newList)
}

/**
 * 快速刷新Adapter 数据
 */
fun <T : Any, Helper : PageHelper<T, *>> MvvmListAdapter<T>.refreshPageHelper(helper: Helper?) {
    val newList = mutableListOf<T>()
    // 取出新列表后 合并列表
    helper?.eachPageList { _, data -> data?.let { newList.addAll(it) } }
    // 快速更新 替換原本数据
    refreshList(newList)
}
