/*
 * Flattens a list of index groups into one item sequence, in which each group covers
 * getDataCount() consecutive adapter positions. setNewData replaces the groups and caches the
 * total count. The bind and position-mapping methods then walk the groups, summing counts, to
 * convert between adapter positions, group positions and index-bar positions. Subclasses bind
 * items and index cells through the abstract overloads, which receive the owning group.
 */
package com.calvitec.mvvm.view.index_rcv

import androidx.recyclerview.widget.RecyclerView

abstract class SampleIndexRecyclerViewAdapter<D : SampleIndex, M : RecyclerView.ViewHolder, N : RecyclerView.ViewHolder> : RecyclerView.Adapter<M>(), IndexRecyclerViewAdapter<N> {

    private val dataList: MutableList<D> = mutableListOf()

    private var _itemCount = 0

    val data: List<D>
        get() = dataList

    override fun getItemCount(): Int {
        return _itemCount
    }

    override fun getIndexList(): List<Index> {
        return data
    }

    final override fun onBindIndexViewHolder(holder: N, position: Int) {
        onBindIndexViewHolder(holder, position, data[getIndexPositionByAdapterPosition(position)])
    }

    final override fun onBindViewHolder(holder: M, position: Int) {
        val (p, sub) = getSubPositionByPosition(position)
        onBindViewHolder(holder, position, data[p], sub)
    }

    abstract fun onBindIndexViewHolder(holder: N, position: Int, item: D)

    abstract fun onBindViewHolder(holder: M, position: Int, item: D, subPosition: Int)

    override fun getAdapterPositionByIndexBarPosition(position: Int): Int {
        val index = getIndexList()[position].index
        var localPosition = 0
        run loop@{
            data.forEachIndexed { i, d ->
                if (i == data.size - 1 || d.index == index || d.index > index) {
                    // The offset is the summed counts of the groups before the first one whose
                    // index is equal or later; if there is none, the last group is used. For
                    // example, counts 3,2,4 with a match at i=1 give 3.
                    localPosition = data.subList(0, i).sumOf { it.getDataCount() }
                    return@loop
                }
            }
        }
        return localPosition
    }

    override fun getIndexPositionByAdapterPosition(position: Int): Int {
        var p = 0
        for (i in 0..(data.size - 1)) {
            p += data[i].getDataCount()
            // The first group whose running total passes position owns it. For example, counts 3,2
            // and position 3 give totals of 3 then 5, so the owner is group 1.
            if (p > position)
                return i
        }
        return p
    }

    override fun getIndexBarPositionByAdapterPosition(position: Int): Int {
        var p = 0
        for (i in 0..(data.size - 1)) {
            p += data[i].getDataCount()
            if (p > position) {
                p = i
                break
            }
        }

        val index = data[p].index
        // Maps the owning group to its slot in getIndexList by matching the index string, and
        // falls back to the group position.
        getIndexList().forEachIndexed { index1, i -> run { if (i.index == index) return index1 } }
        return p
    }

    // Maps an adapter position to (group index, position inside that group)
    protected open fun getSubPositionByPosition(position: Int): Pair<Int, Int> {
        var p = 0
        var sub = 0
        for (i in 0..(data.size - 1)) {
            p += data[i].getDataCount()
            if (p > position) {
                // This is the offset inside group i. For example, counts 3,2 and position 4 give
                // p=5, so sub=4-5+2=1.
                sub = position - p + data[i].getDataCount()
                p = i
                break
            }
            // A position that no group claimed is assigned to the last group.
            if (i == data.size - 1) {
                sub = position - p
                p = data.size - 1
            }
        }
        return Pair(p, sub)
    }

    fun setNewData(data: List<D>) {
        dataList.clear()
        dataList.addAll(data)
        // The count is cached, so later changes to a group's count only take effect after
        // setNewData runs again.
        _itemCount = dataList.sumOf { it.getDataCount() }
        notifyDataSetChanged()
    }

}
