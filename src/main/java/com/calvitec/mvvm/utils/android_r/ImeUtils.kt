/*
 * Handles window insets and full-screen display, and reports screen orientation from display
 * metrics. The Activity and View overloads of fullScreen forward to the Window overload. That
 * overload sets the cutout mode in the window attributes, hides or shows the status and navigation
 * bars through a WindowInsetsControllerCompat, and then sets whether the decor fits system
 * windows. testSize registers an insets listener, an insets animation callback and a controlled
 * IME animation, all on the same content view. Every isPortraitScreen property resolves to the
 * Resources version.
 */
package com.calvitec.mvvm.utils.android_r

import android.app.Activity
import android.content.res.Resources
import android.graphics.Insets
import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsets.Type
import android.view.WindowInsetsAnimation
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowInsetsAnimationController
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment

import com.orhanobut.logger.Logger
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.utils.activity.getFragmentActivity
import com.calvitec.mvvm.utils.activity.getScreenInfo
import com.calvitec.mvvm.utils.activity.onClick

/**
 * Requires API 30 because it calls the platform WindowInsets.Type, setDecorFitsSystemWindows,
 * WindowInsetsAnimation and windowInsetsController APIs directly rather than their compat
 * wrappers.
 */
@RequiresApi(Build.VERSION_CODES.R)
fun Activity.testSize() {
    val view = window.decorView.findViewById<FrameLayout>(android.R.id.content)!!
    // Turning off decor fitting lets content draw under the system bars, so the listener receives
    // the bar and IME insets instead of having them applied as padding.
    window.setDecorFitsSystemWindows(false)
    view.setOnApplyWindowInsetsListener { v, insets ->
        val statusBar = insets.getInsets(Type.statusBars())
        val navigationBar = insets.getInsets(Type.navigationBars())
        val navigationVisible = insets.isVisible(Type.navigationBars())
        val imeBar = insets.getInsets(Type.ime())

        val windowInsetAndScreen = getScreenInfo()
        // Returns the insets unchanged, so child views still receive them.
        return@setOnApplyWindowInsetsListener insets
    }

    // DISPATCH_MODE_CONTINUE_ON_SUBTREE lets the animation also reach callbacks registered on
    // child views.
    view.setWindowInsetsAnimationCallback(object :
        WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
        override fun onProgress(
            insets: WindowInsets,
            runningAnimations: MutableList<WindowInsetsAnimation>
        ): WindowInsets {
            // Runs only in debug mode and on every animation frame. It writes the IME inset top
            // and bottom through the Logger library or through android.util.Log, as LibraryConf
            // selects.
            if (MvvmConf.isDebug) {
                val msg = "ime:" + insets.getInsets(Type.ime()).top + " --- " + insets.getInsets(
                    Type.ime()
                ).bottom
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.e(msg)
                } else {
                    Log.e(javaClass.name, msg)
                }
            }
            return insets
        }

        override fun onStart(
            animation: WindowInsetsAnimation,
            bounds: WindowInsetsAnimation.Bounds
        ): WindowInsetsAnimation.Bounds {
            return super.onStart(animation, bounds)
        }

        override fun onEnd(animation: WindowInsetsAnimation) {
            super.onEnd(animation)
        }

        override fun onPrepare(animation: WindowInsetsAnimation) {
            super.onPrepare(animation)

        }
    })

    val cancellationSignal = CancellationSignal()
    // Requests direct control of the IME inset animation. A duration of -1 sets no fixed length,
    // and cancellationSignal can cancel the request. Nothing happens when the view has no insets
    // controller.
    view.windowInsetsController?.controlWindowInsetsAnimation(
        Type.ime(),
        -1,
        LinearInterpolator(),
        cancellationSignal,
        object : WindowInsetsAnimationControlListener {
            override fun onReady(
                controller: WindowInsetsAnimationController,
                types: Int
            ) {
                view.onClick {
                    // The block given to onClick sets a 200-pixel bottom inset with alpha 0.5 and
                    // progress 0.5.
                    controller.setInsetsAndAlpha(Insets.of(0, 0, 0, 200), 0.5f, 0.5f)
                }
            }

            override fun onFinished(controller: WindowInsetsAnimationController) {

            }

            override fun onCancelled(controller: WindowInsetsAnimationController?) {

            }
        })


}

///***************************************** 设置沉浸式全屏模式相关 ******************************************/

fun Window.getContentView(): FrameLayout = decorView.findViewById<View>(android.R.id.content) as FrameLayout

/**
 * @param fitsSystemWindows 内容布局是否适配系统栏(为true时不延伸到状态栏下方)
 */
fun Window?.fullScreen(
    isFullScreen: Boolean,
    //是否可以使用display cutouts(刘海区域是否充满屏幕)
    enableCutoutEdges: Boolean = true,
    statusBar: Boolean = true,
    navigationBar: Boolean = true,
    fitsSystemWindows: Boolean = !isFullScreen
) {
    // A null window makes the call a no-op, and so does a missing insets controller.
    if (this == null) return
    val window = this
    val showWindow = WindowCompat.getInsetsController(window, window.decorView) ?: return

    val lp = window.attributes
    // With defaults, fullScreen(true) allows content in the short-edge cutout on API 28+, hides
    // both bars with swipe-to-reveal behaviour, and leaves fitsSystemWindows false so content
    // extends under the bars.
    if (isFullScreen) {
        // 设置是否可以使用display cutouts(刘海区域是否能够显示内容)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode =
                if (enableCutoutEdges) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            // The attributes are reassigned so that the changed cutout mode reaches the window.
            window.attributes = lp
        }
        //全屏滑动行为
        showWindow.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (statusBar) showWindow.hide(WindowInsetsCompat.Type.statusBars())
        if (navigationBar) showWindow.hide(WindowInsetsCompat.Type.navigationBars())
    } else {
        // Leaving full-screen resets the cutout mode to default, whatever enableCutoutEdges says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            window.attributes = lp
        }
        if (statusBar) showWindow.show(WindowInsetsCompat.Type.statusBars())
        if (navigationBar) showWindow.show(WindowInsetsCompat.Type.navigationBars())
    }
    // Runs last in both branches. Passing fitsSystemWindows explicitly can keep content under the
    // bars even while the bars are shown.
    WindowCompat.setDecorFitsSystemWindows(window, fitsSystemWindows)
}

/**
 * Forwards to the nullable Activity overload using the result of getFragmentActivity. If that
 * result is null, nothing happens.
 */
fun View?.fullScreen(
    isFullScreen: Boolean,
    enableCutoutEdges: Boolean = true,
    statusBar: Boolean = true,
    navigationBar: Boolean = true,
    fitsSystemWindows: Boolean = !isFullScreen
) = getFragmentActivity().fullScreen(isFullScreen, enableCutoutEdges, statusBar, navigationBar, fitsSystemWindows)

fun Activity?.fullScreen(
    isFullScreen: Boolean,
    enableCutoutEdges: Boolean = true,
    statusBar: Boolean = true,
    navigationBar: Boolean = true,
    fitsSystemWindows: Boolean = !isFullScreen
) {
    // Safe calls make a null activity or a window-less activity a no-op.
    this?.window?.fullScreen(isFullScreen, enableCutoutEdges, statusBar, navigationBar, fitsSystemWindows)
}
///***************************************** 屏幕方向相关 ******************************************/

val Resources.isPortraitScreen: Boolean
    /**
     * 判断屏幕方向是竖屏还是横屏
     */
    get() = with(this.displayMetrics) {
        // A square display counts as portrait. For example, 1080x2340 gives true and 2340x1080
        // gives false.
        widthPixels <= heightPixels
    }
/**
 * The View, Activity and Fragment variants apply the same rule to their own resources.
 */
val View.isPortraitScreen: Boolean get() = resources.isPortraitScreen
val Activity.isPortraitScreen: Boolean get() = resources.isPortraitScreen
val Fragment.isPortraitScreen: Boolean get() = resources.isPortraitScreen
