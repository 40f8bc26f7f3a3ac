/*
 * Implements YzsBanner by inflating a YBanner into the given container and giving its ViewPager2 a
 * RecyclerView adapter. In infinite mode the adapter reports MAX_COUNT pages, turns each position
 * into a data index with modulo, and starts near the middle so the user can swipe both ways. Every
 * load, click and selection callback goes through getListener(). Auto-scroll and lifecycle
 * handling are passed on to YBanner. Item margin and orientation are read when a page view is
 * created, so set them before setDatas.
 */
package com.calvitec.library.banner.impl.ybanner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.library.banner.YzsBanner
import com.calvitec.library.banner.impl.ybanner.transformer.ScaleInTransformer
import com.calvitec.mvvm.R
import com.calvitec.mvvm.base.helper.SingleClickListener
import com.calvitec.mvvm.utils.activity.inflate

class YzsYbannerImpl<T : YzsBanner.BannerData>(viewGroup: ViewGroup) : YzsBanner<T> {
    companion object {
        /**
         * Page count reported in infinite mode. Real items repeat across it by position % size.
         */
        private const val MAX_COUNT = Int.MAX_VALUE - 10
    }

    private val defaultListener = YzsBanner.DefaultListener<T>()

    private var listener: YzsBanner.Listener<T>? = null

    /**
     * Until setListener is called, callbacks go to the default, which only loads images.
     */
    fun getListener() = listener ?: defaultListener

    override fun setListener(listener: YzsBanner.Listener<T>) {
        this.listener = listener
    }

    /**
     * Inflated without attaching, so the init block adds it only when it has no parent yet.
     */
    private val ybanner = viewGroup.inflate(R.layout.library_item_ybanner, false) as YBanner
    private val rcv = ybanner.rcv

    init {
        if (ybanner.parent == null) {
            viewGroup.addView(ybanner)
        }
        initViewPager2(getViewPager2())
        // The banner is removed whenever the container leaves the window and added again when the
        // container returns.
        viewGroup.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (ybanner.parent == null && v is ViewGroup) {
                    v.addView(ybanner)
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (v is ViewGroup) {
                    v.removeView(ybanner)
                }
            }
        })
    }

    override fun setDatas(datas: List<T>, layoutId: Int?, isCanInfiniteScroll: Boolean) {
        // Turning infinite scroll off also disables auto-scroll. Turning it back on later does not
        // re-enable it; call setCanAutoScroll again.
        if (!isCanInfiniteScroll) {
            stopAutoScroll()
            setCanAutoScroll(false)
        }
        val oldAdapter = getViewPager2().adapter as? YzsYbannerImpl<T>.PagerAdapter
        // Lists are compared with ==, so an equal list and the same layout keep the adapter and
        // the scroll position. Only the infinite flag is updated and the pages are rebound.
        // Anything else builds a new adapter, whose init jumps to the middle again.
        if (oldAdapter != null && oldAdapter.datas == datas && oldAdapter.layoutId == layoutId) {
            oldAdapter.isCanInfiniteScroll = isCanInfiniteScroll
            oldAdapter.notifyDataSetChanged()
        } else {
            getViewPager2().adapter = PagerAdapter(datas, layoutId, isCanInfiniteScroll)
        }
    }

    override fun getDatas(): List<T>? {
        val adapter = getViewPager2().adapter as? YzsYbannerImpl<T>.PagerAdapter
        return adapter?.datas
    }

    private fun initViewPager2(vp2: ViewPager2) {
        vp2.apply {
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val adapter = getViewPager2().adapter as? YzsYbannerImpl<T>.PagerAdapter
                    if (adapter != null) {
                        // Maps the virtual position back to a real item. With 3 items, position
                        // 1073741820 gives index 2.
                        val index = position % adapter.datasCount
                        getListener().onBannerSelected(adapter.datas[index], index)
                    }
                }
            })
        }
        // Applied by default. A later setPageTransformer call replaces it, and passing null
        // removes it.
        setPageTransformer(ScaleInTransformer())
    }

    override fun setPageTransformer(transformer: ViewPager2.PageTransformer?) {
        getViewPager2().setPageTransformer(transformer)
    }

    override fun canOnlyClickCurrentItem(onlyClick: Boolean) {
        this.onlyClickCurrentItem = onlyClick
    }

    override fun setLifecycle(lifecycleOwner: LifecycleOwner?) {
        ybanner.setLifecycle(lifecycleOwner)
    }

    /**
     * When true, taps on pages other than the current one are ignored.
     */
    private var onlyClickCurrentItem = true

    inner class PagerAdapter(
        val datas: List<T>,
        val layoutId: Int?,
        var isCanInfiniteScroll: Boolean,
    ) : RecyclerView.Adapter<PagerHolder>() {
        // read each time, so a list that grew and was set again counts its new items
        val datasCount get() = datas.size

        init {
            // Start in the middle of the virtual range, aligned to the first item
            if (isCanInfiniteScroll && datasCount > 0) {
                // With 3 items: MAX_COUNT / 2 = 1073741818, and 1073741818 % 3 = 1. The scroll
                // goes to 1073741817, which maps to index 0.
                val currentIndex = MAX_COUNT / 2
                val index = currentIndex % datasCount
                rcv.scrollToPosition(currentIndex - index)
            }
        }

        override fun onBindViewHolder(holder: PagerHolder, position: Int) {
            val index = position % datasCount
            getListener().onLoadBanner(holder.itemView, datas[index], index)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerHolder {
            // Without a layout, each page is an ImageView stretched to fill it (FIT_XY).
            val view = if (layoutId != null) {
                LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            } else {
                ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    scaleType = ImageView.ScaleType.FIT_XY
                }
            }
            view.apply {
                // Any layout params from the inflated XML are replaced, so every page fills the
                // pager. Margins are added only along the scroll axis.
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT).apply {
                    if (isVertical()) {
                        topMargin = adapterItemViewMargin
                        bottomMargin = adapterItemViewMargin
                    } else {
                        marginStart = adapterItemViewMargin
                        marginEnd = adapterItemViewMargin
                    }
                }
            }
            return PagerHolder(this, view)
        }

        override fun getItemCount(): Int {
            // An empty list gives 0 pages even in infinite mode. This avoids reporting MAX_COUNT
            // pages that have nothing to map to.
            return if (isCanInfiniteScroll && datasCount > 0) {
                MAX_COUNT
            } else {
                datas.size
            }
        }
    }

    inner class PagerHolder(adapter: PagerAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener(SingleClickListener {
                // The click is resolved when it happens, using the holder's current adapter
                // position.
                val index = bindingAdapterPosition % adapter.datasCount
                val viewPager2 = getViewPager2()
                if (onlyClickCurrentItem) {
                    // A side page left visible by setPagerMargin has a different position, so
                    // tapping it does nothing in this mode.
                    if (viewPager2.currentItem == bindingAdapterPosition) {
                        getListener().onBannerClick(itemView, adapter.datas[index], index)
                    }
                } else {
                    getListener().onBannerClick(itemView, adapter.datas[index], index)
                }
            })
        }
    }

    /**
     * Read only in onCreateViewHolder, so pages already created keep their old margin.
     */
    private var adapterItemViewMargin = 0

    override fun setItemMargin(margin: Int) {
        adapterItemViewMargin = margin
    }

    override fun setPagerMargin(margin: Int) {
        if (isVertical()) {
            // Padding on the scroll axis, together with clipToPadding = false, leaves neighbouring
            // pages visible at the edges.
            rcv.setPadding(0, margin, 0, margin)
        } else {
            rcv.setPadding(margin, 0, margin, 0)
        }
        rcv.clipToPadding = false
    }

    override fun setCanAutoScroll(enable: Boolean) {
        ybanner.setCanAutoScroll(enable)
    }

    override fun setAutoScrollDuration(duration: Int) {
        ybanner.setAutoScrollDuration(duration)
    }

    override fun setAutoScrollInterval(time: Long) {
        ybanner.setAutoScrollInterval(time)
    }

    /**
     * Start and stop go straight to YBanner, which runs the scrolling.
     */
    override fun startAutoScroll() {
        ybanner.start()
    }

    override fun stopAutoScroll() {
        ybanner.stop()
    }

    override fun getViewPager2(): ViewPager2 = ybanner.viewPager2

    private fun isVertical(): Boolean = getViewPager2().orientation == ViewPager2.ORIENTATION_VERTICAL
}
