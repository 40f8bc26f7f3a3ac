/*
 * Lets a nested-scrolling child fling past its end, then springs this layout back. When the child
 * cannot scroll further in the fling's direction, an OverScroller takes over, confined to position
 * 0 with up to 500 px of vertical overscroll, and computeScroll steps scrollTo through that
 * animation frame by frame.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.OverScroller

open class OverScrollLayout : BaseNestedScrollingParentLayout {
    private val scroller by lazy { OverScroller(context) }

    constructor(context: Context) : super(context) {
        isNestedScrollingEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isNestedScrollingEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        isNestedScrollingEnabled = true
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
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
    }

    override fun computeScroll() {
        super.computeScroll()
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            // While the animation runs, each frame requests the next one; it stops once
            // computeScrollOffset returns false.
            postInvalidateOnAnimation(left, top, right, bottom)
        }
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        return super.onNestedPreFling(target, velocityX, velocityY)
    }


    override fun onNestedFling(
        target: View,
        velocityX: Float,
        velocityY: Float,
        consumed: Boolean
    ): Boolean {
        // velocityY > 0 means scrolling toward the bottom; while the child can still move that
        // way, the fling is left to it.
        if (target.canScrollVertically(if (velocityY > 0) 1 else -1)) return false
        scroller.fling(scrollX, scrollY, velocityX.toInt(), velocityY.toInt(), 0, 0, 0, 0, 0, 500)
        postInvalidateOnAnimation(left, top, right, bottom)
        // Returning true marks the fling as consumed by this layout.
        return true
    }
}
