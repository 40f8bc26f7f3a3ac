/*
 * A text view that draws a progress ring over its own content. onDraw first lets the parent draw,
 * then an optional full background circle, then an arc that sweeps ringProgress degrees from
 * ringStartAngle. Progress can be set in degrees or as a ratio, and both paths redraw through the
 * ringProgress setter.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import com.calvitec.mvvm.utils.activity.dip

/**
 * 功能：画圆
 */

open class BaseRingView : BaseTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    //最大进度
    private val RING_MAX_PROGRESS = 360f
    //进度条颜色
    var ringColor: Int = Color.WHITE
    //进度条背景颜色
    var ringBackgroundColor :Int? = null
    //圆环描边宽度
    var ringWidth: Float = dip(3f)
    //开始度数，默认从顶部开始
    var ringStartAngle: Float = -90f

    //当前进度 0--360度
    var ringProgress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    //当前进度比例
    var ringProgressRatio: Float = 0.0f
        set(value) {
            field = value
            // Nothing is clamped: 0.25 gives 90 degrees and 1.5 gives 540. Assigning ringProgress
            // runs its setter, which calls invalidate.
            ringProgress = value * RING_MAX_PROGRESS
        }

    //绘制四边padding
    var ringPadding: RectF = RectF()

    //绘笔
    private val paint: Paint by lazy {
        // The paint is built on first draw; its stroke width and color are set again on every draw.
        with(Paint(Paint.ANTI_ALIAS_FLAG)) {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = ringWidth
            color = ringColor
            this
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.strokeWidth = ringWidth
        //绘制背景
        ringBackgroundColor?.let {
            paint.color = it
            // The oval is inset by ringPadding plus ringWidth on each side. With width 100, no
            // padding and ringWidth 9, it runs from left 9 to right 91.
            canvas?.drawArc(ringPadding.left + ringWidth, ringPadding.top + ringWidth, width - ringPadding.right - ringWidth, height - ringPadding.bottom - ringWidth, 0f, RING_MAX_PROGRESS, false, paint)
        }
        //绘制圆环
        paint.color = ringColor
        canvas?.drawArc(ringPadding.left + ringWidth, ringPadding.top + ringWidth, width - ringPadding.right - ringWidth, height - ringPadding.bottom - ringWidth, ringStartAngle, ringProgress, false, paint)
    }

}
