/*
 * A container that can only be dragged downward from its top. It turns off the other drag
 * directions, and while attached it shifts its content by the vertical scroll its child leaves
 * unconsumed. When that scroll stops it tells the stop listener, and a downward fling from a child
 * already at its top goes to the fling listener. stop() then animates the offset back to zero or
 * out to totalY, with touch disabled until the animation ends.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.calvitec.mvvm.utils.activity.hadScrollToTop
import kotlin.math.abs

/**
 * 描述：顶部向下可滑动的容器
 */
@Deprecated(message = "代码只是留给自己做参考")
internal class ScrollDownView : ChildUnConsumedView {
    /**
     * 最大总时长
     */
    var maxAnimDuration: Long = 0

    // 监听未被消费的事件
    private var stopListener: ((view: View, child: View, dy: Float) -> Unit)? = null

    private var onFlingListener: ((view: View, velocityX: Float, velocityY: Float) -> Unit)? = null

    constructor(context: Context): super(context) {
        // 屏蔽嵌套滑动的其他方向
        canDragBottom = false
        canDragStart = false
        canDragEnd = false
        maxAnimDuration = 200
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        // 屏蔽嵌套滑动的其他方向
        canDragBottom = false
        canDragStart = false
        canDragEnd = false
        maxAnimDuration = 200
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        // 屏蔽嵌套滑动的其他方向
        canDragBottom = false
        canDragStart = false
        canDragEnd = false
        maxAnimDuration = 200
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addOnChildUnConsumedListener(::onChildUnConsumedListener)
    }

    /**
     * 子View未消费的事件
     */
    private fun onChildUnConsumedListener(
        parent: View, target: View,
        unConsumedX: Float, unConsumedY: Float,
        isScrolling: Boolean, hasFling: Boolean, type: Int
    ) {
        // 子View未消费的滚动，由父View来进行实现
        scrollTo(0, -unConsumedY.toInt())

        // 滚动已停止
        if (!isScrolling) {
            // Runs only on the call where isScrolling is false, and passes that call's unconsumed
            // value; the content already sits at scrollY = -unConsumedY.
            stopListener?.invoke(parent, target, unConsumedY) // 后续处理结束滚动
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeOnChildUnConsumedListener(::onChildUnConsumedListener)
    }

    fun setOnStopScrollListener(l: ((view: View, child: View, dy: Float) -> Unit)?) {
        stopListener = l
    }

    fun setOnFlingListener(l: ((view: View, velocityX: Float, velocityY: Float) -> Unit)?) {
        onFlingListener = l
    }

    fun stop(
        isReset: Boolean, oldOffY: Int = scrollY, totalY: Int = -height,
        finishListener: ((resetOrClose: Boolean) -> Unit)? = null
    ) {
        // At rest already, the listener runs at once with isReset, and nothing is animated or
        // disabled.
        if (oldOffY == 0) {
            finishListener?.invoke(isReset)
            return
        }
        val offY: Int = abs(oldOffY)
        isEnabled = false

        // 单位：毫秒/像素
        val durationPerPixel: Float = maxAnimDuration.toFloat() / abs(totalY)
        // Duration grows with distance, so speed stays constant. With maxAnimDuration 200 and
        // totalY -1000, each pixel takes 0.2 ms: a reset from -300 takes 60 ms, and a close from
        // -300 takes 700 * 0.2 = 140 ms.
        val duration: Long = if (isReset) (offY * durationPerPixel).toLong() else (abs(totalY - oldOffY) * durationPerPixel).toLong()
        animate().cancel()

        val finalY = if (isReset) 0 else totalY
        animate()
            .setDuration(duration)
            .setUpdateListener {
                val fraction: Float = it.animatedFraction
                // The animator changes no view property; this listener moves the scroll by
                // animatedFraction, so -300 heading to 0 is at -150 halfway.
                scrollTo(0, (oldOffY + (finalY - oldOffY) * fraction).toInt())
            }
            .withEndAction {
                initAll()
                finishListener?.invoke(isReset)
                isEnabled = true
            }
            .start()
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        // A negative velocityY is a downward fling. The listener hears of it only when the child
        // cannot scroll further up, and super still gets the fling.
        if (velocityY < 0 && target.hadScrollToTop()) {
            onFlingListener?.invoke(target, velocityX, velocityY) // 向下滑动被限定住
        }
        return super.onNestedPreFling(target, velocityX, velocityY)
    }
}
