/*
 * Maps data items to view types and view holders for a RecyclerView adapter that delegates to it.
 * Holders are registered in one of two ways: by holder class, with the data class read from the
 * holder's first generic argument, or by data class plus a factory block. Each registration takes
 * the next counter value as its view type. getMvvmItemViewType matches an item's runtime class
 * against the entries, and onMvvmCreateViewHolder turns the type back into a holder and attaches
 * the stored click listeners (listeners set later are attached to the holders already created).
 * When exactly one entry is registered, it serves every position.
 */
package com.calvitec.mvvm.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calvitec.mvvm.utils.activity.onClick
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Collections
import java.util.WeakHashMap

class DefaultMvvmAdapterImpl<Data> : IMvvmAdapter<Data> {
    /**
     * One registration: the holder class (MvvmHolder itself for block registrations), the data
     * class compared against item classes, its view type, and an optional factory that is tried
     * before the class.
     */
    private data class HolderBean(
        val holderCls: Class<*>,
        val beanType: Type?,
        val type: Int = -1,
        val block: ((LayoutInflater, ViewGroup) -> MvvmHolder<*, *>?)? = null
    )

    private val holders = mutableListOf<HolderBean>()
    /**
     * Incremented before each registration and never decremented, so view types start at 1 and
     * stay unique even after unRegister.
     */
    private var mViewType = 0
    /**
     * Keyed by view id; setting a listener for an id already present replaces the earlier one.
     */
    private val itemClickMap = HashMap<Int?, (MvvmHolder<Data, *>, View) -> Unit>()
    private val itemLongClickMap = HashMap<Int?, (MvvmHolder<Data, *>, View) -> Unit>()
    private var onScrollEndListener: ((position: Int) -> Unit)? = null
    /**
     * Non-null only while exactly one entry is registered; see initDefaultHolder.
     */
    private var defaultHolder: HolderBean? = null

    override fun onMvvmCreateViewHolder(parent: ViewGroup, viewType: Int): MvvmHolder<Data, *> {
        var holderCls: Class<*>? = defaultHolder?.holderCls
        var holder = defaultHolder
        if (holderCls == null)
            holders.forEach {
                if (it.type == viewType) {
                    holderCls = it.holderCls
                    holder = it
                }
            }
        val layoutInflater = LayoutInflater.from(parent.context)
        // A factory block is tried first; if it returns null, the holder class is instantiated
        // instead.
        val tempH = holder?.block?.invoke(layoutInflater, parent)
        if (tempH != null) {
            return setClickEvent(tempH as MvvmHolder<Data, *>, parent)
        }
        // Fails with IllegalArgumentException when no entry carries this view type.
        requireNotNull(holderCls) { "不能找到[viewType $viewType],对应的MvvmHolder，请检查是否注册对应的MvvmHolder" }
        @Suppress("UNCHECKED_CAST")
        return setClickEvent((holderCls as Class<MvvmHolder<Data, *>>).createHolderInstance(layoutInflater, parent, false), parent)
    }

    override fun onMvvmBindViewHolder(
        holder: MvvmHolder<Data, *>,
        position: Int,
        payloads: List<Any>,
        isScrollEnd: Boolean,
        item: Data?
    ) {
        // Fires the scroll-end callback with the position before binding, even when the item is
        // null.
        if (onScrollEndListener != null && isScrollEnd) {
            onScrollEndListener?.invoke(position)
        }
        // A null item (a placeholder) is bound as null, so the holder keeps no other row's data.
        @Suppress("UNCHECKED_CAST")
        holder.onBindData(position, item as Data, payloads)
    }

    override fun getMvvmItemViewType(position: Int, item: Data?): Int {
        // type is a non-null Int, so a single registration answers for every position without
        // inspecting the item.
        if (defaultHolder?.type != null) return defaultHolder!!.type
        if (item == null) return 0
        // Matches the exact runtime class, so an entry registered for a supertype does not match a
        // subclass instance.
        val cls = item::class.java
        holders.forEach {
            if (it.beanType == cls) {
                return it.type
            }
        }
        throw IllegalArgumentException("不能找到数据[\n位置：$position\n类型：$cls\n值：$item\n],对应的viewType，请检查是否注册对应的MvvmHolder")
    }

    override fun onMvvmViewAttachedToWindow(holder: MvvmHolder<Data, *>) {
        holder.onViewAttachedToWindow()
    }

    override fun onMvvmViewDetachedFromWindow(holder: MvvmHolder<Data, *>) {
        holder.onViewDetachedFromWindow()
    }

    override fun onMvvmViewRecycled(holder: MvvmHolder<Data, *>) {
        holder.onViewRecycled()
    }

    override fun onMvvmFailedToRecycleView(holder: MvvmHolder<Data, *>) {
        holder.onFailedToRecycleView()
    }

    override fun <DataType : Data, Holder : MvvmHolder<DataType, *>> register(holderCls: Class<Holder>) {
        // Registering the same holder class again adds nothing, apart from refreshing the default.
        var had = false
        holders.forEach {
            if (it.holderCls == holderCls) {
                had = true
            }
        }
        if (!had) {
            val parameterizedType = getParameterizedType(holderCls)
            // For example, User when the type resolves to MvvmHolder<User, B>.
            val oldType = parameterizedType?.actualTypeArguments?.get(0)
            val type = getRealType(oldType)
            mViewType++
            holders.add(HolderBean(holderCls, type, mViewType))
        }
        initDefaultHolder()
    }

    override fun <DataType : Data> register(
        dataCls: Class<DataType>,
        block: (LayoutInflater, ViewGroup) -> MvvmHolder<*, *>?
    ) {
        // No duplicate check here: each call adds a new entry with a new view type.
        mViewType++
        holders.add(HolderBean(MvvmHolder::class.java, dataCls, mViewType, block))
        initDefaultHolder()
    }

    override fun <DataType : Data, Holder : MvvmHolder<DataType, *>> unRegister(holderCls: Class<Holder>) {
        // Iterates a copy so removing from holders does not disturb the loop. Block entries are
        // stored under MvvmHolder itself, so passing a concrete holder class never removes them.
        holders.toMutableList().forEach { bean ->
            if (bean.holderCls == holderCls) holders.remove(bean)
        }
        initDefaultHolder()
    }

    private fun initDefaultHolder() {
        // With zero entries, or two or more, the default is cleared and lookup by item class takes
        // over.
        if (holders.size == 1) {
            defaultHolder = holders[0]
        } else
            defaultHolder = null
    }

    /**
     * Reduces a generic argument to its raw type so it can equal item::class.java; a null argument
     * is rejected.
     */
    private fun getRealType(old: Type?): Type {
        return if (old == null) {
            throw IllegalArgumentException("holderClass 只能是[MvvmHolder]类型")
        } else if (old is ParameterizedType) {
            old.rawType
        } else old
    }

    /**
     * Holders created so far (held weakly), so that a listener set later reaches them too.
     */
    private val createdHolders = Collections.newSetFromMap(WeakHashMap<MvvmHolder<Data, *>, Boolean>())

    /**
     * Attaches the current listeners; called at creation and again on each holder when a listener
     * is set, so every row calls the current one.
     */
    private fun setClickEvent(holder: MvvmHolder<Data, *>, parent: ViewGroup): MvvmHolder<Data, *> {
        holder.parent = parent
        createdHolders += holder
        // A null id means the whole item view
        itemClickMap.forEach { (clickId, listener) ->
            val view = if (clickId != null) holder.itemView.findViewById<View?>(clickId) else holder.itemView
            // An id absent from this layout gives null and is skipped.
            view?.onClick { listener(holder, this) }
        }
        itemLongClickMap.forEach { (clickId, listener) ->
            val view = if (clickId != null) holder.itemView.findViewById<View?>(clickId) else holder.itemView
            view?.setOnLongClickListener {
                listener(holder, it)
                // Returning true consumes the long press.
                true
            }
        }
        return holder
    }

    override fun setOnHolderClickListener(clickId: Int?, listener: (MvvmHolder<Data, *>, View) -> Unit) {
        itemClickMap[clickId] = listener
        createdHolders.toList().forEach { setClickEvent(it, it.parent!!) }
    }

    override fun setOnHolderLongClickListener(clickId: Int?, listener: (MvvmHolder<Data, *>, View) -> Unit) {
        itemLongClickMap[clickId] = listener
        createdHolders.toList().forEach { setClickEvent(it, it.parent!!) }
    }

    override fun setOnScrollEndListener(l: ((position: Int) -> Unit)?) {
        onScrollEndListener = l
    }

    override fun getItemData(position: Int): Data? {
        // Always throws; this class keeps no items to look positions up in.
        throw IllegalArgumentException("请重写此函数,实现自己逻辑")
    }
}
