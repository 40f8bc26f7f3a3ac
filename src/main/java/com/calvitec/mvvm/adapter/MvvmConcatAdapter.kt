/*
 * Wraps the given adapters, in order, in one ConcatAdapter using config, which defaults to
 * Config.DEFAULT.
 */
package com.calvitec.mvvm.adapter

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView

fun mvvmConcatAdapter(
    vararg adapters: RecyclerView.Adapter<out RecyclerView.ViewHolder>,
    config: ConcatAdapter.Config = ConcatAdapter.Config.DEFAULT
): ConcatAdapter {
    return ConcatAdapter(config, *adapters)
}
