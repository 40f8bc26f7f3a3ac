/*
 * Abstract View base that applies the BaseView styleable's background, ripple, corner, stroke and
 * shape attributes when the view is inflated from XML. Subclasses supply their own drawing. The
 * three constructors that take an AttributeSet, including the one with defStyleRes, all route to
 * handleAttr; the context-only constructor does not.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground

abstract class BaseView : View{
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs){
        handleAttr(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        handleAttr(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        handleAttr(attrs)
    }

    private fun handleAttr(attrs: AttributeSet?){
        // defStyleAttr and defStyleRes are not forwarded here. They only influence attributes that
        // View reads itself, not the ones in this styleable.
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.BaseView)
        handleCustomViewBackground(typeArray, R.styleable.BaseView_rippleColor,
            R.styleable.BaseView_unboundedRipple, R.styleable.BaseView_backgroundNormal,
            R.styleable.BaseView_backgroundPressed, R.styleable.BaseView_backgroundUnEnable,
            R.styleable.BaseView_cornerRadius, R.styleable.BaseView_cornerSizeTopLeft,
            R.styleable.BaseView_cornerSizeTopRight, R.styleable.BaseView_cornerSizeBottomLeft,
            R.styleable.BaseView_cornerSizeBottomRight, R.styleable.BaseView_strokeColor,
            R.styleable.BaseView_strokeWidth, R.styleable.BaseView_backgroundShape)
        // Must come after the helper call, since the helper reads from this array.
        typeArray.recycle()
    }
}
