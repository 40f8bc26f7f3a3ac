/*
 * Adapts a RecyclerView ListAdapter so that submitted lists are diffed with optional
 * caller-supplied comparison lambdas, while creation, view types, binding and view lifecycle
 * events are handed to an IMvvmAdapter delegate built by DefaultMvvmAdapterImpl. Each forwarded
 * call passes the delegate the item at the position where it needs one, and binding also passes a
 * flag marking the last position.
 */
package com.calvitec.mvvm.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

open class MvvmListAdapter<Data : Any>(
    private val areItemTheSame: ((oldItem: Data, newItem: Data) -> Boolean)? = null,
    private val areContentsTheSame: ((oldItem: Data, newItem: Data) -> Boolean)? = null,
) : ListAdapter<Data, MvvmHolder<Data, *>>(
    object : DiffUtil.ItemCallback<Data>() {

        override fun areItemsTheSame(oldItem: Data, newItem: Data): Boolean {
            // Without a lambda, identity falls back to equals, so two data-class items with equal
            // fields count as the same item.
            return areItemTheSame?.invoke(oldItem, newItem) ?: (oldItem == newItem)
        }

        override fun areContentsTheSame(oldItem: Data, newItem: Data): Boolean {
            // Without a lambda, contents never match, so every surviving item is rebound after
            // each diff.
            return areContentsTheSame?.invoke(oldItem, newItem) ?: false
        }
    }
), IMvvmAdapter<Data> by DefaultMvvmAdapterImpl() {

    // Left empty because the three-argument overload does the binding, and its super call lands
    // here.
    override fun onBindViewHolder(holder: MvvmHolder<Data, *>, position: Int) {}

    override fun getCurrentList(): List<Data> = super.getCurrentList()

    override fun onBindViewHolder(
        holder: MvvmHolder<Data, *>,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // The last-item flag is true only at itemCount - 1, e.g. position 4 of 5 items.
        onMvvmBindViewHolder(holder, position, payloads, (itemCount - 1) == position, getItem(position))
    }

    override fun getItemViewType(position: Int): Int {
        return getMvvmItemViewType(position, getItem(position))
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
        // The delegate is told before super decides, and super's answer is returned unchanged.
        onMvvmFailedToRecycleView(holder)
        return super.onFailedToRecycleView(holder)
    }

    // Positions outside 0 until itemCount give null instead of letting getItem throw, e.g. -1 or
    // itemCount.
    override fun getItemData(position: Int) = if (position in 0 until itemCount) getItem(position) else null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MvvmHolder<Data, *> {
        return onMvvmCreateViewHolder(parent, viewType)
    }
}
