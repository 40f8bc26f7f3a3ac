/*
 * Turns a RecyclerView into a fixed, non-scrolling row of tabs that share the view's width
 * equally, with one tab selected. Callers supply a BottomNavigateAdapter, which is wrapped in an
 * inner RcvAdapter that copies the data and tracks the selected index. A tab click either updates
 * the selection directly or, when a ViewPager or ViewPager2 is attached, moves the pager. The
 * pager's page callback then feeds the selection back through notifyPositionChange. Every
 * selection change is published through currentIndexData.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.mvvm.base.livedata.StatusData
import com.calvitec.mvvm.base.livedata.createStatusLiveData
import com.calvitec.mvvm.base.livedata.success
import com.calvitec.mvvm.utils.activity.onClick
import com.calvitec.mvvm.widget.BaseRecyclerView
import android.view.View

/**
 * 底部导航栏
 */
open class BottomNavigateView : BaseRecyclerView {
    constructor(context: Context) : super(context) {
        // Without an item animator, notifyItemChanged rebinds the old and new tabs at once instead
        // of cross-fading them.
        itemAnimator = null
        // Both scroll directions are disabled, so the row stays fixed even if the items are wider
        // than the view.
        layoutManager = object : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            override fun canScrollHorizontally() = false
            override fun canScrollVertically() = false
        }
        // currentIndexData has no initializer, so every constructor must assign it.
        currentIndexData = createStatusLiveData()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        itemAnimator = null
        layoutManager = object : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            override fun canScrollHorizontally() = false
            override fun canScrollVertically() = false
        }
        currentIndexData = createStatusLiveData()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        itemAnimator = null
        layoutManager = object : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            override fun canScrollHorizontally() = false
            override fun canScrollVertically() = false
        }
        currentIndexData = createStatusLiveData()
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
    }

    fun <Data> setBottomNavigateAdapter(adapter: BottomNavigateAdapter<Data>?) {
        if (adapter == null) {
            this.adapter = null
        } else {
            // Deferred with post because RcvAdapter divides the view's current width when it is
            // built, and the width is still 0 before layout.
            post {
                this.adapter = RcvAdapter(adapter).apply {
                    // A pager set up before this ran gives the tab to highlight
                    (viewPager?.currentItem ?: viewPager2?.currentItem)?.let { notifyPositionChange(it) }
                }
            }
        }
    }

    /**
     * Moves whichever pager is attached, and that pager's page callback then updates the
     * highlighted tab. Without a pager, this call does nothing.
     */
    fun setCurrentItem(index: Int, smoothScroll: Boolean = true) {
        viewPager?.setCurrentItem(index, smoothScroll)
        viewPager2?.setCurrentItem(index, smoothScroll)
    }

    val currentIndexData: MutableLiveData<StatusData<Int>>

    private var viewPager: ViewPager? = null
    private var viewPager2: ViewPager2? = null
    /**
     * Remembered from the last setupWithViewPager call and reused when a tab click moves the
     * pager. It stays false until a value is given.
     */
    private var smoothScroll = false

    fun setupWithViewPager(view: ViewPager, smoothScroll: Boolean = this.smoothScroll) {
        this.viewPager = view
        this.smoothScroll = smoothScroll
        view.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                (adapter as? RcvAdapter<*>)?.apply {
                    notifyPositionChange(position)
                }
            }
        })
        (adapter as? RcvAdapter<*>)?.apply {
            notifyPositionChange(view.currentItem)
        }
    }

    fun setupWithViewPager(view: ViewPager2, smoothScroll: Boolean = this.smoothScroll) {
        this.viewPager2 = view
        this.smoothScroll = smoothScroll
        view.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                (adapter as? RcvAdapter<*>)?.apply {
                    notifyPositionChange(position)
                }
            }
        })
        (adapter as? RcvAdapter<*>)?.apply {
            notifyPositionChange(view.currentItem)
        }
    }

    inner class RcvAdapter<Data>(private val adapter: BottomNavigateAdapter<Data>) :
        RecyclerView.Adapter<RcvHolder>() {
        /**
         * Copy of the caller's list taken at construction. It is later compared with adapter.datas
         * to detect outside changes.
         */
        private val datas: List<Data> = ArrayList(adapter.datas)
        /**
         * Gives each item an equal share of the view's width, so 1080 px over 4 items gives 270
         * px. The list must not be empty, because a size of 0 divides by zero.
         */
        private val childWidth = width / datas.size
        var select: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RcvHolder {

            val lp = ViewGroup.LayoutParams(childWidth, -1)
            val itemView = adapter.getItemView(parent, lp)
            itemView.layoutParams = lp
            return RcvHolder(itemView).apply {
                itemView.onClick {
                    // layoutPosition is read at click time, so the tab's current position is used.
                    // Clicking the tab that is already selected does nothing.
                    val newSelectPosition = layoutPosition
                    if (newSelectPosition != select) {
                        if (viewPager == null && viewPager2 == null) {
                            notifyPositionChange(newSelectPosition)
                        } else {
                            setCurrentItem(newSelectPosition, smoothScroll)
                        }
                    }
                }
            }
        }

        fun notifyPositionChange(newSelectPosition: Int) {
            // The data counts as changed if its size differs or any element is unequal at the same
            // position.
            var datasChange = false
            if (itemCount != adapter.datas.size) {
                datasChange = true
            } else {
                for (position in 0 until itemCount) {
                    if (datas[position] != adapter.datas[position]) {
                        datasChange = true
                    }
                }
            }
            if (datasChange) {
                // A fresh RcvAdapter is posted with the new selection preset, so the items are
                // rebuilt from the new data and current width instead of patching the old ones.
                post {
                    this@BottomNavigateView.adapter = RcvAdapter(adapter).apply {
                        select = newSelectPosition
                    }
                    currentIndexData.success(newSelectPosition)
                }
            } else {
                if (select != newSelectPosition) {
                    // Only the two affected items are rebound. Moving from 0 to 2 refreshes
                    // positions 2 and 0 and publishes 2.
                    val old = select
                    select = newSelectPosition
                    notifyItemChanged(newSelectPosition)
                    notifyItemChanged(old)
                    currentIndexData.success(newSelectPosition)
                }
            }
        }

        override fun getItemCount() = datas.size

        override fun onBindViewHolder(holder: RcvHolder, position: Int) {
            val isSelect = select == position
            // Setting isSelected lets state-list drawables and colors on the item view follow the
            // selection.
            holder.itemView.isSelected = isSelect
            adapter.onBindItemView(holder.itemView, datas[position], position, isSelect)
        }
    }

    inner class RcvHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Implemented by callers. getItemView creates one tab view sized by the given params, which
     * are applied to it again afterwards. onBindItemView draws one data item for its position and
     * selection state.
     */
    abstract class BottomNavigateAdapter<Data>(val datas: List<Data>) {
        abstract fun getItemView(parent: ViewGroup, lp: ViewGroup.LayoutParams): View
        abstract fun onBindItemView(
            itemView: View,
            data: Data,
            position: Int,
            isSelect: Boolean
        )
    }
}
