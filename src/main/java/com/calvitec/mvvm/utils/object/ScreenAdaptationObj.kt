/*
 * Holds one lazily built ScreenAdaptation as a shared singleton and forwards density reads and
 * custom-density calls to it.
 */
package com.calvitec.mvvm.utils.`object`

import android.app.Activity
import android.content.res.Resources

object ScreenAdaptationObj {
    /**
     * Built on first use by any member below, and thread-safely by the default lazy mode.
     */
    private val screenAdaptation: ScreenAdaptation by lazy {
        ScreenAdaptation()
    }

    val density: Float
        get() = screenAdaptation.getDensity()

    val scaledDensity: Float
        get() = screenAdaptation.getScaledDensity()

    val densityDpi: Int
        get() = screenAdaptation.getDensityDpi()

    /**
     * 具体使用详见：[ScreenAdaptation.setCustomDensity]
     */
    fun setCustomDensity(activity: Activity?, enable: Boolean) {
        // A null activity is passed on as null resources.
        setCustomDensity(activity?.resources, enable)
    }

    /**
     * 具体使用详见：[ScreenAdaptation.setCustomDensity]
     */
    fun setCustomDensity(resources: Resources?, enable: Boolean) {
        screenAdaptation.setCustomDensity(resources, enable)
    }
}
