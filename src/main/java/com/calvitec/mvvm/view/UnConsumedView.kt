/*
 * Turns drags on this layout into nested-scroll events for an ancestor. It also intercepts drags
 * from a touched child whose hadScrollToEnd/Start/Bottom/Top check matches the drag direction.
 * onInterceptTouchEvent watches moves past the paging slop, and once it claims a gesture, later
 * events reach onTouchEvent. onTouchEvent starts a vertical nested scroll, splits each move
 * between this view's own hooks, the parent's pre-scroll and a final dispatchNestedScroll, and
 * ends with a pre-fling on release. Subclasses take part of the distance through the three open
 * hooks; child nested scrolls are accepted only when acceptChildNestedScroll is set.
 */
package com.calvitec.mvvm.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.calvitec.mvvm.R
import com.calvitec.mvvm.utils.activity.hadScrollToBottom
import com.calvitec.mvvm.utils.activity.hadScrollToEnd
import com.calvitec.mvvm.utils.activity.hadScrollToStart
import com.calvitec.mvvm.utils.activity.hadScrollToTop
import kotlin.math.abs

/**
 * 分发还没有消耗的tocuh事件，处理子View嵌套滑动
 *
 * app:acceptChildNestedScroll: 是否接受子View的嵌套滑动
 */
open class UnConsumedView : BaseNestedScrollingParentLayout {

    /**
     * Read lazily so the context is available; the slop and fling velocity values below are all
     * taken from it.
     */
    private val config by lazy {
        ViewConfiguration.get(context)
    }

    private val scaledPagingTouchSlop by lazy {
        config.scaledPagingTouchSlop
    }

    private val scaledMinimumFlingVelocity by lazy {
        config.scaledMinimumFlingVelocity
    }

    private val scaledMaximumFlingVelocity by lazy {
        config.scaledMaximumFlingVelocity.toFloat()
    }

    /**
     * The getter creates a tracker on demand, so after release sets the field to null, the next
     * touch event obtains a fresh one.
     */
    private var velocityTracker: VelocityTracker? = null
        get() {
            if (field == null) {
                field = VelocityTracker.obtain()
            }
            return field
        }

    /**
     * Acts as a nested-scrolling child toward ancestors; it is enabled here so startNestedScroll
     * can find a cooperating parent.
     */
    private val helper by lazy {
        NestedScrollingChildHelper(this).apply {
            isNestedScrollingEnabled = true
        }
    }

    /**
     * Start point in raw screen coordinates for the current move; both zero means no gesture is in
     * progress, so a touch exactly at the screen origin counts as not started.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f

    /**
     * Reused buffers handed to the helper and the pre-scroll hook; consumed holds what this view
     * itself took on each move.
     */
    private val locationInWindow = intArrayOf(0, 0)

    private val consumed = intArrayOf(0, 0)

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
     * Reads acceptChildNestedScroll from XML, keeping the false default when the attribute is
     * absent.
     */
    private fun checkAttributeSet(attrs: AttributeSet?) {
        if (attrs == null) {
            return
        }
        val array = context.obtainStyledAttributes(attrs, R.styleable.UnConsumedView)
        acceptChildNestedScroll = array.getBoolean(
            R.styleable.UnConsumedView_acceptChildNestedScroll,
            acceptChildNestedScroll
        )
        array.recycle()
    }

    var acceptChildNestedScroll = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // With nested scrolling disabled the view behaves as a plain layout and no velocity
        // tracking happens.
        if (!isNestedScrollingEnabled) {
            return super.onTouchEvent(event)
        }
        // Reading the property here creates a tracker if the previous gesture released it.
        velocityTracker?.addMovement(event)
        when (event?.action) {
            MotionEvent.ACTION_DOWN ->
                run {
                    downX = event.rawX
                    downY = event.rawY
                    helper.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                    return true
                }
            MotionEvent.ACTION_MOVE -> {
                // A move without a recorded start arrives when onInterceptTouchEvent took the
                // gesture mid-drag, since this view never saw the down; that first move only
                // records the start point and starts the nested scroll.
                if (downX == 0f && downY == 0f) {
                    downX = event.rawX
                    downY = event.rawY
                    helper.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                } else {
                    //x、y正负代表滑动方向,正数代表向上或向左滑动
                    val offX = downX - event.rawX
                    val offY = downY - event.rawY
                    val offXInt = offX.toInt()
                    val offYInt = offY.toInt()
                    // Distance is split in order: this view's pre-consumption, the parent's
                    // pre-scroll on the rest, getConsumedX/Y, then the remainder as unconsumed.
                    // For example, offY 10, own 4 and parent 3 leave leftY 3; if getConsumedY
                    // returns 1, one pixel is reported consumed and two unconsumed.
                    onNeedDispatchNestedPreScroll(offXInt, offYInt, consumed, locationInWindow)
                    // The parent is offered only what this view did not take itself
                    val parentConsumed = intArrayOf(0, 0)
                    helper.dispatchNestedPreScroll(offXInt - consumed[0], offYInt - consumed[1], parentConsumed, locationInWindow)
                    val leftX = offXInt - consumed[0] - parentConsumed[0]
                    val leftY = offYInt - consumed[1] - parentConsumed[1]
                    val consumedX = getConsumedX(leftX)
                    val consumedY = getConsumedY(leftY)
                    //预滑动剩余的距离，自己消耗一部分，其余的继续分发
                    helper.dispatchNestedScroll(
                        consumedX,
                        consumedY,
                        leftX - consumedX,
                        leftY - consumedY,
                        locationInWindow
                    )
                    // Carries the fraction dropped by toInt into the next move: downX 100.0 and
                    // rawX 97.4 give offX 2.6 and offXInt 2, so downX becomes 98.0 and the 0.6 px
                    // is kept.
                    downX = event.rawX + offX - offXInt
                    downY = event.rawY + offY - offYInt
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Without a started gesture this returns straight to default handling, skipping
                // the reset and stopNestedScroll below.
                if (downX == 0f && downY == 0f) {
                    return super.onTouchEvent(event)
                } else {
                    val velocityTracker = velocityTracker
                    if (velocityTracker != null) {
                        // Clearing the field before recycling makes the getter obtain a new
                        // tracker next time instead of returning the recycled one.
                        this.velocityTracker = null
                        velocityTracker.computeCurrentVelocity(
                            1000,
                            scaledMaximumFlingVelocity
                        )
                        // Velocity is in px per second, capped at the maximum fling speed. Only a
                        // vertical speed above the minimum sends a pre-fling, and both axes are
                        // negated so that positive means up or left, matching the move offsets.
                        if (abs(velocityTracker.yVelocity) > scaledMinimumFlingVelocity) {
                            helper.dispatchNestedPreFling( //x、y正负代表滑动方向,正数代表向上或向左滑动
                                -velocityTracker.xVelocity,
                                -velocityTracker.yVelocity
                            )
                        }
                        velocityTracker.clear()
                        velocityTracker.recycle()
                    }
                }

                // Zeroing the start point marks the gesture as finished for the next ACTION_MOVE
                // check.
                downX = 0f
                downY = 0f
                helper.stopNestedScroll()
            }
        }
        return super.onTouchEvent(event)
    }

    private var touchX: Float = 0f
    private var touchY: Float = 0f

    /**
     * Returns the first child, in child order, whose bounds in this layout's coordinates contain
     * the point, or null over empty space.
     */
    private fun getTouchView(x: Int, y: Int): View? {
        val rect = Rect()
        children.forEach { child ->
            rect.set(child.left, child.top, child.right, child.bottom)
            if (rect.contains(x, y)) {
                return child
            }
        }
        return null
    }


    /**
     * Set once a drag is claimed; from then on every move is intercepted until up or cancel.
     */
    private var isHadTouchSlop = false

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!isNestedScrollingEnabled) {
            return super.onInterceptTouchEvent(ev)
        }
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                isHadTouchSlop = false
                touchX = ev.rawX
                touchY = ev.rawY
            }
            // The slop is measured from the down position in raw coordinates, while the child
            // lookup uses the event's local coordinates.
            MotionEvent.ACTION_MOVE -> {
                if (isHadTouchSlop) {
                    return true
                }

                //x、y正负代表滑动方向,正数代表向上或向左滑动
                val offX = touchX - ev.rawX
                val offY = touchY - ev.rawY

                val onlyChild = getTouchView(ev.x.toInt(), ev.y.toInt())
                // Claims the gesture only when the drag passes the paging slop toward a side the
                // touched child reports as reached. For example, dragging up more than the slop
                // (offY positive) is claimed over a child whose hadScrollToBottom() is true.
                if (onlyChild != null
                    && (
                            (offX > scaledPagingTouchSlop && onlyChild.hadScrollToEnd())
                                    || (offX < -scaledPagingTouchSlop && onlyChild.hadScrollToStart())
                                    || (offY > scaledPagingTouchSlop && onlyChild.hadScrollToBottom())
                                    || (offY < -scaledPagingTouchSlop && onlyChild.hadScrollToTop())
                            )
                ) {
                    isHadTouchSlop = true
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Consumes the release of a claimed gesture and clears the flag so the next
                // gesture starts unclaimed.
                if (isHadTouchSlop) {
                    isHadTouchSlop = false
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return super.isNestedScrollingEnabled()
    }

    override fun onStartNestedScroll(
        child: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // Child nested scrolls are refused unless enabled through the attribute or the property.
        if (!acceptChildNestedScroll) {
            return false
        }
        return super.onStartNestedScroll(child, target, axes, type)
    }

    /**
     * Left empty, so whatever a nested child leaves unconsumed is neither used here nor passed
     * further up.
     */
    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {

    }

    /**
     * 自己预先消耗的距离，在预滑动分发之前调用
     */
    open fun onNeedDispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray,
        offsetInWindow: IntArray
    ) {
        // By default this takes nothing; overrides write their share into consumed, which
        // onTouchEvent subtracts before offering the rest to the parent.
        consumed[0] = 0
        consumed[1] = 0
    }

    /**
     * 预滑动剩余的距离中，被自己消耗的部分
     * @param leftX 正數,代表向左滑動
     */
    open fun getConsumedX(leftX: Int): Int {
        // Consuming nothing sends the whole remainder out as unconsumed distance.
        return 0
    }

    /**
     * 预滑动剩余的距离中，被自己消耗的部分
     * @param leftY 正數,代表向上滑動
     */
    open fun getConsumedY(leftY: Int): Int {
        // Same contract as getConsumedX for the vertical axis; the result is subtracted from leftY
        // before the rest is reported as unconsumed.
        return 0
    }
}
