/*
 * Base RecyclerView holder that can carry a ViewBinding and exposes its adapter, positions and
 * data. The adapter calls onBindData, which records the position and item before delegating to
 * bindData. Subclasses can later compare dataWhenBind with fresh data to tell whether the view has
 * been reused. The lifecycle hooks are empty, for subclasses to override.
 */
package com.calvitec.mvvm.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class MvvmHolder<DataType, Binding : ViewBinding> : RecyclerView.ViewHolder {
    /**
     * Set only by the binding constructor, so a holder built from a plain View throws on mBinding.
     */
    private var _binding: Binding? = null

    /**
     * @return  ViewBinding
     */
    val mBinding get() = _binding ?: throw IllegalArgumentException("binding is null")

    /**
     * Assigned by DefaultMvvmAdapterImpl when the holder is created; bindingParent falls back to
     * it while itemView has no parent.
     */
    internal var parent: ViewGroup? = null

    /**
     * @return 绑定的容器
     */
    val bindingParent: ViewGroup? get() = itemView.parent as? ViewGroup ?: parent

    /**
     * @return 当前Adapter
     */
    val adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>? get() = bindingAdapter

    /**
     * @return 位置in Adapter，如果不存在，则为[RecyclerView.NO_POSITION]
     */
    val bindingPosition: Int get() = bindingAdapterPosition

    /**
     * return 如果未绑定到适配器，则返回[RecyclerView.NO_POSITION]
     * @return该适配器中项目的绝对位置
     */
    val absolutePosition: Int get() = absoluteAdapterPosition

    /**
     * @return 当前绑定的位置对应的数据
     */
    val bindingData: DataType? get() = (adapter as? IMvvmAdapter<*>)?.getItemData(bindingPosition) as? DataType

    // 当前绑定的位置
    private var _positionWhenBind: Int? = null

    // 数据已经绑定发生改变导致数据已经重置绑定新值，根据此变量可判断当前数据已经不是绑定时的数据
    private var _currentBindData: DataType? = null

    /**
     * @return 绑定时的数据，常用来做数据更新回调时的对比，如果数据已经不是绑定的数据了，则可能界面已经重复使用
     */
    val dataWhenBind get() = _currentBindData

    /**
     * @return 当前页面绑定时，是处于哪个位置的数据
     */
    val positionWhenBind get() = _positionWhenBind

    /**
     * A null binding fails here with NullPointerException before any field is set.
     */
    constructor(binding: Binding?) : super(binding!!.root) {
        _binding = binding
    }

    constructor(itemView: View) : super(itemView)

    internal fun onBindData(position: Int, data: DataType, payloads: List<Any?>?) {
        // Recorded before bindData runs, so overrides already see the new positionWhenBind and
        // dataWhenBind.
        _positionWhenBind = position
        _currentBindData = data
        bindData(data, payloads)
    }

    /**
     * By default, drops the payloads and performs a full bind.
     */
    open fun bindData(data: DataType, payloads: List<Any?>?) {
        bindData(data)
    }

    abstract fun bindData(data: DataType?)

    open fun onViewAttachedToWindow() {}

    open fun onViewDetachedFromWindow() {}

    open fun onViewRecycled() {}

    open fun onFailedToRecycleView() {}
}
