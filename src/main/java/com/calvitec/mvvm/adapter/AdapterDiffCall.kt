/*
 * Supplies DiffUtil with two lists and optional comparison lambdas. Assign both the old and new
 * fields before a diff runs; a null list counts as empty, so no position is ever read from it.
 */
package com.calvitec.mvvm.adapter

import androidx.recyclerview.widget.DiffUtil

open class AdapterDiffCall<T>(
        val areItemSame: ((old: T?, new: T?) -> Boolean)?,
        val areContentSame: ((old: T?, new: T?) -> Boolean)?
) : DiffUtil.Callback() {

    var old: List<T>? = null
    var new: List<T>? = null

    override fun getOldListSize() = old?.size ?: 0

    override fun getNewListSize() = new?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldData = old?.get(oldItemPosition)
        val newData = new?.get(newItemPosition)
        // With no areItemSame lambda, items match by equals.
        return areItemSame?.invoke(oldData, newData) ?: (oldData == newData)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // With no areContentSame lambda the answer is false, so every matched pair is reported as
        // changed and rebound.
        return areContentSame?.invoke(old?.get(oldItemPosition), new?.get(newItemPosition))
                ?: false
    }

}
