package com.calvitec.mvvm.utils.`object`

import android.content.res.Resources
import android.util.DisplayMetrics
import com.calvitec.mvvm.MvvmConf

/**
 * Screen adaptation by density: the UI is drawn for [MvvmConf.screenAdaptationUiDp] dp across the
 * screen's width (or height, see [MvvmConf.screenAdaptationByWidth]).
 */
class ScreenAdaptation {

    private val systemMetrics: DisplayMetrics get() = Resources.getSystem().displayMetrics

    /** The adapted density while adaptation is enabled, the system's otherwise. */
    fun getDensity(): Float {
        if (!MvvmConf.enableScreenAdaptation) return systemMetrics.density
        val metrics = systemMetrics
        val sidePx = if (MvvmConf.screenAdaptationByWidth) metrics.widthPixels else metrics.heightPixels
        return sidePx.toFloat() / MvvmConf.screenAdaptationUiDp
    }

    /** The font density to match [getDensity]: the system font scale, or the configured factor. */
    fun getScaledDensity(): Float {
        if (!MvvmConf.enableScreenAdaptation) return systemMetrics.scaledDensity
        val fontScale = if (MvvmConf.enableScaleFontBySystem) {
            MvvmConf.scaledDensityScaleFactor
        } else {
            systemMetrics.scaledDensity / systemMetrics.density
        }
        return getDensity() * fontScale
    }

    fun getDensityDpi(): Int {
        if (!MvvmConf.enableScreenAdaptation) return systemMetrics.densityDpi
        return (getDensity() * DisplayMetrics.DENSITY_DEFAULT).toInt()
    }

    /**
     * Writes the adapted metrics into [resources] when [enable], the system's metrics otherwise.
     */
    fun setCustomDensity(resources: Resources?, enable: Boolean) {
        val metrics = resources?.displayMetrics ?: return
        if (enable) {
            metrics.density = getDensity()
            metrics.scaledDensity = getScaledDensity()
            metrics.densityDpi = getDensityDpi()
        } else {
            val system = systemMetrics
            metrics.density = system.density
            metrics.scaledDensity = system.scaledDensity
            metrics.densityDpi = system.densityDpi
        }
    }
}
