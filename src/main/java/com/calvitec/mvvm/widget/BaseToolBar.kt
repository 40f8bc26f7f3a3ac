/*
 * Gives MaterialToolbar the same background attributes as the other Base widgets. When it is
 * inflated with an AttributeSet, it reads the BaseToolBar styleable and passes every background,
 * ripple, corner, stroke and shape index to handleCustomViewBackground in a single call. The
 * context-only constructor skips this step, so toolbars created in code keep the plain
 * MaterialToolbar background.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.appbar.MaterialToolbar
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

open class BaseToolBar : MaterialToolbar {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        handleAttr(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        handleAttr(attrs)
    }


    private fun handleAttr(attrs: AttributeSet?){
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseToolBar)
        handleCustomViewBackground(typedArray, R.styleable.BaseToolBar_rippleColor,
            R.styleable.BaseToolBar_unboundedRipple, R.styleable.BaseToolBar_backgroundNormal,
            R.styleable.BaseToolBar_backgroundPressed, R.styleable.BaseToolBar_backgroundUnEnable,
            R.styleable.BaseToolBar_cornerRadius, R.styleable.BaseToolBar_cornerSizeTopLeft,
            R.styleable.BaseToolBar_cornerSizeTopRight, R.styleable.BaseToolBar_cornerSizeBottomLeft,
            R.styleable.BaseToolBar_cornerSizeBottomRight, R.styleable.BaseToolBar_strokeColor,
            R.styleable.BaseToolBar_strokeWidth, R.styleable.BaseToolBar_backgroundShape)
        // Recycled only after the helper returns, because a recycled TypedArray can no longer be
        // read.
        typedArray.recycle()
    }
}
