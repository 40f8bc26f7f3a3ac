package com.calvitec.mvvm.view.index_rcv

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * 功能：索引条及预览的背景样式
 */
interface IndexDecoration {
    /**
     * 绘制索引条背景图
     */
    fun drawIndexBarBg(
        cvs: Canvas,
        drawnPaint: Paint,
        drawnRectF: RectF,
        drawnColor: Int
    )

    /**
     * 绘制预览背景图
     */
    fun drawPreviewBg(
        cvs: Canvas,
        drawnPaint: Paint,
        drawnRectF: RectF,
        drawnColor: Int,
        radius: Float
    )
}
