/*
 * A ConstraintLayout whose background comes from its BaseConstraintLayout XML attributes. The
 * constructors that receive an attribute set read the styleable once and pass the TypedArray, with
 * the index of each attribute, to handleCustomViewBackground.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

/***************************************************************************************************
 * 描述: 自定义ConstraintLayout, 增加自定义属性, 背景
 **************************************************************************************************/
open class BaseConstraintLayout : ConstraintLayout {

    /**
     * Built in code there is no attribute set, so the default background stays.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        handleAttr(attrs)
    }

    /**
     * defStyle reaches only the superclass; the styleable is read from the attribute set and the
     * theme alone.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        handleAttr(attrs)
    }

    private fun handleAttr(attributes: AttributeSet?) {
        // recycle comes after the helper call because the helper reads the TypedArray; the corner
        // indices are passed in the helper's parameter order.
        context.obtainStyledAttributes(attributes, R.styleable.BaseConstraintLayout).apply {
            // 处理自定义属性
            this@BaseConstraintLayout.handleCustomViewBackground(
                    this,
                    R.styleable.BaseConstraintLayout_rippleColor,
                    R.styleable.BaseConstraintLayout_unboundedRipple,
                    R.styleable.BaseConstraintLayout_backgroundNormal,
                    R.styleable.BaseConstraintLayout_backgroundPressed,
                    R.styleable.BaseConstraintLayout_backgroundUnEnable,
                    R.styleable.BaseConstraintLayout_cornerRadius,
                    R.styleable.BaseConstraintLayout_cornerSizeTopLeft,
                    R.styleable.BaseConstraintLayout_cornerSizeTopRight,
                    R.styleable.BaseConstraintLayout_cornerSizeBottomLeft,
                    R.styleable.BaseConstraintLayout_cornerSizeBottomRight,
                    R.styleable.BaseConstraintLayout_strokeColor,
                    R.styleable.BaseConstraintLayout_strokeWidth,
                    R.styleable.BaseConstraintLayout_backgroundShape)
            // 回收Attr
            recycle()
        }
    }

}
