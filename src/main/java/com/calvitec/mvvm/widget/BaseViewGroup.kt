/*
 * Abstract ViewGroup base that, like BaseView, reads the BaseViewGroup styleable at inflation and
 * passes its ripple, background, corner, stroke and shape indices to handleCustomViewBackground.
 * Subclasses still have to implement onLayout, because ViewGroup declares it abstract and nothing
 * here provides it. Only constructors that receive an AttributeSet run handleAttr.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

abstract class BaseViewGroup : ViewGroup {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs){
        handleAttr(attrs)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        handleAttr(attrs)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ){
        handleAttr(attrs)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only delegates to View's default measuring. That sizes this group from the measure specs
        // and its minimum size without measuring any children, so subclasses that lay out children
        // must measure them themselves.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun handleAttr(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseViewGroup)
        handleCustomViewBackground(typedArray, R.styleable.BaseViewGroup_rippleColor,
            R.styleable.BaseViewGroup_unboundedRipple, R.styleable.BaseViewGroup_backgroundNormal,
            R.styleable.BaseViewGroup_backgroundPressed,
            R.styleable.BaseViewGroup_backgroundUnEnable, R.styleable.BaseViewGroup_cornerRadius,
            R.styleable.BaseViewGroup_cornerSizeTopLeft,
            R.styleable.BaseViewGroup_cornerSizeTopRight,
            R.styleable.BaseViewGroup_cornerSizeBottomLeft,
            R.styleable.BaseViewGroup_cornerSizeBottomRight,
            R.styleable.BaseViewGroup_strokeColor, R.styleable.BaseViewGroup_strokeWidth,
            R.styleable.BaseViewGroup_backgroundShape)
        typedArray.recycle()
    }
}
