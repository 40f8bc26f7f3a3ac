/*
 * LinearLayout that applies custom background attributes when it is inflated. The two constructors
 * that receive an AttributeSet run handleAttr. The Context-only constructor does not, so views
 * created in code carry none of these settings.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

/***************************************************************************************************
 * 描述: 自定义LinearLayout, 增加自定义属性, 背景
 **************************************************************************************************/
open class BaseLinearLayout : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        handleAttr(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        handleAttr(attrs)
    }

    private fun handleAttr(attributes: AttributeSet?) {
        // Obtains the BaseLinearLayout styleable array and gives handleCustomViewBackground the
        // array plus the index for every ripple, pressed, disabled, corner, stroke and shape
        // attribute. recycle comes last because the array must stay valid while that call reads
        // it.
        context.obtainStyledAttributes(attributes, R.styleable.BaseLinearLayout).apply {
            // 处理自定义属性
            this@BaseLinearLayout.handleCustomViewBackground(
                    this,
                    R.styleable.BaseLinearLayout_rippleColor,
                    R.styleable.BaseLinearLayout_unboundedRipple,
                    R.styleable.BaseLinearLayout_backgroundNormal,
                    R.styleable.BaseLinearLayout_backgroundPressed,
                    R.styleable.BaseLinearLayout_backgroundUnEnable,
                    R.styleable.BaseLinearLayout_cornerRadius,
                    R.styleable.BaseLinearLayout_cornerSizeTopLeft,
                    R.styleable.BaseLinearLayout_cornerSizeTopRight,
                    R.styleable.BaseLinearLayout_cornerSizeBottomLeft,
                    R.styleable.BaseLinearLayout_cornerSizeBottomRight,
                    R.styleable.BaseLinearLayout_strokeColor,
                    R.styleable.BaseLinearLayout_strokeWidth,
                    R.styleable.BaseLinearLayout_backgroundShape)
            // 回收Attr
            recycle()
        }
    }

}
