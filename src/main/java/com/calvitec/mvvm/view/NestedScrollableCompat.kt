/*
 * Wraps a scrollable child inside a ViewPager2 (or a parent with a configured orientation) and
 * decides, gesture by gesture, whether that parent may take the touch. It only watches intercepted
 * events and never consumes them itself. On ACTION_DOWN it blocks the parent. On each later move
 * past the touch slop, it re-grants or keeps blocking depending on whether the move runs along the
 * parent's axis and the child can still scroll that way. initialX/initialY carry the down point
 * between calls. A thresholdRatio of 0 turns the behaviour off.
 */
package com.calvitec.mvvm.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.mvvm.R
import com.calvitec.mvvm.utils.activity.hadScrollToBottom
import com.calvitec.mvvm.utils.activity.hadScrollToEnd
import com.calvitec.mvvm.utils.activity.hadScrollToStart
import com.calvitec.mvvm.utils.activity.hadScrollToTop
import com.calvitec.mvvm.widget.BaseFrameLayout
import kotlin.math.abs
import kotlin.math.sign

open class NestedScrollableCompat : BaseFrameLayout {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX: Float = 0f
    private var initialY: Float = 0f
    /**
     * Lets a caller choose which descendant to test for each event; otherwise the first child is
     * used.
     */
    private var handleChildListener: ((event: MotionEvent) -> View)? = null
    /**
     * Weight on movement along the parent's axis; lower values need a more clearly along-axis drag
     * before the child keeps the gesture.
     */
    var thresholdRatio = 0.5f
    /**
     * When set, overrides the orientation read from the nearest ViewPager2 ancestor.
     */
    var parentViewOrientation: Int? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        checkAttributeSet(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        checkAttributeSet(attrs)
    }

    /**
     * Walks up the parent chain and returns the closest ViewPager2, or null if none exists.
     */
    private fun getParentViewPager(): ViewPager2? {
        var currentView: View? = parent as? View
        while (currentView != null && currentView !is ViewPager2) {
            currentView = currentView.parent as? View
        }
        return currentView as? ViewPager2
    }

    @SuppressLint("CustomViewStyleable")
    private fun checkAttributeSet(attrs: AttributeSet?) {
        attrs ?: return
        context.obtainStyledAttributes(attrs, R.styleable.NestedScrollableCompat).apply {
            thresholdRatio =
                getFloat(R.styleable.NestedScrollableCompat_thresholdRatio, thresholdRatio)
            val parentViewOrientationValue = getInt(
                R.styleable.NestedScrollableCompat_parentViewOrientation,
                ViewPager2.ORIENTATION_HORIZONTAL - 1
            )
            if (parentViewOrientationValue != ViewPager2.ORIENTATION_HORIZONTAL - 1) {
                this@NestedScrollableCompat.parentViewOrientation = parentViewOrientationValue
            }
            recycle()
        }
    }

    /**
     * False only when the child sits at start, end, top and bottom at once, meaning it cannot
     * scroll at all.
     */
    private fun canChildScroll(scrollView: View?): Boolean {
        scrollView ?: return false
        return !scrollView.hadScrollToStart() || !scrollView.hadScrollToEnd()
                || !scrollView.hadScrollToTop() || !scrollView.hadScrollToBottom()
    }

    private fun checkChildScroll(scrollView: View?, orientation: Int, delta: Float): Boolean {
        scrollView ?: return false
        // A finger moving right or down (positive delta) scrolls content back toward start/top, so
        // direction -1; e.g. dx = +30 checks hadScrollToStart.
        val direction = -delta.sign.toInt()
        return when (orientation) {
            ViewPager2.ORIENTATION_HORIZONTAL -> {
                (direction < 0 && !scrollView.hadScrollToStart()) ||
                        (direction > 0 && !scrollView.hadScrollToEnd())
            }

            ViewPager2.ORIENTATION_VERTICAL -> {
                (direction < 0 && !scrollView.hadScrollToTop()) ||
                        (direction > 0 && !scrollView.hadScrollToBottom())
            }

            else -> false
        }
    }

    private fun getCheckScrollChild(event: MotionEvent): View? {
        if (handleChildListener != null) {
            return handleChildListener?.invoke(event)
        } else if (childCount > 0) {
            return getChildAt(0)
        }
        return null
    }

    fun setOnGetHandleChildListener(listener: ((event: MotionEvent) -> View)?) {
        this.handleChildListener = listener
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        handleInterceptTouchEvent(e)
        // Returns the parent class's answer unchanged; the work here only changes the parent's
        // intercept flag.
        return super.onInterceptTouchEvent(e)
    }

    private fun handleInterceptTouchEvent(e: MotionEvent) {
        if (thresholdRatio != 0f) {
            getCheckScrollChild(e)?.also scope@{
                // Non-local return: a child that cannot scroll leaves the parent free to
                // intercept.
                if (!canChildScroll(it)) return
                val orientation =
                    parentViewOrientation ?: getParentViewPager()?.orientation ?: return


                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = e.x
                        initialY = e.y
                        // Blocks the parent from the start, so it cannot take the gesture before a
                        // move has been judged.
                        parent.requestDisallowInterceptTouchEvent(true)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val dx = e.x - initialX
                        val dy = e.y - initialY
                        val isVpHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL

                        // For a horizontal pager, dx = 40, dy = 15 and ratio 0.5 give 20 against
                        // 15, so the drag still counts as horizontal.
                        val scaledDx =
                            abs(dx) * if (isVpHorizontal) thresholdRatio else 1f
                        val scaledDy =
                            abs(dy) * if (isVpHorizontal) 1f else thresholdRatio

                        if (scaledDx > touchSlop || scaledDy > touchSlop) {
                            // Keep the gesture from the parent when it runs along the parent's
                            // orientation and the child can still scroll that way
                            if (isVpHorizontal) {
                                // Passing false hands the gesture back, e.g. on a mostly vertical
                                // drag or when the child is already at that edge.
                                parent.requestDisallowInterceptTouchEvent(scaledDx > scaledDy && checkChildScroll(it, orientation, dx))
                            } else {
                                parent.requestDisallowInterceptTouchEvent(scaledDy > scaledDx && checkChildScroll(it, orientation, dy))
                            }
                        }
                    }
                }
            }
        }
    }
}
