/*
 * Builds the adapters, holders, paging sources and list dividers that the MVVM list screens use.
 * The factory functions construct one of three adapter types and, when given a holder class,
 * register it before returning. bindHolder registers a creator for each data class: it inflates a
 * ViewBinding and wraps it in a custom or default holder that forwards binding to a lambda. The
 * refreshList overloads push plain lists into each adapter type. The paging helpers turn a Pager
 * into LiveData, build a PagingSource from two lambdas, and let a LifecycleOwner feed that
 * LiveData into a paging adapter.
 */
package com.calvitec.mvvm.adapter

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import androidx.paging.PagingState
import androidx.paging.liveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.calvitec.mvvm.utils.safeGet
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/*适配器*/

/*RecyclerView适配器*/
inline fun <reified Data> mvvmRcvAdapter(
    noinline areItemTheSame: ((old: Data?, new: Data?) -> Boolean)? = null,
    noinline areContentsTheSame: ((old: Data?, new: Data?) -> Boolean)? = null
): MvvmRcvAdapter<Data> {
    return MvvmRcvAdapter<Data>(areItemTheSame, areContentsTheSame)
}

/*ListAdapter适配器*/
inline fun <reified Data : Any> mvvmListAdapter(
    noinline areItemTheSame: ((old: Data, new: Data) -> Boolean)? = null,
    noinline areContentsTheSame: ((old: Data, new: Data) -> Boolean)? = null
): MvvmListAdapter<Data> {
    return MvvmListAdapter<Data>(areItemTheSame, areContentsTheSame)
}

/*RecyclerView适配器*/
inline fun <reified Data, reified Holder : MvvmHolder<Data, *>> mvvmRcvAdapter(
    holder: Class<Holder>,
    noinline areItemTheSame: ((old: Data?, new: Data?) -> Boolean)? = null,
    noinline areContentsTheSame: ((old: Data?, new: Data?) -> Boolean)? = null
): MvvmRcvAdapter<Data> {
    // register runs inside apply, so the holder class is already registered on the adapter the
    // caller receives.
    return MvvmRcvAdapter<Data>(areItemTheSame, areContentsTheSame).apply { register(holder) }
}

/*ListAdapter适配器*/
inline fun <reified Data : Any, reified Holder : MvvmHolder<Data, *>> mvvmListAdapter(
    holder: Class<Holder>,
    noinline areItemTheSame: ((old: Data, new: Data) -> Boolean)? = null,
    noinline areContentsTheSame: ((old: Data, new: Data) -> Boolean)? = null
): MvvmListAdapter<Data> {
    return MvvmListAdapter<Data>(areItemTheSame, areContentsTheSame).apply { register(holder) }
}

/*PagingAdapter适配器*/
inline fun <reified Data : Any, reified Holder : MvvmHolder<Data, *>> mvvmPagingAdapter(
    holder: Class<Holder>,
    noinline areItemTheSame: ((old: Data, new: Data) -> Boolean)? = null,
    noinline areContentsTheSame: ((old: Data, new: Data) -> Boolean)? = null,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    workerDispatcher: CoroutineDispatcher = Dispatchers.Default
): MvvmPagingAdapter<Data> {
    // Both dispatchers are passed to the adapter constructor as they are; only their defaults are
    // chosen here.
    return MvvmPagingAdapter<Data>(
        areItemTheSame,
        areContentsTheSame,
        mainDispatcher,
        workerDispatcher
    )
        .apply { register(holder) }
}

//PagingAdapter适配器
inline fun <reified Data : Any> mvvmPagingAdapter(
    noinline areItemTheSame: ((old: Data, new: Data) -> Boolean)? = null,
    noinline areContentsTheSame: ((old: Data, new: Data) -> Boolean)? = null,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    workerDispatcher: CoroutineDispatcher = Dispatchers.Default
): MvvmPagingAdapter<Data> {
    return MvvmPagingAdapter(
        areItemTheSame,
        areContentsTheSame,
        mainDispatcher,
        workerDispatcher
    )
}

/*绑定数据*/
inline fun <Data, reified RealData : Data, reified Binding : ViewBinding> IMvvmAdapter<Data>.bindHolder(
    noinline onCreateHolder: ((LayoutInflater, ViewGroup?) -> MvvmHolder<RealData, Binding>?)? = null,
    noinline onHolderCreated: ((MvvmHolder<RealData, Binding>) -> Unit)? = null,
    crossinline block: (holder: MvvmHolder<RealData, Binding>, data: RealData) -> Unit
) {
    // The creator is registered under RealData's runtime class and builds one holder from the
    // inflater and parent it is given.
    register(RealData::class.java) { inflater, parent ->
        val bindingInstance: Binding =
            Binding::class.java.createViewBindingInstance(inflater, parent, false)!!
        val customHolder: MvvmHolder<RealData, Binding>? = onCreateHolder?.invoke(inflater, parent)
        // A non-null holder from onCreateHolder wins, and in that case the anonymous holder below
        // is never built.
        val createHolder =
            customHolder ?: object : MvvmHolder<RealData, Binding>(bindingInstance) {
                override fun bindData(data: RealData?) {
                    // bindData receives a nullable value, and the cast passes it to block as
                    // RealData, so a null fails here when RealData is a non-null type.
                    block.invoke(this, data as RealData)
                }
            }
        // The hook sees whichever holder was chosen, custom or default, before the creator returns
        // it.
        onHolderCreated?.invoke(createHolder)
        createHolder
    }
}


/*刷新RecyclerView列表数据
* 数据可以为空
* */
fun <Data> MvvmRcvAdapter<Data>.refreshList(
    newList: List<Data>?,
    isReplaceDatas: Boolean = false
) = submitList(newList?.toMutableList(), isReplaceDatas)

/*刷新ListAdapter列表数据
* 数据可以为空
* */
fun <Data : Any> MvvmListAdapter<Data>.refreshList(
    newList: List<Data>?,
    commitCallback: Runnable? = null
) = if (commitCallback == null) submitList(newList) else submitList(newList, commitCallback)

/*刷新PagingListAdapter列表数据
* 数据可以为空，为空时提交空列表
* */
fun <Data : Any> MvvmPagingAdapter<Data>.refreshList(
    newList: List<Data>?,
    lifecycleOwner: LifecycleOwner
) = submitData(lifecycleOwner.lifecycle, PagingData.from(newList ?: arrayListOf()))

/**
 * Connects a LiveData stream of pages to a paging adapter for as long as this owner's lifecycle
 * lasts.
 */
fun <Data : Any, Adapter : MvvmPagingAdapter<Data>> LifecycleOwner.bindPagingAdapter(
    adapter: Adapter,
    pagingData: LiveData<PagingData<Data>>
) {
    // LiveData removes this observer when the owner is destroyed, so submissions stop with the
    // screen.
    pagingData.observe(this) {
        // Each emitted PagingData replaces the previous one in the adapter, tied to the same
        // lifecycle.
        adapter.submitData(this.lifecycle, it)
    }
}

/*创建数据加载Paging数据
* */
fun <Key : Any, Value : Any> createPagingData(
    config: PagingConfig,
    initialKey: Key? = null,
    pagingSourceFactory: () -> PagingSource<Key, Value>
) = Pager(config, initialKey, pagingSourceFactory).liveData

/*创建数据加载Paging数据
* */
inline fun <Key : Any, Value : Any> createPagingLoadData(
    config: PagingConfig,
    initialKey: Key? = null,
    noinline onRefreshBlock: PagingState<Key, Value>.() -> Key? = { initialKey },
    crossinline onLoadBlock: LoadParams<Key>.() -> LoadResult<Key, Value>
) = createPagingData(config, initialKey) {
    // A new PagingSource is built on every factory call, and Pager calls the factory again after
    // each invalidation.
    object : PagingSource<Key, Value>() {
        override fun getRefreshKey(state: PagingState<Key, Value>): Key? {
            // By default the refresh key is initialKey, so a refresh restarts from the first page
            // rather than the visible position.
            return onRefreshBlock(state)
        }

        override suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value> {
            // onLoadBlock has a plain, non-suspend function type, so it cannot call suspend
            // functions itself even though load can.
            return onLoadBlock(params)
        }
    }
}

/**
 * The inner call has no type argument, so it resolves to RecyclerView's own Int-taking member, and
 * that result is passed through safeGet typed as Holder.
 */
inline fun <reified Holder : MvvmHolder<*, *>> RecyclerView.findViewHolderForAdapterPosition(position: Int): Holder? {
    return findViewHolderForAdapterPosition(position).safeGet<Holder>()
}

/*为 RecyclerView 添加列表分割线
*
* @param size         分割线尺寸（px）。
* @param color        分割线颜色。
* @param radius       分割线圆角半径。
* @param orientation  分割线方向，LinearLayoutManager.VERTICAL or LinearLayoutManager.HORIZONTAL
* @param startMargin  分割线的开始边界（px）。
* @param endMargin    分割线的结束边界（px）。
* @param drawLastDivider     是否绘制最后的分割线
* */
fun RecyclerView.addDividingWithLinearLayoutManager(
    size: Int,
    @ColorInt color: Int,
    radius: Float = 0f,
    orientation: Int = RecyclerView.VERTICAL,
    startMargin: Int = 0,
    endMargin: Int = 0,
    drawLastDivider: Boolean = false
) {
    // A LinearLayoutManager's orientation overrides the parameter. For example, a horizontal
    // manager with orientation = VERTICAL still gets a horizontal divider, and the parameter is
    // used only for other managers.
    val divider = LinearLayoutManagerDivider(
        this.context,
        if (this.layoutManager is LinearLayoutManager) (this.layoutManager as LinearLayoutManager).orientation
        else orientation
    ).apply divider@{
        this.drawable = GradientDrawable().apply {
            this.setColor(color)
            this.cornerRadius = radius
            this.shape = GradientDrawable.RECTANGLE
            // This checks the divider's resolved orientation. With size 2 in a vertical list, the
            // drawable's intrinsic height is 2 and its width is MATCH_PARENT; a horizontal list
            // swaps the two.
            if (this@divider.orientation == RecyclerView.VERTICAL) {
                this.setSize(ViewGroup.LayoutParams.MATCH_PARENT, size)
            } else {
                this.setSize(size, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        this.startMargin = startMargin
        this.endMargin = endMargin
        this.drawLastDivider = drawLastDivider
    }
    // Each call adds another decoration, so calling this twice on one RecyclerView draws two
    // dividers per gap.
    this.addItemDecoration(divider)
}
