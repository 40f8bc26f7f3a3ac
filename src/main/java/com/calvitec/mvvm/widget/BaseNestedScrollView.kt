/*
 * NestedScrollView that sends its styleable attributes to handleCustomViewBackground at
 * construction. As with the other base views, only the constructors that take an AttributeSet do
 * this, and the Context-only constructor leaves the view as plain NestedScrollView.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

open class BaseNestedScrollView : NestedScrollView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        handleAttr(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        handleAttr(attrs)
    }


    private fun handleAttr(attributes: AttributeSet?) {
        // Each styleable index refers to the BaseNestedScrollView attribute set obtained here, so
        // the index list must stay in the order handleCustomViewBackground expects.
        context.obtainStyledAttributes(attributes, R.styleable.BaseNestedScrollView).apply {
            // 处理自定义背景
            this@BaseNestedScrollView.handleCustomViewBackground(
                    this,
                    R.styleable.BaseNestedScrollView_rippleColor,
                    R.styleable.BaseNestedScrollView_unboundedRipple,
                    R.styleable.BaseNestedScrollView_backgroundNormal,
                    R.styleable.BaseNestedScrollView_backgroundPressed,
                    R.styleable.BaseNestedScrollView_backgroundUnEnable,
                    R.styleable.BaseNestedScrollView_cornerRadius,
                    R.styleable.BaseNestedScrollView_cornerSizeTopLeft,
                    R.styleable.BaseNestedScrollView_cornerSizeTopRight,
                    R.styleable.BaseNestedScrollView_cornerSizeBottomLeft,
                    R.styleable.BaseNestedScrollView_cornerSizeBottomRight,
                    R.styleable.BaseNestedScrollView_strokeColor,
                    R.styleable.BaseNestedScrollView_strokeWidth,
                    R.styleable.BaseNestedScrollView_backgroundShape)
            // Returns the typed array only after handleCustomViewBackground has finished with it;
            // the array must not be read afterwards.
            recycle()
        }
    }
}
