/*
 * Draws a single rounded bar that slides along this view to show a ViewPager2's scroll position.
 * setUpWith registers a page callback that copies the pager's orientation and item count on every
 * scroll. It then passes position and offset to updateIndicator, which stores them and
 * invalidates. onDraw places the bar at itemOffSet times the fractional page index, and nothing is
 * drawn until a scroll callback has supplied more than one item.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import com.calvitec.mvvm.utils.activity.dp
import com.calvitec.mvvm.widget.BaseView

/**
 * 个性化ViewPager2Indicator
 */
open class ViewPager2IndicatorView : BaseView {

    /**
     * 滚动方向
     */
    private var orientation = 0

    /**
     * 指示器大小，px
     */
    var indicatorSize = 16f.dp

    /**
     * 指示器颜色
     */
    var indicatorColor = Color.parseColor("#003333")

    /**
     * 圆角，px
     */
    var indicatorRadius = 5f.dp

    /**
     * 每个item的偏移量
     */
    private var itemOffSet = 0F

    /**
     * item数量
     */
    private var itemCount = 0
        /**
         * item数量改变时，修改滑动长度
         */
        set(value) {
            // Spreads the free track (view length minus bar size) over count − 1 gaps: width 300,
            // size 48 and 4 items give 84 px per page, so the last page's bar spans 252 to 300.
            // The setter runs on every scroll callback, so the step follows size changes.
            field = value
            if (itemCount > 1) {
                when (orientation) {
                    ViewPager2.ORIENTATION_HORIZONTAL -> {
                        itemOffSet = (width - indicatorSize) / (itemCount - 1)
                    }

                    ViewPager2.ORIENTATION_VERTICAL -> {
                        itemOffSet = (height - indicatorSize) / (itemCount - 1)
                    }

                    else -> {
                        // An unknown orientation fails here, while onDraw simply skips drawing.
                        throw IllegalStateException("orientation is unknow")
                    }
                }
            }
        }

    private var currentPosition = 0

    private var currentPositionOffset = 0F

    private val paint = Paint().apply {
        isAntiAlias = true
    }

    private val rect = RectF()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun setUpWith(vp2: ViewPager2) {
        vp2.registerOnPageChangeCallback(object : OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Orientation is assigned before itemCount so the setter computes the step along
                // the pager's current axis.
                orientation = vp2.orientation
                vp2.adapter?.itemCount?.let { itemCount = it }
                updateIndicator(position, positionOffset)
            }
        })
    }

    /**
     * 更新指示器位置，可在onPageScrolled之外手动调用
     */
    fun updateIndicator(
        position: Int, positionOffset: Float
    ) {
        this.currentPosition = position
        this.currentPositionOffset = positionOffset
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With zero or one item there is nowhere to move, so nothing is drawn.
        if (itemCount > 1) {
            when (orientation) {
                ViewPager2.ORIENTATION_HORIZONTAL -> {
                    rect.top = 0F
                    rect.bottom = height.toFloat()

                    // Position plus offset forms a fractional page index; page 1 scrolled halfway
                    // gives 1.5 × itemOffSet.
                    rect.left = itemOffSet * (currentPositionOffset + currentPosition)
                    rect.right = rect.left + indicatorSize
                }

                ViewPager2.ORIENTATION_VERTICAL -> {
                    rect.top = itemOffSet * (currentPositionOffset + currentPosition)
                    rect.bottom = rect.top + indicatorSize

                    rect.left = 0F
                    rect.right = width.toFloat()
                }

                else -> return
            }
            paint.color = indicatorColor
            canvas.drawRoundRect(rect, indicatorRadius, indicatorRadius, paint)
        }
    }
}
