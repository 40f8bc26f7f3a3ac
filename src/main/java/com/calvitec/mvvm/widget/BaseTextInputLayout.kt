/*
 * Reads this view's own XML styleable attributes and passes their values and indices to
 * handleCustomViewBackground. Those attributes cover ripple, background states, corner sizes,
 * stroke and shape, which the class doc ties to normal, pressed and disabled backgrounds. Each
 * constructor given an AttributeSet runs handleAttr after the superclass setup. The typed array is
 * recycled once the helper returns.
 */
package com.calvitec.mvvm.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

/**
 *
 * 通过xml属性实现TextInputLayout背景Drawable切换
 *
 * 包含：有背景状态，按压背景状态，不可点击状态
 */
@SuppressLint("CustomViewStyleable")
open class BaseTextInputLayout : TextInputLayout {
    /**
     * Without an AttributeSet, handleAttr is not called, so no custom background is applied.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        handleAttr(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        handleAttr(attrs)
    }

    private fun handleAttr(attributes: AttributeSet?) {
        val array =
            context.obtainStyledAttributes(attributes, R.styleable.BaseTextInputLayout)

        handleCustomViewBackground(
            array,
            R.styleable.BaseTextInputLayout_rippleColor,
            R.styleable.BaseTextInputLayout_unboundedRipple,
            R.styleable.BaseTextInputLayout_backgroundNormal,
            R.styleable.BaseTextInputLayout_backgroundPressed,
            R.styleable.BaseTextInputLayout_backgroundUnEnable,
            R.styleable.BaseTextInputLayout_cornerRadius,
            R.styleable.BaseTextInputLayout_cornerSizeTopLeft,
            R.styleable.BaseTextInputLayout_cornerSizeTopRight,
            R.styleable.BaseTextInputLayout_cornerSizeBottomLeft,
            R.styleable.BaseTextInputLayout_cornerSizeBottomRight,
            R.styleable.BaseTextInputLayout_strokeColor,
            R.styleable.BaseTextInputLayout_strokeWidth,
            R.styleable.BaseTextInputLayout_backgroundShape
        )

        // Recycled only after the helper has read every index it needs.
        array.recycle()
    }
}
