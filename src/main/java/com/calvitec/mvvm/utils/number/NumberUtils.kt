/*
 * Thin wrappers: one formats a time relative to another (now by default), the other blends two
 * ARGB colors by a fraction.
 */
package com.calvitec.mvvm.utils.number

import android.text.format.DateUtils
import androidx.annotation.ColorInt
import com.google.android.material.animation.ArgbEvaluatorCompat

fun getRelativeTimeSpanString(
    startTime: Long,
    endTime: Long = System.currentTimeMillis(),
    minResolution: Long = DateUtils.SECOND_IN_MILLIS
): CharSequence {
    return DateUtils.getRelativeTimeSpanString(startTime, endTime, minResolution)
}

@ColorInt
fun getColorByFraction(fraction: Float, @ColorInt startColor: Int, @ColorInt endColor: Int): Int {
    // Fraction 0 gives startColor and 1 gives endColor.
    return ArgbEvaluatorCompat.getInstance().evaluate(fraction, startColor, endColor)
}
