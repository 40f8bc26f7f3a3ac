/*
 * Lets the first child drift vertically when a nested scroll overscrolls, then springs it back.
 * Vertical distance that the scrolling child leaves unconsumed accumulates in realOffset. While
 * that offset is nonzero, pre-scroll hands the child's dy to the offset first until the offset
 * returns to zero. Each change goes through onNotifyOffsetChange, which moves the child by a fifth
 * of the offset. Ending a touch scroll animates the offset back to zero with stopAnim, and new
 * nested scrolls are refused while that animation runs.
 */
package com.calvitec.mvvm.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat

/**
 * 竖直方向滑动时会间接地改变第一个子view的位置
 * */
@Suppress("MemberVisibilityCanBePrivate")
open class SwipeVerticalLayout : BaseNestedScrollingParentLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Holds the accumulated unconsumed vertical scroll; its sign tells which way it overscrolled,
     * and zero means the child is at rest.
     */
    internal var realOffset = 0
    internal var endAction: ((SwipeVerticalLayout) -> Unit)? = null//重置时的动画回调

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        //暂停动画中,不接受新触摸手势的Nested滚动
        if (stopAnim.isRunning) return false
        // Non-touch nested scrolls, such as flings, are refused, so only finger drags change the
        // offset.
        if (type != ViewCompat.TYPE_TOUCH) return false
        return super.onStartNestedScroll(child, target, axes, type)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // checkPreScroll runs after the base call and writes consumed[1] itself.
        super.onNestedPreScroll(target, dx, dy, consumed, type)
        checkPreScroll(target, dy, consumed)
    }

    //防止滑动溢出,影响其他以外的滑动手势
    private fun checkPreScroll(target: View, dy: Int, consumed: IntArray) {
        if (dy == 0 || realOffset == 0) return
        val oldRealOffset = realOffset
        when {
            realOffset > 0 -> {//向下滑动
                // Consumption never crosses zero. With offset 30, dy -50 consumes -30 and stops at
                // 0, while dy 10 consumes all 10 and grows the offset to 40.
                val off = realOffset + dy
                if (off > 0) {//正常滑动中
                    consumed[1] = dy
                    realOffset += dy
                } else {//向上滑动到0就停住
                    consumed[1] = -oldRealOffset
                    realOffset = 0
                }
            }
            realOffset < 0 -> {//向上滑动
                val off = realOffset + dy
                if (off < 0) {//正常滑动中
                    consumed[1] = dy
                    realOffset += dy
                } else {//向下滑动到0就停住
                    consumed[1] = -oldRealOffset
                    realOffset = 0
                }
            }
        }
        if (oldRealOffset != realOffset) {
            onNotifyOffsetChange(realOffset, false)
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
        // Runs on every nested scroll step and notifies even when dyUnconsumed is 0.
        realOffset += dyUnconsumed//未消费掉的竖直滑动+offset,实现下滑过度,上滑回弹效果
        onNotifyOffsetChange(realOffset, false)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        super.onStopNestedScroll(target, type)
        if (type == ViewCompat.TYPE_TOUCH) {
            animReset()
        }
    }

    private val stopAnim: ValueAnimator by lazy {
        // The start and end values are replaced in animReset before each start.
        ValueAnimator.ofInt(0, 0).apply {
            addUpdateListener {
                realOffset = it.animatedValue as Int//更新动画为realOffset
                onNotifyOffsetChange(realOffset, true)
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The callback fires once and is then dropped; a cancel leaves it set until a
                    // later end.
                    endAction?.invoke(this@SwipeVerticalLayout)
                    endAction = null
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
        }
    }

    //重置realOffset
    fun animReset(
        endValue: Int = 0,
        duration: Long = 200L,
        animEndAction: ((SwipeVerticalLayout) -> Unit)? = null
    ) {
        //动画暂停中,无法重置
        if (stopAnim.isRunning) return
        //相同的数值,无需滑动到原来的位置
        if (realOffset == endValue) return
        // A call made while the animation runs, or when the offset already equals endValue,
        // returns earlier and never invokes animEndAction.
        endAction = animEndAction
        stopAnim.setIntValues(realOffset, endValue)
        stopAnim.duration = duration
        stopAnim.start()
    }

    //清除结束回调
    fun clearAnimEndAction() {
        endAction = null
    }

    //间接地改变第一个子view的位置
    open fun onNotifyOffsetChange(realOffset: Int, isAnim: Boolean) {
        // An offset of 100 gives the child a translationY of -20.
        getChildAt(0).translationY = -realOffset * 0.2f
    }
}
