/*
 * Tracks the soft keyboard height for one window and reports it to a single callback as a lift
 * value plus a keyboard height. On API 30 and above it reads IME and navigation bar insets from a
 * window insets animation callback on the decor view, and optionally from an apply-insets
 * listener, after setting the soft input mode to adjust nothing. Below API 30 it compares the
 * visible display frame bottom, on each global layout, with the bottom measured before the
 * keyboard appeared. onCreate registers these sources and onDestroy removes them, and in the
 * apply-insets and pre-30 paths the lift values are smoothed by one shared ValueAnimator.
 */
package com.calvitec.mvvm.utils.android_r

import android.animation.ValueAnimator
import android.graphics.Rect
import android.os.Build
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.base.livedata.getAppCompatActivity

/**
 * <pre>
 * 软键盘帮助类,注册ILifecycleObserver后自动添加监听,不需手动移除
 * </pre>
 *
 */
@Suppress("MemberVisibilityCanBePrivate")
@Deprecated("使用ImeHelper2作为替代")
class ImeHelper private constructor(
    private val window: Window,
    private val enableOnApplyWindowInsetsListener: Boolean
) : ILifecycleObserver {

    companion object {

        /**
         * The default window uses !!, so the fragment must already be attached to an
         * AppCompatActivity when this is called.
         */
        operator fun invoke(
            fragment: Fragment,
            window: Window = fragment.getAppCompatActivity()!!.window,
            enableOnApplyWindowInsetsListener: Boolean = false
        ) = create(fragment, window, enableOnApplyWindowInsetsListener)

        operator fun invoke(
            activity: AppCompatActivity,
            window: Window = activity.window,
            enableOnApplyWindowInsetsListener: Boolean = false
        ) = create(activity, window, enableOnApplyWindowInsetsListener)

        private fun create(
            owner: LifecycleOwner,
            window: Window,
            enableOnApplyWindowInsetsListener: Boolean = false
        ) = ImeHelper(window, enableOnApplyWindowInsetsListener).also {
            // Adding the observer is what triggers onCreate, so the listeners are set up without
            // any further call from the caller.
            owner.lifecycle.addObserver(it)
        }
    }

    /**
     * Last computed keyboard height, passed as the second listener argument; on the API 30 paths
     * the navigation bar height is subtracted, so it can be negative.
     */
    private var _imeHeight = 0

    /**
     * Reused frame that keeps the previous measurement, so each layout pass can be compared with
     * the last one.
     */
    private val outRect = Rect()

    private val contentView by lazy {
        window.getContentView()
    }

    private var _listener: ((Lift: Int, ImeHeight: Int) -> Unit)? = null

    /**
     * For example, if noShowImeViewBottom is 2000 and the frame bottom drops to 1200, this reports
     * lift 800 and height 800. When the bottom returns to 2000, it reports lift 0 and height still
     * 800, because the else branch keeps the last height. Nothing fires unless the frame top or
     * bottom moved.
     */
    private val layoutChange = ViewTreeObserver.OnGlobalLayoutListener {
        val oldTop = outRect.top
        val oldRight = outRect.bottom

        contentView.getWindowVisibleDisplayFrame(outRect)
        val newRight = outRect.bottom
        val newTop = outRect.top

        if (newTop != oldTop || newRight != oldRight) {
            if (noShowImeViewBottom != newRight) {
                _imeHeight = noShowImeViewBottom - newRight
                _listener?.invoke(noShowImeViewBottom - newRight, _imeHeight)
            } else {
                _listener?.invoke(noShowImeViewBottom - newRight, _imeHeight)
            }
        }
    }

    /** 键盘未显示时可见区域的底部 */
    private var noShowImeViewBottom = 0

    /** 是否自动处理 适配系统栏 默认为false */
    var autoDecorFitsSystemWindows = false

    private val maxAnimatorDuration = 185L
    /**
     * Created without values; animChange sets the range before each start, and every run lasts 185
     * ms.
     */
    private val anim: ValueAnimator by lazy {
        ValueAnimator.ofInt().apply {
            duration = maxAnimatorDuration
            interpolator = PathInterpolatorCompat.create(1f, 1f)
        }
    }

    /**
     * Target of the previous animation, which becomes the start value of the next one.
     */
    private var lastOffSet = 0

    override fun onCreate(lifecycleOwner: LifecycleOwner) {
        super.onCreate(lifecycleOwner)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            addListener(window)
        } else {
            // Posted so the keyboard-free bottom is read from the queue after the view is set up,
            // before any layout change is compared against it.
            contentView.post {
                contentView.getWindowVisibleDisplayFrame(outRect)
                noShowImeViewBottom = outRect.bottom
                contentView.viewTreeObserver?.addOnGlobalLayoutListener(layoutChange)
            }
        }
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        super.onDestroy(lifecycleOwner)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            removeListener(lifecycleOwner)
        }
        _listener = null
        // Runs on every API level; on API 30 and above this listener was never added.
        contentView.viewTreeObserver?.removeOnGlobalLayoutListener(layoutChange)
        lifecycleOwner.lifecycle.removeObserver(this)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun addListener(window: Window?) {
        if (window == null) return
        val view = window.decorView
        if (autoDecorFitsSystemWindows) {
            window.setDecorFitsSystemWindows(false)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // True between onPrepare and onEnd, so the apply-insets listener stays silent while the
        // animation callback is reporting frames.
        var isCanAnim = false
        var imeAndNavigationBarHeight = 0
        if (enableOnApplyWindowInsetsListener) {
            view.setOnApplyWindowInsetsListener { _, insets ->
                if (!isCanAnim) {
                    val ime = insets.getInsets(WindowInsets.Type.ime()).bottom
                    val navigationBar =
                        insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    // For example, IME 900 and navigation bar 120 give 780. With the keyboard
                    // hidden, 0 minus 120 gives a height of -120, but the lift is clamped to 0.
                    _imeHeight = ime - navigationBar
                    _listener?.invoke(ime.minus(navigationBar).coerceAtLeast(0), _imeHeight)
                }
                insets
            }
        }
        view.setWindowInsetsAnimationCallback(object :
            WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

            override fun onProgress(
                insets: WindowInsets,
                runningAnimations: MutableList<WindowInsetsAnimation>
            ): WindowInsets {
                val ime = insets.getInsets(WindowInsets.Type.ime()).bottom
                val navigationBar =
                    insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                // The height stays fixed at the upper bound captured in onStart, while the lift
                // follows the current inset on every frame.
                _imeHeight = imeAndNavigationBarHeight - navigationBar
                _listener?.invoke(ime.minus(navigationBar).coerceAtLeast(0), _imeHeight)
                return insets
            }

            override fun onPrepare(animation: WindowInsetsAnimation) {
                super.onPrepare(animation)
                isCanAnim = true
            }

            // Once the keyboard has moved, insets reach the apply-insets listener again
            override fun onEnd(animation: WindowInsetsAnimation) {
                super.onEnd(animation)
                isCanAnim = false
            }

            override fun onStart(
                animation: WindowInsetsAnimation,
                bounds: WindowInsetsAnimation.Bounds
            ): WindowInsetsAnimation.Bounds {
                // The upper bound bottom is the largest IME inset this animation will reach,
                // navigation bar included.
                imeAndNavigationBarHeight =
                    bounds.upperBound.bottom
                return super.onStart(animation, bounds)
            }
        })
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun removeListener(lifecycleOwner: LifecycleOwner) {
        // Reverses the decor-fits change made in addListener when the same flag was set.
        if (autoDecorFitsSystemWindows) {
            window.setDecorFitsSystemWindows(true)
        }
        window.decorView.run {
            setOnApplyWindowInsetsListener(null)
            setWindowInsetsAnimationCallback(null)
        }
    }

    /** 重置键盘未显示时的页面底部值（重新测量当前可见区域的底部） */
    fun reset() {
        // Call this when the keyboard is hidden; calling it while the keyboard is shown would make
        // later lifts be measured from the raised bottom.
        contentView.getWindowVisibleDisplayFrame(outRect)
        noShowImeViewBottom = outRect.bottom
    }

    /**
     * 软键盘高度变化监听
     * @param listener lift 为需要提升的高度(可能经过动画处理),ImeHeight 为软键盘的高度
     */
    fun setOnImeListener(listener: ((lift: Int, ImeHeight: Int) -> Unit)?) {
        // Passes values straight through on API 30 and above when the apply-insets listener is
        // off, because the insets animation already provides per-frame values. Otherwise it routes
        // them through animChange.
        _listener = if (listener == null) {
            null
        } else {
            { off, height ->
                // 加入动画过程
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !enableOnApplyWindowInsetsListener) {
                    listener(off, height)
                } else {
                    animChange(off, height, listener)
                }
            }
        }
    }

    private fun animChange(
        offSet: Int,
        imeHeight: Int,
        listener: ((Lift: Int, ImeHeight: Int) -> Unit)
    ) {
        // Repeated targets are dropped. The running animation is cancelled, and the next one
        // starts from the previous target rather than from the value currently shown.
        if (offSet == lastOffSet) return
        anim.cancel()
        anim.removeAllUpdateListeners()
        anim.setIntValues(lastOffSet, offSet)
        lastOffSet = offSet
        anim.addUpdateListener {
            // imeHeight is captured at call time, so every frame of one animation reports the same
            // height.
            listener(it.animatedValue as Int, imeHeight)
        }
        anim.start()
    }

}
