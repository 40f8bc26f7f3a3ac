/*
 * Resolves colours, strings, drawables, booleans and dimensions from resource ids for any
 * receiver, and measures the window's status and navigation bars into a ScreenInfo. The resource
 * getters share getContextFromAny, which falls back to app, so they can be called on a Fragment,
 * View, Context or even null.
 */
package com.calvitec.mvvm.utils.activity

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.annotation.BoolRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.livedata.getAppCompatActivity

/**
 * Description: 资源文件相关方法
 */

private fun Any?.getContextFromAny(): Context {
    // An unattached Fragment yields a null context, and any other receiver, including null, maps
    // to app; the return line then swaps a null context for app.
    val ctx = when (this) {
        is Fragment -> this.context
        is View -> this.context
        is Context -> this
        else -> {
            app
        }
    }
    return ctx ?: app
}

/**
 * 获取颜色
 */
fun Any?.getResColor(@ColorRes colorRes: Int): Int {
    val context = getContextFromAny()
    return ContextCompat.getColor(context, colorRes)
}


/**
 * 设置字体颜色
 */
fun TextView.setTextColorResource(@ColorRes colorRes: Int) {
    setTextColor(ContextCompat.getColor(context, colorRes))
}

/**
 * 获取String
 */
fun Any?.getResString(@StringRes stringRes: Int): CharSequence {
    val context = getContextFromAny()
    // getString drops styling spans, unlike getResText below, even though both return
    // CharSequence.
    return context.getString(stringRes)
}

/**
 * 获取Text
 */
fun Any?.getResText(@StringRes stringRes: Int): CharSequence {
    val context = getContextFromAny()
    return context.getText(stringRes)
}

/**
 * 获取Drawable
 */
fun Any?.getResDrawable(@DrawableRes drawableRes: Int): Drawable? {
    val context = getContextFromAny()
    return AppCompatResources.getDrawable(context, drawableRes)
}

/**
 * 获取ColorStateList
 */
fun Any?.getResColorStateList(@ColorRes colorRes: Int): ColorStateList? {
    val context = getContextFromAny()
    return AppCompatResources.getColorStateList(context, colorRes)
}

/**
 * 获取Bool值
 */
fun Any?.getResBool(@BoolRes boolRes: Int): Boolean {
    val context = getContextFromAny()
    return context.resources.getBoolean(boolRes)
}

/**
 * 获取dimen值
 */
fun Any?.getResDimension(@DimenRes dimenRes: Int): Float {
    val context = getContextFromAny()
    return context.resources.getDimension(dimenRes)
}

/**
 * 获取dimen Int值
 */
fun Any?.getResDimensionPixelSize(@DimenRes dimenRes: Int): Int {
    val context = getContextFromAny()
    // Unlike getResDimension, the value is rounded to whole pixels, and a non-zero size becomes at
    // least 1.
    return context.resources.getDimensionPixelSize(dimenRes)
}

fun Activity.getScreenInfo(): ScreenInfo {
    return window.getScreenInfo()
}

fun Fragment.getScreenInfo(): ScreenInfo {
    // The !! throws NullPointerException when getAppCompatActivity returns null.
    return getAppCompatActivity()!!.getScreenInfo()
}

fun Window.getScreenInfo(): ScreenInfo {
    val rectangle = Rect()
    // The visible frame's top is taken as the status bar height. The gap between the frame's
    // bottom and the height from getScreenSize(false) is taken as the navigation bar: a height of
    // 2340 with a frame bottom of 2214 gives 126.
    decorView.getWindowVisibleDisplayFrame(rectangle)
    val statusBarHeight = rectangle.top
    val displayPoint = getScreenSize(false)
    val navigationBarHeight = displayPoint.y - rectangle.bottom
    // A bar counts as shown only when its measured height is positive.
    val statusBarShow = statusBarHeight > 0
    val navigationBarShow = navigationBarHeight > 0
    return ScreenInfo(
        statusBarHeight, navigationBarHeight, statusBarShow, navigationBarShow,
        displayPoint.x, displayPoint.y
    )
}

/**
 * 打印调用堆栈信息
 */
fun logStackTrace(msg: String?) {
    if (MvvmConf.isDebug) {
        // The Throwable is created but never thrown, only so it prints the current call stack, and
        // only in debug mode.
        Throwable("调用堆栈打印------------->$msg").printStackTrace()
    }
}
