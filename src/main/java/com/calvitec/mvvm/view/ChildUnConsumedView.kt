/*
 * Lets a layout take over scroll that a nested child can no longer use at an enabled edge, keeping
 * it as an overscroll offset and reporting it to listeners. onStartNestedScroll decides whether a
 * gesture is joined. onNestedPreScroll grows or unwinds the offset and consumes the matching
 * deltas before the child sees them. onStopNestedScroll reports the final offset and clears the
 * fling flag. The offset and the swipe totals persist across gestures until initAll or resetSwipe
 * zeroes them.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.core.view.NestedScrollingParent3
import androidx.core.view.ViewCompat

import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.BaseConstraintLayout

/**
 * 子View未消耗滚动事件的监听
 */
open class ChildUnConsumedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseConstraintLayout(context, attrs, defStyleAttr), NestedScrollingParent3 {

    /**
     * Overscroll offset on each axis: positive after pulling past the top or start (negative
     * deltas), negative after pulling past the bottom or end.
     */
    private var unConsumedY = 0f
    private var unConsumedX = 0f

    /**
     * Sum of every pre-scroll delta since resetSwipe, whether or not this view consumed it.
     */
    private var swipeX = 0f
    private var swipeY = 0f

    /**
     * Set by onNestedPreFling when a fling follows the drag and passed on to listeners; cleared at
     * the end of each nested scroll.
     */
    private var hasFling: Boolean = false

    var canDragTop = true
    var canDragStart = true
    var canDragEnd = true
    var canDragBottom = true

    /** 是否一直允许触发监听回调(会触发多次) */
    var isAlwaysEnableDrag = true

    /** 是否拦截子View的惯性滑动 */
    var canInterceptFling = false

    /**
     * Each listener gets this view, the scrolling target, offsets X and Y, true while scrolling or
     * false on stop, the fling flag and the scroll type.
     */
    private val childUnConsumedListeners: MutableList<
            (View, View, Float, Float, Boolean, Boolean, Int) -> Unit> =
        mutableListOf()

    /**
     * When set, its result decides onStartNestedScroll in place of the edge flags; only the fling
     * check runs before it.
     */
    private var canDragListener: ((View, View, Int, Int) -> Boolean)? = null

    private val swipeListeners = mutableListOf<(Float, Float, Boolean) -> Unit>()

    /**
     * XML attributes override the four edge flags and isAlwaysEnableDrag; canInterceptFling is not
     * read from attributes.
     */
    init {
        val obtainStyledAttributes =
            context.obtainStyledAttributes(attrs, R.styleable.ChildUnConsumedView)
        canDragTop =
            obtainStyledAttributes.getBoolean(R.styleable.ChildUnConsumedView_canDragTop, canDragTop)
        canDragStart = obtainStyledAttributes.getBoolean(
            R.styleable.ChildUnConsumedView_canDragStart,
            canDragStart
        )
        canDragEnd =
            obtainStyledAttributes.getBoolean(R.styleable.ChildUnConsumedView_canDragEnd, canDragEnd)
        canDragBottom = obtainStyledAttributes.getBoolean(
            R.styleable.ChildUnConsumedView_canDragBottom,
            canDragBottom
        )
        isAlwaysEnableDrag = obtainStyledAttributes.getBoolean(
            R.styleable.ChildUnConsumedView_isAlwaysEnableDrag,
            isAlwaysEnableDrag
        )
        obtainStyledAttributes.recycle()
    }

    /**
     * Zeroes both overscroll offsets, which onStopNestedScroll leaves in place, so callers reset
     * them here after handling a release.
     */
    fun initAll() {
        unConsumedY = 0f
        unConsumedX = 0f
    }

    fun addOnChildUnConsumedListener(l: (View, View, Float, Float, Boolean, Boolean, Int) -> Unit) {
        // Skips a lambda instance that is already registered, so it is called once per event.
        if (!childUnConsumedListeners.contains(l)) childUnConsumedListeners.add(l)
    }

    fun removeOnChildUnConsumedListener(l: (View, View, Float, Float, Boolean, Boolean, Int) -> Unit) {
        childUnConsumedListeners.remove(l)
    }

    fun setOnStartCanDragListener(l: ((View, View, Int, Int) -> Boolean)?) {
        canDragListener = l
    }

    fun resetSwipe() {
        swipeX = 0f
        swipeY = 0f
    }

    fun addOnSwipeListener(l: (Float, Float, Boolean) -> Unit) {
        if (!swipeListeners.contains(l)) swipeListeners.add(l)
    }

    fun removeOnSwipeListener(l: (Float, Float, Boolean) -> Unit) {
        swipeListeners.remove(l)
    }

    /**
     * Clears only the unconsumed-scroll listeners; swipe listeners stay registered.
     */
    fun clearStopScrollListener() {
        childUnConsumedListeners.clear()
    }

    /** 是否已经列表滚动到了顶部 */
    private fun hadScrollToTop(target: View) = !target.canScrollVertically(-1)

    /** 是否已经列表滚动到了底部 */
    private fun hadScrollToBottom(target: View) = !target.canScrollVertically(1)

    /** 是否已经列表滚动到了起始位置 */
    private fun hadScrollToStart(target: View) = !target.canScrollHorizontally(-1)

    /** 是否已经列表滚动到了结束位置 */
    private fun hadScrollToEnd(target: View) = !target.canScrollHorizontally(1)

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        // With canInterceptFling set, flings (non-touch scrolls) are never joined, so they add no
        // overscroll.
        if (canInterceptFling && type == ViewCompat.TYPE_NON_TOUCH) return false
        val dragListener = canDragListener?.invoke(child, target, axes, type)
        // With all four edges disabled the gesture is refused. Otherwise isAlwaysEnableDrag
        // accepts it at once; without that flag, the child must already rest at an enabled edge.
        return dragListener ?: if (!canDragTop && !canDragBottom && !canDragStart && !canDragEnd)
            false
        else if (isAlwaysEnableDrag) true else {
            (canDragTop && hadScrollToTop(target)) ||
                    (canDragBottom && hadScrollToBottom(target)) ||
                    (canDragStart && hadScrollToStart(target)) ||
                    (canDragEnd && hadScrollToEnd(target))
        }
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        swipeX += dx
        swipeY += dy
        swipeListeners.forEach { it(swipeX, swipeY, true) }
        val oldChangeY = unConsumedY
        val oldChangeX = unConsumedX
        var isNeedCallListener = false
        // An existing positive offset is unwound first. With unConsumedY 30 and dy 50, newY is
        // -20, so 30 is consumed and the other 20 passes to the child. With dy 10, all of it is
        // consumed and the offset becomes 20. A further negative dy keeps growing the offset.
        if (oldChangeY > 0) {
            val newY = oldChangeY - dy.toFloat()
            if (newY < 0) {
                consumed[1] = oldChangeY.toInt()
                unConsumedY = 0f
            } else {
                consumed[1] = dy
                unConsumedY = newY
            }
            isNeedCallListener = true
        } else if (oldChangeY < 0f) {
            val newY = oldChangeY - dy.toFloat()
            if (newY > 0) {
                consumed[1] = oldChangeY.toInt()
                unConsumedY = 0f
            } else {
                consumed[1] = dy
                unConsumedY = newY
            }
            isNeedCallListener = true
        } else if (canDragTop && dy < 0 && hadScrollToTop(target) // 下拉&拉到顶部
            || canDragBottom && dy > 0 && hadScrollToBottom(target) // 上拉&拉到底部
        ) {
            // At an edge with no offset, the whole dy is consumed and its negation is stored, so
            // pulling down by 10 gives unConsumedY 10.
            consumed[1] = dy
            unConsumedY -= dy.toFloat()
            isNeedCallListener = true
        }

        // The horizontal axis repeats the same three cases with dx, independent of the vertical
        // result.
        if (oldChangeX > 0) {
            val newX = oldChangeX - dx.toFloat()
            if (newX < 0) {
                consumed[0] = oldChangeX.toInt()
                unConsumedX = 0f
            } else {
                consumed[0] = dx
                unConsumedX = newX
            }
            isNeedCallListener = true
        } else if (oldChangeX < 0) {
            val newX = oldChangeX - dx.toFloat()
            if (newX > 0) {
                consumed[0] = oldChangeX.toInt()
                unConsumedX = 0f
            } else {
                consumed[0] = dx
                unConsumedX = newX
            }
            isNeedCallListener = true
        } else if (canDragStart && dx < 0 && hadScrollToStart(target) || // 右拉&拉到起始位置
            canDragEnd && dx > 0 && hadScrollToEnd(target) // 左拉&拉到结束位置
        ) {
            consumed[0] = dx
            unConsumedX -= dx.toFloat()
            isNeedCallListener = true
        }

        // During scroll, listeners fire only when some axis consumed or unwound a delta.
        if (isNeedCallListener) {
            childUnConsumedListeners.forEach {
                it(this, target, unConsumedX, unConsumedY, true, hasFling, type)
            }
        }

    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        // Both typed overloads forward to the superclass's five-argument version and drop type and
        // the consumed array.
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int
    ) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        // Returning true claims the fling, so the child does not fling it; hasFling stays
        // unchanged in that case.
        if (canInterceptFling) return true
        hasFling = true
        return super.onNestedPreFling(target, velocityX, velocityY)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        swipeListeners.forEach { it(swipeX, swipeY, false) }
        // Stop is reported to unconsumed listeners only while an offset remains.
        if (unConsumedY != 0f || unConsumedX != 0f) {
            childUnConsumedListeners.forEach {
                it(this, target, unConsumedX, unConsumedY, false, hasFling, type)
            }
        }
        hasFling = false
    }
}
