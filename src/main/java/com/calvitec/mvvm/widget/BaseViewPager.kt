/*
 * ViewPager whose swiping can be switched off through isEnableScroll. When it is off, the pager
 * neither intercepts its children's touches nor pages on touches of its own.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * 可禁止滚动的ViewPager
 */
open class BaseViewPager : ViewPager {
    var isEnableScroll = true

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isEnableScroll) super.onInterceptTouchEvent(ev) else false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true while disabled consumes the gesture, so it does not fall through to
        // parent views.
        return if (isEnableScroll) super.onTouchEvent(ev) else true
    }

}
