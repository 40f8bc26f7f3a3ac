/*
 * Each call builds a new dithered, antialiased stroke paint with round caps.
 */
package com.calvitec.mvvm.view

import android.graphics.Paint

internal val DashboardViewPaint: (() -> Paint) = {
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        isDither = true
    }
}
