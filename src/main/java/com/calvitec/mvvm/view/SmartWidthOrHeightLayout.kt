/*
 * Sizes a frame layout so that one side follows the other through a width-to-height ratio. The
 * ratio and the mode come from XML attributes at construction or from the two properties later.
 * onMeasure reads both and turns the incoming specs into two EXACTLY specs before handing them to
 * the base layout.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.util.AttributeSet
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.BaseFrameLayout

/**
 * 实现一个随宽/高自适应的布局
 * 当高不确定时,高=宽/比例
 * 当宽不确定时,宽=高*比例
 * */
open class SmartWidthOrHeightLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseFrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * onMeasure matches only these exact values, so any other mode value, such as -2 or 5,
         * measures as BASE_NULL does.
         */
        const val BASE_WIDTH = -1
        const val BASE_HEIGHT = 1
        const val BASE_NULL = 0
    }

    //宽除以高的比值ratio
    var aspectRatio: Float = 1f
        set(value) {
            field = value
            // During init the view is not yet attached, so no layout is requested; the next
            // measure pass reads the stored value anyway.
            if (isAttachedToWindow) {
                requestLayout()
            }
        }

    //0=自由 1=宽度不确定 负号=高度不确定
    var aspectRatioStyle: Int = BASE_NULL
        set(value) {
            field = value
            if (isAttachedToWindow) {
                requestLayout()
            }
        }

    init {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.SmartWidthOrHeightLayout)
            ta.getString(R.styleable.SmartWidthOrHeightLayout_aspectRatio)?.run {
                // "16:9" becomes 16/9 ≈ 1.78. A plain number is read only when it contains a dot,
                // so "2" leaves the ratio at 1 while "2.0" sets it to 2.
                if (contains(":")) {
                    split(":").apply {
                        if (size == 2) {
                            try {
                                aspectRatio = get(0).toFloat() / get(1).toFloat()
                            } catch (throwable: Throwable) {
                                if (MvvmConf.isDebug) {
                                    throwable.printStackTrace()
                                }
                            }
                        }
                    }
                } else if (contains(".")) {
                    aspectRatio = toFloat()
                }
            }
            ta.getString(R.styleable.SmartWidthOrHeightLayout_ratioStyle)?.run {
                aspectRatioStyle = toInt()
            }
            ta.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (aspectRatioStyle) {
            BASE_WIDTH -> {
                val width = MeasureSpec.getSize(widthMeasureSpec)
                // The height is the width divided by the ratio, truncated: width 300 with ratio
                // 1.5 gives height 200.
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((width / aspectRatio).toInt(), MeasureSpec.EXACTLY))
            }
            BASE_HEIGHT -> {
                val height = MeasureSpec.getSize(heightMeasureSpec)
                // The width is the height times the ratio, truncated: height 200 with ratio 1.5
                // gives width 300.
                super.onMeasure(MeasureSpec.makeMeasureSpec((height * aspectRatio).toInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            }
            else -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }
}
