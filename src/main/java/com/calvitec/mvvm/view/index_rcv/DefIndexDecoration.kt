/*
 * Default IndexDecoration that fills the index bar and preview backgrounds with a solid colour.
 * Both methods set colour and FILL style on the caller's Paint, so later drawing with that Paint
 * keeps these settings. Subclasses override either method to change the look.
 */
package com.calvitec.mvvm.view.index_rcv

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * 功能：默认样式，继承此类可变更样式
 */
open class DefIndexDecoration : IndexDecoration {
    /**
     * Corner radii of half the width round the ends fully: a bar 20 wide gets radius 10.
     */
    override fun drawIndexBarBg(cvs: Canvas, drawnPaint: Paint, drawnRectF: RectF, drawnColor: Int) {
        drawnPaint.apply {
            color = drawnColor
            style = Paint.Style.FILL
        }.run {
            //绘制索引条背景
            cvs.drawRoundRect(
                drawnRectF,
                drawnRectF.width() / 2, drawnRectF.width() / 2, this
            )
        }
    }

    /**
     * 绘制字母预览圆圈背景
     */
    override fun drawPreviewBg(
        cvs: Canvas,
        drawnPaint: Paint,
        drawnRectF: RectF,
        drawnColor: Int,
        radius: Float
    ) {
        // The corner radius comes from the caller; half the side of a square rect draws a circle.
        drawnPaint.apply {
            style = Paint.Style.FILL
            color = drawnColor
        }.run {
            //绘制预览背景
            cvs.drawRoundRect(
                drawnRectF,
                radius, radius, this
            )
        }
    }
}
