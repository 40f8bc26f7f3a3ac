package com.calvitec.mvvm.base.helper

import android.util.SparseArray
import com.calvitec.mvvm.adapter.IMvvmAdapter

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

    private val _datasMap: SparseArray<List<T>?> = SparseArray()
    private val _pageMap: SparseArray<P> = SparseArray()

    /** 获取所有分页原始数据 P */
    fun getPageDataMap() = _pageMap

    /** 获取所有分页列表 < T > 数据 */
    fun getPageListMap() = _datasMap

    /** 遍历所有分页原始数据 P */
    fun eachPageData(action: (index: Int, data: P) -> Unit) {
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
        this._datasMap.put(pageIndex, datas)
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
        if (call == null) adapter.setOnScrollEndListener(null)
        else adapter.setOnScrollEndListener { if (hasNextPage) call() }
    }
}
