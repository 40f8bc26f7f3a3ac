/*
 * Extension functions that control the status bar. The Activity and Fragment versions forward to
 * the Window versions, and the Fragment versions do nothing when getAppCompatActivity returns
 * null. transparentStatusBar lets content draw behind a transparent status bar and pads the bottom
 * for the navigation bar. It changes the text color only when a value is passed. Two Resources
 * helpers read the framework's status bar and navigation bar heights in pixels.
 */
package com.calvitec.mvvm.utils.activity

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.calvitec.mvvm.base.livedata.getAppCompatActivity

/**
 * 设置状态栏字体是否黑色
 *
 * @receiver Activity
 * @param isBlackStatusBarTextColor 状态栏字体颜色是否黑色
 */
fun Activity.isStatusBarBlackTextColor(isBlackStatusBarTextColor: Boolean) {
    window.isStatusBarBlackTextColor(isBlackStatusBarTextColor)
}

fun Fragment.isStatusBarBlackTextColor(isBlackStatusBarTextColor: Boolean) {
    getAppCompatActivity()?.isStatusBarBlackTextColor(isBlackStatusBarTextColor)
}

fun Window.isStatusBarBlackTextColor(isBlackStatusBarTextColor: Boolean) {
    // A light status bar appearance draws dark icons and text, so passing true gives black text.
    WindowCompat.getInsetsController(this, decorView)?.isAppearanceLightStatusBars = isBlackStatusBarTextColor
}

/**
 * 设置状态栏透明
 *
 * @receiver Activity
 * @param isBlackStatusBarTextColor isStatusBarBlackTextColor:设置字体颜色
 */
fun Activity.transparentStatusBar(isBlackStatusBarTextColor: Boolean? = null) {
    window.transparentStatusBar(isBlackStatusBarTextColor)
}

fun Fragment.transparentStatusBar(isBlackStatusBarTextColor: Boolean? = null) {
    getAppCompatActivity()?.transparentStatusBar(isBlackStatusBarTextColor)
}

fun Window.transparentStatusBar(isBlackStatusBarTextColor: Boolean? = null) {
    // 底部安全距离
    ViewCompat.setOnApplyWindowInsetsListener(decorView) { _, insets ->
        val navHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        // Keeps the left, top and right padding and replaces only the bottom with the navigation
        // bar inset, so content drawn edge to edge is not hidden under it.
        decorView.setPadding(decorView.paddingLeft, decorView.paddingTop, decorView.paddingRight, navHeight.bottom)
        insets
    }
    // 设置内容全屏显示，状态栏栏透明
    WindowCompat.setDecorFitsSystemWindows(this, false)
    statusBarColor = Color.TRANSPARENT
    // 状态栏字体颜色是否为黑色
    isBlackStatusBarTextColor?.let {
        isStatusBarBlackTextColor(it)
    }
}

/**
 * 获取状态栏高度
 *
 * @return
 */
fun Resources.getStatusBarHeight(): Int {
    // Looks up the framework dimension by name; getDimensionPixelOffset truncates to an integer.
    getDimensionPixelOffset(getIdentifier("status_bar_height", "dimen", "android")).let { result ->
        return result
    }
}

/**
 * 获取导航栏高度
 *
 * @return
 */
fun Resources.getNavigationBarHeight(): Int {
    // getDimensionPixelSize rounds instead of truncating, and returns at least 1 for a nonzero
    // size.
    getDimensionPixelSize(getIdentifier("navigation_bar_height", "dimen", "android")).let { result ->
        return result
    }
}
