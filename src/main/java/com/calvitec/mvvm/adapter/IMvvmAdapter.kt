/*
 * Declares the contract a RecyclerView adapter delegates to. It covers view-type lookup, holder
 * creation and binding, lifecycle forwarding to holders, holder registration, click and scroll-end
 * listeners, and the position-to-data lookup used by MvvmHolder.bindingData.
 */
package com.calvitec.mvvm.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

interface IMvvmAdapter<Data> {
    fun onMvvmCreateViewHolder(parent: ViewGroup, viewType: Int): MvvmHolder<Data, *>

    /**
     * isScrollEnd comes from the caller; the default implementation uses it only to fire the
     * scroll-end listener.
     */
    fun onMvvmBindViewHolder(
        holder: MvvmHolder<Data, *>,
        position: Int,
        payloads: List<Any>,
        isScrollEnd: Boolean,
        item: Data?
    )

    fun getMvvmItemViewType(position: Int, item: Data?): Int

    fun onMvvmViewAttachedToWindow(holder: MvvmHolder<Data, *>)

    fun onMvvmViewDetachedFromWindow(holder: MvvmHolder<Data, *>)

    fun onMvvmViewRecycled(holder: MvvmHolder<Data, *>)

    fun onMvvmFailedToRecycleView(holder: MvvmHolder<Data, *>)

    fun <DataType : Data, Holder : MvvmHolder<DataType, *>> register(holderCls: Class<Holder>)

    fun <DataType : Data> register(
        dataCls: Class<DataType>,
        block: (LayoutInflater, ViewGroup) -> MvvmHolder<*, *>?
    )

    fun <DataType : Data, Holder : MvvmHolder<DataType, *>> unRegister(holderCls: Class<Holder>)

    fun setOnHolderClickListener(clickId: Int? = null, listener: (MvvmHolder<Data, *>, View) -> Unit)

    fun setOnHolderLongClickListener(clickId: Int? = null, listener: (MvvmHolder<Data, *>, View) -> Unit)

    fun setOnScrollEndListener(l: ((position: Int) -> Unit)?)

    /**
     * MvvmHolder.bindingData calls this with its current adapter position, which may be
     * RecyclerView.NO_POSITION.
     */
    fun getItemData(position: Int): Data?
}
