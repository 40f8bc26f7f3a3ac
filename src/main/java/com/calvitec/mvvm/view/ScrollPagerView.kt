/*
 * Wraps the single inflated child in a two-page ViewPager2 whose other page is an empty
 * FrameLayout, so the child can be slid away to show blank space. direction fixes both the
 * orientation and the page order: UP and START put the empty page first and the content second,
 * while DOWN and END reverse that. setAdapter jumps to the empty page and then animates to the
 * content page, and it holds that animation back until the view is attached. show and dismiss
 * animate toward the content page or the empty page, and a delayed Runnable repeats an interrupted
 * scroll. When scrolling settles on the empty page, onDismissListener receives contentView, and
 * dispatchTouchEvent lets a RecyclerView child scroll before the pager takes the gesture at the
 * list's edge.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.mvvm.R
import com.calvitec.mvvm.utils.activity.hadScrollToBottom
import com.calvitec.mvvm.utils.activity.hadScrollToEnd
import com.calvitec.mvvm.utils.activity.hadScrollToStart
import com.calvitec.mvvm.utils.activity.hadScrollToTop

/**
 * 主要是通过ViewPager2支持上下滑动或者左右滑动
 * 只能有一个子View, 该子View会显示在第一屏。
 * 如果设置了[onDismissListener]监听, 则在[contentView]滚动到顶部再次下拉或者滚动到底部继续上拉后调用[onDismissListener]
 * 要显示主界面方向调用[dismiss], 子界面调用[show]
 */
open class ScrollPagerView : ViewPager2Layout {

    /**
     * Only the grouping of these values is read: UP and DOWN give a vertical pager, START and END
     * a horizontal one, and UP/START versus DOWN/END decides which page holds the content.
     */
    companion object {
        const val DIRECTION_UP = 1

        const val DIRECTION_DOWN = 2

        const val DIRECTION_START = 3

        const val DIRECTION_END = 4
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Reads scrollDirection from XML and falls back to DIRECTION_UP, the property's initial value;
     * the attribute array is recycled right after.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        context.obtainStyledAttributes(attrs, R.styleable.ScrollPagerView).apply {
            direction = getInt(R.styleable.ScrollPagerView_scrollDirection, direction)
            recycle()
        }
    }

    /**
     * Sets direction for instances built in code; direction is read when the child is moved into
     * the pager and by every later page choice.
     */
    constructor(context: Context, direction: Int) : super(context) {
        this.direction = direction
    }

    /** 显示主界面方向 */
    var direction = DIRECTION_UP

    /**
     * Created on first use and sized to fill this layout; checkChild adds it in place of the
     * inflated child.
     */
    val viewPager by lazy {
        ViewPager2(context).apply {
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }
    }

    /**
     * The only child after inflation; it becomes the item view of the content page.
     */
    var contentView: View? = null

    /**
     * Called from onBindViewHolder with the content page's view each time that page is bound.
     */
    var onBindViewListener: ((View) -> Unit)? = null

    /**
     * Last touch position; it is updated on every move, so each delta measures one event, not the
     * distance since the down event.
     */
    private var downX = 0f
    private var downY = 0f

    /**
     * 当ViewPager2停在空白页时调用
     */
    var onDismissListener: ((contentView: View?) -> Unit)? = null

    /**
     * Acts only when contentView is a RecyclerView that already has a parent and the pager is not
     * horizontal; every event is still passed to super afterwards.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        val rv = contentView
        val parent = rv?.parent
        // ViewPager2为水平方向时不处理
        if (rv is RecyclerView && parent != null && viewPager.orientation != ViewPager2.ORIENTATION_HORIZONTAL) {
            if (event != null) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x
                        downY = event.y
                        // On touch down, contentView's parent may not intercept, so the list gets
                        // the gesture first.
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaX = event.x - downX
                        val deltaY = event.y - downY
                        downX = event.x
                        downY = event.y

                        val rvLayoutManager = rv.layoutManager
                        if (rvLayoutManager is LinearLayoutManager) {
                            if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                                if ((deltaX < 0 && rv.hadScrollToEnd()) || (deltaX > 0 && rv.hadScrollToStart())) {
                                    parent.requestDisallowInterceptTouchEvent(false)
                                } else {
                                    parent.requestDisallowInterceptTouchEvent(true)
                                }
                            } else {
                                // Example: the finger moves from y=500 to y=480, so deltaY=-20; if
                                // hadScrollToBottom() is true, the parent may intercept and the
                                // pager takes the drag, otherwise the list keeps it.
                                if ((deltaY < 0 && rv.hadScrollToBottom()) || (deltaY > 0 && rv.hadScrollToTop())) {
                                    parent.requestDisallowInterceptTouchEvent(false)
                                } else {
                                    parent.requestDisallowInterceptTouchEvent(true)
                                }
                            }
                        }
                    }
                    // Once the gesture ends, the parent may intercept again for the next one.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        checkChild()
    }

    /**
     * 检查是否只有一个子View
     */
    private fun checkChild() {
        // With zero children no pager is added, with one the child is moved into the pager, and
        // with more an IllegalArgumentException is thrown.
        when (childCount) {
            0 -> {
            }
            1 -> {
                contentView = getChildAt(0)
                // The child must leave this layout before the adapter hands it to the pager as an
                // item view, because a view can have only one parent.
                removeView(contentView)
                addView(viewPager)
                setAdapter()
            }
            else -> {
                throw IllegalArgumentException("只能包含一个子View")
            }
        }
    }

    private fun setAdapter() {
        // Orientation is taken from direction at this moment; changing direction later does not
        // change it.
        viewPager.orientation =
            if (direction == DIRECTION_DOWN || direction == DIRECTION_UP) ViewPager2.ORIENTATION_VERTICAL
            else ViewPager2.ORIENTATION_HORIZONTAL
        // A limit of 2 covers both pages of this two-page adapter.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = Adapter()
        // Example for DOWN: the pages are [content, empty], the pager jumps to 1 without
        // animation, and setCurrentItem(0) then slides the content in; the callback is registered
        // only after the jump.
        if (direction == DIRECTION_DOWN || direction == DIRECTION_END) {
            viewPager.setCurrentItem(1, false)
            setCurrentItem(0)
            viewPager.registerOnPageChangeCallback(viewPagerListener)
        } else {
            viewPager.setCurrentItem(0, false)
            setCurrentItem(1)
            viewPager.registerOnPageChangeCallback(viewPagerListener)
        }
    }

    /**
     * Runs any scroll that setCurrentItem stored while the view was detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        delayShow()
    }

    /**
     * Viewpager滑动监听
     */
    private val viewPagerListener = object : ViewPager2.OnPageChangeCallback() {
        // A drag cancels the pending retry so it cannot pull the page back from under the user;
        // when motion stops on the empty page (1 for DOWN/END, 0 otherwise), onDismissListener
        // fires, whether a fling or dismiss() moved it there.
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            if (state == ViewPager2.SCROLL_STATE_DRAGGING) removeCallbacks(retryScroll)
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                when {
                    direction == DIRECTION_DOWN || direction == DIRECTION_END -> {
                        if (viewPager.currentItem == 1) {
                            onDismissListener?.invoke(contentView)
                        }
                    }
                    else -> {
                        if (viewPager.currentItem == 0) {
                            onDismissListener?.invoke(contentView)
                        }
                    }
                }
            }
        }
    }

    /**
     * Page requested while detached; delayShow uses it and then clears it.
     */
    private var needScrollPosition: Int? = null

    /**
     * A request for the current page does nothing; otherwise the scroll starts and any pending
     * retry is replaced by one that calls this method again after 500 ms if the pager is still
     * attached and not on position, so repeated interruptions keep retrying.
     */
    private fun setCurrentItem(position: Int) {
        if (!isAttachedToWindow) {
            // 没和window绑定不能滚动Item
            needScrollPosition = position
            return
        }
        if (viewPager.currentItem == position) {
            return
        }
        viewPager.setCurrentItem(position, true)
        // 延时再检查一次，滚动被打断时重新滚动（拖动或dismiss时取消）
        removeCallbacks(retryScroll)
        retryScroll = Runnable {
            if (isAttachedToWindow && viewPager.currentItem != position) {
                setCurrentItem(position)
            }
        }.also { postDelayed(it, 500) }
    }

    /**
     * Pending retry from setCurrentItem; it is removed on drag, on dismiss and before a new one is
     * posted.
     */
    private var retryScroll: Runnable? = null

    /**
     * The stored position is cleared before scrolling, so a later attach does not repeat it.
     */
    private fun delayShow() {
        // 需要在onAttachedToWindow滚动Item
        val position = needScrollPosition ?: return
        needScrollPosition = null
        setCurrentItem(position)
    }

    /**
     * 显示主界面方向
     */
    fun dismiss() {
        // Cancelling the retry first keeps it from pulling the pager back to the content page
        // after this scroll.
        removeCallbacks(retryScroll)
        // The scroll is posted and calls the pager directly instead of setCurrentItem, so it sets
        // no retry and is not stored while detached.
        post {
            when {
                direction == DIRECTION_DOWN || direction == DIRECTION_END -> {
                    viewPager.setCurrentItem(1, true)
                }
                else -> {
                    viewPager.setCurrentItem(0, true)
                }
            }
        }
    }

    /**
     * 显示子界面方向
     */
    fun show() {
        // Posted like dismiss, but it goes through setCurrentItem, so it is stored until attach
        // and retried if interrupted.
        post {
            when {
                direction == DIRECTION_DOWN || direction == DIRECTION_END -> {
                    setCurrentItem(0)
                }
                else -> {
                    setCurrentItem(1)
                }
            }
        }
    }

    /**
     * Plain holder; the pages need no per-item fields.
     */
    private inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * ViewPager2的子View分两种一种是空白的和显示内容的
     */
    private inner class Adapter : RecyclerView.Adapter<Holder>() {

        private val VIEW_TYPE_EMPTY = 1
        private val VIEW_TYPE_CONTENT = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val itemView = when (viewType) {
                VIEW_TYPE_EMPTY -> FrameLayout(context).apply {
                    layoutParams = RecyclerView.LayoutParams(-1, -1)
                }
                // The content page uses contentView itself as its item view, with match-parent
                // params; contentView must be non-null here.
                VIEW_TYPE_CONTENT -> contentView!!.apply {
                    layoutParams = RecyclerView.LayoutParams(-1, -1)
                }
                else -> throw IllegalArgumentException("viewType 错误")
            }

            return Holder(itemView)
        }

        /**
         * Position 0 is empty for UP/START and content for DOWN/END, and position 1 is the
         * reverse; any other position throws, in line with the item count of 2.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> {
                    if (direction == DIRECTION_START || direction == DIRECTION_UP) {
                        VIEW_TYPE_EMPTY
                    } else {
                        VIEW_TYPE_CONTENT
                    }
                }
                1 -> {
                    if (direction == DIRECTION_START || direction == DIRECTION_UP) {
                        VIEW_TYPE_CONTENT
                    } else {
                        VIEW_TYPE_EMPTY
                    }
                }
                else -> throw IllegalArgumentException("getItemCount只能为2")
            }
        }

        /**
         * Only the content page reaches onBindViewListener.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            // 设置显示界面
            if (holder.itemView == contentView) {
                onBindViewListener?.invoke(holder.itemView)
            }
        }

        override fun getItemCount(): Int {
            return 2
        }
    }
}
