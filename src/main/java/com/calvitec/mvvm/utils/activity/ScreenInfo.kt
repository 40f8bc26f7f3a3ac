package com.calvitec.mvvm.utils.activity

/**
 * Description: 屏幕信息
 */
data class ScreenInfo(
    val statusBarHeight: Int, val navigationBarHeight: Int, val statusBarShow: Boolean,
    val navigationBarShow: Boolean, val screenWidth: Int, val screenHeight: Int
)
