/*
 * A RecyclerView adapter that keeps its own mutable list and passes every Mvvm-prefixed hook to a
 * DefaultMvvmAdapterImpl delegate. These hooks cover view types, holder creation, binding, attach,
 * detach, recycle, holder registration and click listeners. Each RecyclerView callback calls the
 * matching open onMvvm method, which then forwards to the delegate, so a subclass can act before
 * or instead of it. Data arrives through submitList, which diffs a snapshot of the old contents
 * against the new ones with AdapterDiffCall and DiffUtil, or through the add, remove and update
 * helpers. Those helpers change the same `datas` list in place and send their own notifications.
 */
package com.calvitec.mvvm.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.calvitec.mvvm.MvvmConf

open class MvvmRcvAdapter<Data>(
    private val areItemTheSame: ((oldItem: Data?, newItem: Data?) -> Boolean)? = null,
    private val areContentsTheSame: ((oldItem: Data?, newItem: Data?) -> Boolean)? = null
) : RecyclerView.Adapter<MvvmHolder<Data, *>>(), IMvvmAdapter<Data> {

    private val delegate = DefaultMvvmAdapterImpl<Data>()

    /**
     * A var because submitList with isReplaceDatas = true swaps in the caller's list object, which
     * the adapter and caller then share.
     */
    private var datas = mutableListOf<Data>()

    override fun getMvvmItemViewType(position: Int, item: Data?): Int {
        return delegate.getMvvmItemViewType(position, item)
    }

    override fun onMvvmBindViewHolder(
        holder: MvvmHolder<Data, *>,
        position: Int,
        payloads: List<Any>,
        isScrollEnd: Boolean,
        item: Data?
    ) {
        delegate.onMvvmBindViewHolder(holder, position, payloads, isScrollEnd, item)
    }

    override fun onMvvmCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MvvmHolder<Data, *> {
        return delegate.onMvvmCreateViewHolder(parent, viewType)
    }

    override fun onMvvmFailedToRecycleView(holder: MvvmHolder<Data, *>) {
        delegate.onMvvmFailedToRecycleView(holder)
    }

    override fun onMvvmViewAttachedToWindow(holder: MvvmHolder<Data, *>) {
        delegate.onMvvmViewAttachedToWindow(holder)
    }

    override fun onMvvmViewDetachedFromWindow(holder: MvvmHolder<Data, *>) {
        delegate.onMvvmViewDetachedFromWindow(holder)
    }

    override fun onMvvmViewRecycled(holder: MvvmHolder<Data, *>) {
        delegate.onMvvmViewRecycled(holder)
    }

    override fun <DataType : Data> register(
        dataCls: Class<DataType>,
        block: (LayoutInflater, ViewGroup) -> MvvmHolder<*, *>?
    ) {
        delegate.register(dataCls, block)
    }

    override fun <DataType : Data, Holder : MvvmHolder<DataType, *>> register(holderCls: Class<Holder>) {
        delegate.register(holderCls)
    }

    override fun setOnHolderClickListener(@IdRes clickId: Int?, listener: (MvvmHolder<Data, *>, View) -> Unit) {
        delegate.setOnHolderClickListener(clickId, listener)
    }

    override fun setOnHolderLongClickListener(@IdRes clickId: Int?, listener: (MvvmHolder<Data, *>, View) -> Unit) {
        delegate.setOnHolderLongClickListener(clickId, listener)
    }

    override fun setOnScrollEndListener(l: ((position: Int) -> Unit)?) {
        delegate.setOnScrollEndListener(l)
    }

    override fun <DataType : Data, Holder : MvvmHolder<DataType, *>> unRegister(holderCls: Class<Holder>) {
        delegate.unRegister(holderCls)
    }

    /**
     * Built once and reused by every submitList call, which sets its old and new lists before each
     * diff; null comparators are passed through unchanged.
     */
    private val _adapterDiffCall by lazy {
        AdapterDiffCall<Data>(
            areItemSame = areItemTheSame,
            areContentSame = areContentsTheSame
        )
    }

    /**
     * Returns the backing list itself, not a copy, so it reflects later changes.
     */
    val currentList: List<Data>
        get() = datas

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MvvmHolder<Data, *> {
        return onMvvmCreateViewHolder(parent, viewType)
    }

    /**
     * Left empty: RecyclerView's payload overload calls this two-argument one by default, and
     * binding is done in that overload instead.
     */
    override fun onBindViewHolder(holder: MvvmHolder<Data, *>, position: Int) {
        // 下面调用
    }

    override fun onBindViewHolder(
        holder: MvvmHolder<Data, *>,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // isScrollEnd is true only for the last position; with 10 items, only position 9 gets
        // true.
        onMvvmBindViewHolder(
            holder, position,
            payloads,
            position == itemCount - 1,
            getItem(position)
        )
    }

    override fun getItemCount(): Int = datas.size

    /**
     * The item may be null here when the position is out of range, because getItem swallows the
     * error.
     */
    override fun getItemViewType(position: Int): Int = getMvvmItemViewType(position, getItem(position))

    /**
     * Returns null instead of throwing for an invalid position, and prints the stack trace only
     * when MvvmConf.isDebug is set.
     */
    open fun getItem(position: Int): Data? = try {
        datas[position]
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) {
            e.printStackTrace()
        }
        null
    }

    override fun onViewAttachedToWindow(holder: MvvmHolder<Data, *>) {
        super.onViewAttachedToWindow(holder)
        onMvvmViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: MvvmHolder<Data, *>) {
        super.onViewDetachedFromWindow(holder)
        onMvvmViewDetachedFromWindow(holder)
    }

    override fun onViewRecycled(holder: MvvmHolder<Data, *>) {
        super.onViewRecycled(holder)
        onMvvmViewRecycled(holder)
    }

    override fun onFailedToRecycleView(holder: MvvmHolder<Data, *>): Boolean {
        // The hook runs first; super's result, false by default, still decides whether
        // RecyclerView recycles the view.
        onMvvmFailedToRecycleView(holder)
        return super.onFailedToRecycleView(holder)
    }

    /**
     * 提交列表
     * @param newList 新的数据列表
     * @param isReplaceDatas 是否替换列表数据
     * true：替换整个数据对象
     * false：不会替换数据对象，只会对原列表数据进行clear 再进行addAll
     */
    fun submitList(newList: MutableList<Data>?, isReplaceDatas: Boolean) {
        if (newList == null) {
            // The count is read before clear because itemCount is datas.size and would be 0
            // afterwards. For example, 5 items gives notifyItemRangeRemoved(0, 5) with no diff.
            val count = itemCount
            datas.clear()
            notifyItemRangeRemoved(0, count)
            return
        }

        //旧数据列表
        val oldData = datas.toMutableList()

        if (isReplaceDatas) {
            //替换列表
            //数据变化回调(变化后数据列表)
            onCurrentListChanged(datas, newList)
            datas = newList
        } else {
            //不替换列表
            datas.clear()
            datas.addAll(newList)
        }

        //比较数据是否相同
        _adapterDiffCall.old = oldData
        // The new side is whatever datas now holds: newList itself when replacing, or the refilled
        // original list otherwise.
        _adapterDiffCall.new = datas

        // detectMoves = true lets the diff report moved items. dispatchUpdatesTo then sends the
        // detailed notifications, which matches datas because it already holds the new contents.
        val result = DiffUtil.calculateDiff(_adapterDiffCall, true)
        result.dispatchUpdatesTo(this)
    }

    /**
     * 列表改变回调
     *
     * @param previousList 旧的列表
     * @param currentList 新的列表
     */
    open fun onCurrentListChanged(previousList: List<Data>, currentList: List<Data>) {

    }

    override fun getItemData(position: Int): Data? {
        return getItem(position)
    }

    /**
     * 移除某个索引位置上的数据
     *
     * @param position 索引
     * @param notify 是否通知界面刷新
     */
    fun removeItem(position: Int, notify: Boolean = true) {
        // Unlike getItem, an out-of-range position here throws IndexOutOfBoundsException.
        datas.removeAt(position)
        if (notify) {
            notifyItemRemoved(position)
        }
    }

    /**
     * 移除某个索引范围位置上的数据
     *
     * @param startPosition 开始索引
     * @param count 数量
     * @param notify 是否通知界面刷新
     */
    fun removeItem(startPosition: Int, count: Int, notify: Boolean = true) {
        // Removes at the same index each time because every removal shifts later items down. For
        // example, start 2 with count 3 removes the original items 2, 3 and 4.
        repeat(count) {
            datas.removeAt(startPosition)
        }
        if (notify) {
            notifyItemRangeRemoved(startPosition, count)
        }
    }

    /**
     * 移除对应索引位置上的数据
     *
     * @param data 移除的数据，通过 equals 判断是否相同
     * @param notify 是否通知界面刷新
     */
    fun removeItem(data: Data, notify: Boolean = true) {
        // indexOf compares with equals and returns the first match, so only one occurrence is
        // removed.
        val index = datas.indexOf(data)
        if (index >= 0) {
            removeItem(index, notify)
        }
    }

    /**
     * 移除对应索引位置上的数据
     *
     * @param data 移除的数据，通过 equals 判断是否相同
     * @param notify 是否通知界面刷新
     */
    fun removeItems(data: MutableList<out Data>?, notify: Boolean = true) {
        if (data != null) {
            // Each item is removed and notified one at a time; items not found are skipped.
            for (item in data) {
                removeItem(item, notify)
            }
        }
    }

    /**
     * 更新对应索引位置上的数据
     *
     * @param index 索引
     * @param data 数据
     * @param payload 刷新后需要改变的数据描述
     * @param notify 是否通知界面刷新
     */
    fun updateItem(index: Int, data: Data, payload: Any? = null, notify: Boolean = true) {
        // A non-null payload reaches the payloads list of onBindViewHolder for a partial rebind; a
        // null payload asks for a full rebind.
        datas[index] = data
        if (notify) {
            notifyItemChanged(index, payload)
        }
    }

    /**
     * 添加数据
     *
     * @param data 数据
     * @param index 添加的位置，默认添加到最后
     * @param notify 是否通知界面刷新
     */
    fun addItem(data: Data, index: Int? = null, notify: Boolean = true) {
        // A null index appends at the end; with 4 items the new one goes to index 4 and
        // notifyItemInserted(4) is sent.
        val addIndex = index ?: datas.size
        datas.add(addIndex, data)
        if (notify) {
            notifyItemInserted(addIndex)
        }
    }

    /**
     * 添加多个数据
     *
     * @param data 数据
     * @param index 添加的位置，默认添加到最后
     * @param notify 是否通知界面刷新
     */
    fun addItems(data: List<Data>?, index: Int? = null, notify: Boolean = true) {
        // A null or empty list returns without any notification, and data is non-null from here
        // on.
        if (data.isNullOrEmpty()) {
            return
        }
        val addIndex = index ?: datas.size
        datas.addAll(addIndex, data)
        if (notify) {
            notifyItemRangeInserted(addIndex, data.size)
        }
    }
}
