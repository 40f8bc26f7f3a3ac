/*
 * Keeps a ViewPager2 child's swipes from being taken over by an enclosing pager. On ACTION_DOWN it
 * records the start point and asks the parent not to intercept. On each ACTION_MOVE it decides
 * whether the gesture is a drag along the child's orientation and, if an ancestor pager was found,
 * passes that decision up. UP and CANCEL lift the block. The child and the ancestor are looked up
 * lazily on first use and then cached.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewParent
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.calvitec.mvvm.widget.BaseFrameLayout
import kotlin.math.abs

/**
 * 功能：处理滑动冲突
 */
@Deprecated("建议优先尝试[NestedScrollableCompat]", ReplaceWith("NestedScrollableCompat"))
open class ViewPager2Layout : BaseFrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Start point from ACTION_DOWN: MOVE distances are the total travel since the touch began, not
     * the step since the previous event.
     */
    private var mStartX: Float = 0f
    private var mStartY: Float = 0f
    private val mTouchSlop by lazy { ViewConfiguration.get(context).scaledTouchSlop }
    /**
     * Recomputed on every MOVE; true keeps the parent blocked, false lets it intercept again.
     */
    private var mIsViewPager2Drag = false

    /**
     * If several children are ViewPager2, the last one wins; null if none, and children added
     * after first access are never seen.
     */
    private val viewPager2 by lazy {
        var viewPager2: View? = null
        for (i in 0 until childCount) {
            if (getChildAt(i) is ViewPager2) viewPager2 = getChildAt(i)
        }
        viewPager2
    }

    private val parentView by lazy { getParentView(parent) }

    /**
     * 向上查找最近的 ViewPager2 / ViewPager；遇到 SimpleSwitchView 时返回它的父布局
     */
    private fun getParentView(parent: ViewParent?): ViewParent? {
        var viewParent: ViewParent? = parent ?: return null
        while (true) {
            if (viewParent is ViewPager2) {
                return viewParent
            } else if (viewParent is ViewPager) {
                return viewParent
            } else if (viewParent is SimpleSwitchView) {
                // Breaking out makes the method return the SimpleSwitchView's own parent, whatever
                // its type, or null.
                break
            }
            viewParent = viewParent?.parent
            if (viewParent == null) {
                return null
            }
        }
        viewParent = viewParent?.parent
        return viewParent
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        // Without a ViewPager2 child, no interception flags are touched at all.
        val viewPager2 = viewPager2 as? ViewPager2 ?: return super.onInterceptTouchEvent(event)
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                mStartX = event.x
                mStartY = event.y
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val endX = event.x
                val endY = event.y

                val distanceX = abs(endX - mStartX)
                val distanceY = abs(endY - mStartY)

                // Example: horizontal, slop 16, dx 30, dy 10 gives true, so the parent stays
                // blocked; dx 12 gives false, so the parent may take the gesture.
                mIsViewPager2Drag = if (viewPager2.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                    distanceX > mTouchSlop && distanceX > distanceY
                } else {
                    distanceY > mTouchSlop && distanceY > distanceX
                }
                // through the parent, so that the outer pager's own RecyclerView is released too
                if (parentView != null) parent.requestDisallowInterceptTouchEvent(mIsViewPager2Drag)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        // Interception itself is left to the base class; this method only adjusts the parent's
        // flag.
        return super.onInterceptTouchEvent(event)
    }
}
