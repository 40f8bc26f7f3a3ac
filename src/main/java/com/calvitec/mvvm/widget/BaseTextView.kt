/*
 * Extends MaterialTextView so XML attributes from the BaseTextView styleable can set an asset
 * font, keep marquee text scrolling, and style the background through the shared
 * handleCustomViewBackground helper. Only the constructors that take an AttributeSet read these
 * attributes, so instances built from a context alone keep the defaults.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textview.MaterialTextView
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.helper.handleCustomViewBackground
import com.calvitec.mvvm.widget.helper.setFontFromAssets

open class BaseTextView : MaterialTextView {
    /**
     * Read from canMarqueeText at inflation and checked by isFocused. It can also be changed later
     * from code.
     */
    var isMarqueeText = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        handleTextViewAttribute(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ){
        handleTextViewAttribute(attrs)
    }

    private fun handleTextViewAttribute(attributes: AttributeSet?){
        // This overload uses no default style, so a defStyleAttr passed to the constructor does
        // not affect these custom attributes.
        val typedArray = context.obtainStyledAttributes(attributes, R.styleable.BaseTextView)
        typedArray.getString(R.styleable.BaseTextView_fontAssetsPath)?.let {
            // Null or blank paths are skipped, which leaves the inherited typeface in place.
            if(it.isNotBlank()){
                setFontFromAssets(this, it)
            }
        }
        isMarqueeText = typedArray.getBoolean(R.styleable.BaseTextView_canMarqueeText, isMarqueeText)
        handleCustomViewBackground(typedArray, R.styleable.BaseTextView_rippleColor, R.styleable.BaseTextView_unboundedRipple,
            R.styleable.BaseTextView_backgroundNormal, R.styleable.BaseTextView_backgroundPressed, R.styleable.BaseTextView_backgroundUnEnable,
        R.styleable.BaseTextView_cornerRadius, R.styleable.BaseTextView_cornerSizeTopLeft, R.styleable.BaseTextView_cornerSizeTopRight,
        R.styleable.BaseTextView_cornerSizeBottomLeft, R.styleable.BaseTextView_cornerSizeBottomRight, R.styleable.BaseTextView_strokeColor,
        R.styleable.BaseTextView_strokeWidth, R.styleable.BaseTextView_backgroundShape)
        typedArray.recycle()
    }

    override fun isFocused(): Boolean {
        // Reporting focus lets marquee-ellipsized text keep scrolling even when the view is not
        // actually focused.
        return if (isMarqueeText) true else super.isFocused()
    }
}
