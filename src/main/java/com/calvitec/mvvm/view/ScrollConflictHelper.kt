/*
 * Lets the wrapped view keep a drag until it reaches a scroll edge, by switching its parent's
 * permission to intercept touches. The view's touch events go to dispatchTouchEvent: DOWN stores
 * the start point and blocks interception, MOVE checks total travel since DOWN against the view's
 * edges, and UP or CANCEL lifts the block. Only the start point is kept between calls. parent
 * defaults to view.parent, read once at construction; if that is null, every request is skipped.
 */
package com.calvitec.mvvm.view

import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import com.calvitec.mvvm.utils.activity.hadScrollToBottom
import com.calvitec.mvvm.utils.activity.hadScrollToEnd
import com.calvitec.mvvm.utils.activity.hadScrollToStart
import com.calvitec.mvvm.utils.activity.hadScrollToTop
import kotlin.math.abs

/**
 * 描述：辅助类，用于解决滑动冲突
 */
open class ScrollConflictHelper(private val view: View, private val parent: ViewParent? = view.parent) {
    private var startX = 0
    private var startY = 0

    fun dispatchTouchEvent(ev: MotionEvent?) {
        if (null == ev) {
            return
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x.toInt()
                startY = ev.y.toInt()

                // 如果你如果DOWN时不同意拦截，则后续事情都不会响应
                requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> requestDisallowInterceptTouchEvent(false)

            MotionEvent.ACTION_MOVE -> {
                val endX = ev.x.toInt()
                val endY = ev.y.toInt()
                val disX = endX - startX
                val disY = endY - startY
                // The axis with the larger travel decides, so a tie such as disX 5 and disY -5
                // counts as vertical.
                if (abs(disX) > abs(disY)) {    // 左右滑动
                    // 到达头或者尾，判断是否允许拦截
                    if ((disX > 0 && view.hadScrollToStart()) || (disX < 0 && view.hadScrollToEnd())) {
                        requestDisallowInterceptTouchEvent(false)
                    } else {
                        requestDisallowInterceptTouchEvent(true)
                    }
                } else {// 上下滑动
                    // 到达底部或者顶部，判断是否允许拦截
                    if ((disY > 0 && view.hadScrollToTop()) || (disY < 0 && view.hadScrollToBottom())) {
                        requestDisallowInterceptTouchEvent(false)
                    } else {
                        requestDisallowInterceptTouchEvent(true)
                    }
                }
            }
        }
    }

    private fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        parent?.requestDisallowInterceptTouchEvent(disallowIntercept)
    }
}
