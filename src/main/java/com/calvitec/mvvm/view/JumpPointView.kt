/*
 * Draws a row of vertical bars that rise from the bottom padding and bounce endlessly, one frame
 * per call from the BaseSurfaceView drawing loop. onLayout fixes the baseline, gives the bars
 * random first heights and sets the gap between them. Each frame, drawOnThread sets every bar's
 * height from a sine of a shared phase plus that bar's index, advances the phase, then paints the
 * bars. The height list is guarded by the view's own monitor in all three places that touch it.
 */
package com.calvitec.mvvm.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.BaseSurfaceView
import kotlinx.coroutines.CoroutineScope
import java.util.Random
import kotlin.math.abs
import kotlin.math.sin

open class JumpPointView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BaseSurfaceView(context, attrs, defStyle) {
    /**
     * Bar heights in pixels, one per bar, measured up from basePointY.
     */
    private var pointers: MutableList<Float> = mutableListOf()
    var pointerNum = 4
    private var basePointX = 0f
    private var basePointY = 0f
    private var pointerPadding = 0f
    var pointerWidth = 20f
    private var pointerColor: Int = Color.RED
    /**
     * Phase step per frame; with the default 0.03, one full cycle of |sin| (π) takes about 105
     * frames.
     */
    var pointerSpeed = 0.03f
    var pointerBgColor = Color.TRANSPARENT
    /**
     * Lazy, so it reads pointerColor after init has applied the XML attribute; setPointerColor
     * keeps both in step later.
     */
    private val paint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = pointerColor
        }
    }
    private val random = Random()
    /**
     * Stays true while onLayout rebuilds geometry, so frames arriving in that window are skipped.
     */
    private var isOnLayout = true
    /**
     * Shared animation phase, separate from the loop index i used in drawOnThread.
     */
    private var i = 0f

    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.JumpPointView).apply {
                pointerColor = getColor(R.styleable.JumpPointView_pointerColor, pointerColor)
                pointerNum = getInteger(R.styleable.JumpPointView_pointerNum, pointerNum)
                pointerWidth = getDimension(R.styleable.JumpPointView_pointerWidth, pointerWidth)
                pointerSpeed = getFloat(R.styleable.JumpPointView_pointerSpeed, pointerSpeed)
                pointerBgColor = getColor(R.styleable.JumpPointView_bgColor, pointerBgColor)
                recycle()
            }
        }
    }

    fun setPointerColor(pointerColor: Int) {
        this.pointerColor = pointerColor
        paint.color = pointerColor
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        isOnLayout = true
        super.onLayout(changed, left, top, right, bottom)
        basePointY = height.toFloat() - paddingBottom
        // the drawing thread writes the same list, under the same lock
        synchronized(this) {
            pointers.clear()
            for (i in 0 until pointerNum)
                // Each first height is 10% to 100% of the content height, in steps of 10%.
                pointers.add((0.1 * (random.nextInt(10) + 1) * (height - paddingBottom - paddingTop)).toFloat())
        }
        // Spreads leftover width into equal gaps, e.g. width 300, no padding, 4 bars of 20 gives
        // (300 - 80) / 3 ≈ 73.3.
        pointerPadding =
            (width - paddingLeft - paddingRight - pointerWidth * pointerNum) / (pointerNum - 1)
        isOnLayout = false
    }

    override suspend fun CoroutineScope.drawOnThread(canvas: Canvas) {
        try {
            if (isOnLayout) return
            synchronized(this@JumpPointView) {
                for (i in pointers.indices) {
                    // Offsetting the phase by the bar index puts the bars out of step; at phase 0,
                    // bar 1 gets |sin 1| ≈ 0.84.
                    val rate = abs(sin(this@JumpPointView.i.toDouble() + i)).toFloat()
                    // A rate of 1 makes a bar reach the top padding.
                    pointers[i] = (basePointY - paddingTop) * rate
                }
            }
            this@JumpPointView.i += pointerSpeed
            startDrawPoint(canvas)
        } catch (e: InterruptedException) {
            if (MvvmConf.isDebug) e.printStackTrace()
        }
    }

    override fun isDrawOnThreadLoop(): Boolean = true

    /**
     * Takes the same monitor as onLayout, so the list cannot be cleared mid-draw.
     */
    @Synchronized
    private fun startDrawPoint(canvas: Canvas) {
        if (isOnLayout) return
        clearCanvas(canvas)
        canvas.drawColor(pointerBgColor)
        basePointX = 0f + paddingLeft
        for (i in pointers.indices) {
            if (i < pointers.size) {
                canvas.drawRect(
                    basePointX,
                    basePointY - pointers[i],
                    basePointX + pointerWidth,
                    basePointY,
                    paint
                )
                basePointX += pointerPadding + pointerWidth
            }
        }
    }
}
