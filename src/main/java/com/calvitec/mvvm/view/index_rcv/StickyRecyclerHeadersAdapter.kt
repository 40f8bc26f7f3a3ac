package com.calvitec.mvvm.view.index_rcv

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

interface StickyRecyclerHeadersAdapter<VH : RecyclerView.ViewHolder> {

    /**
     * Get the header id for the item at `position`. Any items with the same header id will be
     * grouped as part of the same header.
     */
    fun getHeaderId(position: Int): Long

    /**
     * Create a new [RecyclerView.ViewHolder] for the header (i.e. inflate a layout).
     *
     * e.g.
     * `view = layoutInflater.inflate(R.layout.view_holder_header, parent, false);`
     * `return VH(view)`
     */
    fun onCreateHeaderViewHolder(parent: ViewGroup): VH

    /**
     * Bind `holder` to the appropriate data for `position`.  Make sure the sub-class uses
     * position rather than [RecyclerView.ViewHolder.getAdapterPosition].
     *
     */
    fun onBindHeaderViewHolder(holder: VH, position: Int)

}
