/*
 * FrameLayout that reads its styleable attributes at construction and passes them to
 * handleCustomViewBackground. Only the constructors that take an AttributeSet call handleAttr, so
 * a view built in code from just a Context skips that step.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

/***************************************************************************************************
 * 描述: 自定义FrameLayout, 增加自定义属性, 背景
 **************************************************************************************************/
open class BaseFrameLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        handleAttr(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        handleAttr(attrs)
    }

    private fun handleAttr(attributes: AttributeSet?) {
        // Reads the BaseFrameLayout styleable set. It then passes the typed array and the index of
        // each ripple, state background, corner, stroke and shape attribute to
        // handleCustomViewBackground. The array is recycled only after that call returns, because
        // a recycled TypedArray must not be read.
        context.obtainStyledAttributes(attributes, R.styleable.BaseFrameLayout).apply {
            // 处理自定义属性
            this@BaseFrameLayout.handleCustomViewBackground(
                    this,
                    R.styleable.BaseFrameLayout_rippleColor,
                    R.styleable.BaseFrameLayout_unboundedRipple,
                    R.styleable.BaseFrameLayout_backgroundNormal,
                    R.styleable.BaseFrameLayout_backgroundPressed,
                    R.styleable.BaseFrameLayout_backgroundUnEnable,
                    R.styleable.BaseFrameLayout_cornerRadius,
                    R.styleable.BaseFrameLayout_cornerSizeTopLeft,
                    R.styleable.BaseFrameLayout_cornerSizeTopRight,
                    R.styleable.BaseFrameLayout_cornerSizeBottomLeft,
                    R.styleable.BaseFrameLayout_cornerSizeBottomRight,
                    R.styleable.BaseFrameLayout_strokeColor,
                    R.styleable.BaseFrameLayout_strokeWidth,
                    R.styleable.BaseFrameLayout_backgroundShape)
            // 回收Attr
            recycle()
        }
    }

}
