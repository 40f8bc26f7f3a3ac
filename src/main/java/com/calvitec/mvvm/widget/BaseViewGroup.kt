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
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun handleAttr(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseViewGroup)
        handleCustomViewBackground(this, typedArray, R.styleable.BaseImageView_rippleColor,
            R.styleable.BaseImageView_unboundedRipple, R.styleable.BaseImageView_backgroundNormal,
            R.styleable.BaseImageView_backgroundPressed,
            R.styleable.BaseImageView_backgroundUnEnable, R.styleable.BaseImageView_cornerRadius,
            R.styleable.BaseImageView_cornerSizeTopLeft,
            R.styleable.BaseImageView_cornerSizeTopRight,
            R.styleable.BaseImageView_cornerSizeBottomLeft,
            R.styleable.BaseImageView_cornerSizeBottomRight,
            R.styleable.BaseImageView_strokeColor, R.styleable.BaseImageView_strokeWidth,
            R.styleable.BaseImageView_backgroundShape)
        typedArray.recycle()
    }
}
