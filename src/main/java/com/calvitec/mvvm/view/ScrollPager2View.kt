/*
 * A horizontal pager-like container whose content follows the finger and then settles at -width, 0
 * or width. Touches go to a GestureDetector that uses this class as its listener. onScroll moves
 * the content, and onFling picks a target once horizontal speed passes 2000 px/s. On UP or CANCEL,
 * checkScrollStatus picks a target by position instead. Both start the shared Scroller and
 * invalidate, and computeScroll then steps scrollX on each draw until the scroller finishes.
 */
package com.calvitec.mvvm.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.Scroller
import com.calvitec.mvvm.widget.BaseLinearLayout
import kotlin.math.abs

open class ScrollPager2View : BaseLinearLayout, GestureDetector.OnGestureListener {
    internal val viewConfiguration: ViewConfiguration by lazy { ViewConfiguration.get(context) }
    private val flingVelocityOld: Int by lazy { viewConfiguration.scaledMinimumFlingVelocity }
    private val flingVelocity: Float = 2000f // 惯性获取的速度

    private val scroller: Scroller by lazy { Scroller(context) }
    private val gestureDetector by lazy { GestureDetector(context, this) }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                checkScrollStatus()
            }
        }
        // checkScrollStatus runs before the detector sees UP, so a fast fling aborts that settle
        // and starts its own.
        return gestureDetector.onTouchEvent(event)
    }

    private fun checkScrollStatus() {
        val scrollX = scrollX
        val scrollY = scrollY // 已经滚动的距离
        val width = width
        val height = height
        val widthHalf = width / 2
        val heightHalf = height / 2
        // 判断用户松手后，根据滚动的范围判断回弹到哪
        val finalX = if (scrollX > widthHalf) width else if (scrollX < -widthHalf) -width else 0
        val finalY = if (scrollY > heightHalf) width else if (scrollY < -heightHalf) -width else 0

        // 进行平滑滚动（调用scroller）
        scroller.startScroll(scrollX, scrollY, finalX - scrollX, 0)
        invalidate() // 会调用computeScroll
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return super.onInterceptTouchEvent(ev)
    }

    override fun onDown(e: MotionEvent): Boolean {
        // Returning true makes onTouchEvent return true for DOWN, so the view goes on getting the
        // rest of the gesture.
        return true
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    /**
     * distanceX is last x minus current x, so a finger moving left 30 px scrolls by +30. Nothing
     * bounds the offset here.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // 实现事件滚动
        scrollBy(distanceX.toInt(), 0)
        return false
    }

    override fun onLongPress(e: MotionEvent) {

    }

    // 手指松开后，还会有一段动画效果，进行惯性滚动
    // 该函数就是惯性滚动的回调
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (abs(velocityX) > flingVelocity) {
            // 当速度达到某一值时候才会触发
            scroller.abortAnimation() // 取消接下来的滚动动画

            // 根据速度快速判断，需要滑动的位置
            val scrollX = scrollX
            val scrollY = scrollY
            // A rightward fling from a positive offset returns to 0 and otherwise goes to -width.
            // A leftward fling from a positive offset goes to width and otherwise to 0. For
            // example, scrollX 200 flung right settles at 0.
            val finalX = if(velocityX > 0) { // 绝对值一样, 快速滑动回去
                if (scrollX > 0) {
                    0
                } else {
                    -width
                }
            } else {
                if (scrollX > 0) {
                    this.width
                } else {
                    0
                }
            }
            val finalY = if(velocityY > 0) { // 绝对值一样, 快速滑动回去
                if (scrollY > 0) {
                    0
                } else {
                    -height
                }
            } else {
                if (scrollX > 0) {
                    this.height
                } else {
                    0
                }
            }

            // startScroll 是用来处理动画的，展示一个惯性滑动的效果
            scroller.startScroll(scrollX, scrollY, finalX - scrollX, 0) // 这里没有传动画时长，使用默认时长
            invalidate() // 触发 动画渲染
        }
        return false
    }

    /// *****************以上为手势部分

    // 绘制时会调用该函数，用于实现平滑滚动
    override fun computeScroll() {
        super.computeScroll()
        // Each draw advances the scroller, and invalidate asks for another draw until
        // computeScrollOffset reports the scroll done.
        if (scroller.computeScrollOffset()) {
            // 滚动到当前位置（包括最后一帧）
            scrollTo(scroller.currX, 0)
            invalidate() // 不停刷新
        }
    }
}
