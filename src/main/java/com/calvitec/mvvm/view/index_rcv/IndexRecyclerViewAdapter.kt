package com.calvitec.mvvm.view.index_rcv

import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter whose items are grouped under indexes, for [IndexRecyclerView]'s index bar.
 */
interface IndexRecyclerViewAdapter<N : RecyclerView.ViewHolder> {

    /** The indexes shown on the index bar, in order. */
    fun getIndexList(): List<Index>

    fun onBindIndexViewHolder(holder: N, position: Int)

    /** The first adapter position of the group at this index bar position. */
    fun getAdapterPositionByIndexBarPosition(position: Int): Int

    /** The group that holds this adapter position. */
    fun getIndexPositionByAdapterPosition(position: Int): Int

    /** The index bar position of the group that holds this adapter position. */
    fun getIndexBarPositionByAdapterPosition(position: Int): Int
}
