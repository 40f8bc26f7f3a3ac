/*
 * Tracks the soft keyboard height and the status and navigation bar insets of one window's decor
 * view, and reports them to a single listener. Inset animation frames from onProgress go to the
 * listener directly. When needWindowInsetsListener is set, applied insets outside an inset
 * animation instead start a ValueAnimator from the last reported height to the new one. onStart
 * and positive applied heights cache the full keyboard height. The companion factories bind the
 * instance to lifecycles, and onDestroy drops the listener, the animator and both decor view
 * callbacks.
 */
package com.calvitec.mvvm.utils.android_r

import android.animation.ValueAnimator
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.animation.PathInterpolatorCompat
import androidx.fragment.app.Fragment
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.base.livedata.getAppCompatActivity

/**
 * 输入法状态的监听者
 * 适配Android R
 */
class ImeHelper2(window: Window, private val needWindowInsetsListener: Boolean = false) :
    ILifecycleObserver {

    /**
     * 通过 Activity 或 Fragment 创建实例,并可绑定生命周期
     */
    companion object {

        /**
         * Calls the activity overload with its default addObserver, so the activity's lifecycle
         * always observes the instance, and the fragment's lifecycle observes it too when
         * addObserver is true; the !! throws if getAppCompatActivity returns null.
         */
        operator fun invoke(
            fragment: Fragment,
            needWindowInsetsListener: Boolean = false, addObserver: Boolean = true
        ): ImeHelper2 = fragment.getAppCompatActivity().let {
            // 通过 Activity 创建时会同时绑定 Activity 的生命周期
            invoke(
                (it!!), needWindowInsetsListener
            ).apply {
                if (addObserver) {
                    fragment.lifecycle.addObserver(this)
                }
            }
        }

        operator fun invoke(
            activity: AppCompatActivity,
            needWindowInsetsListener: Boolean = false, addObserver: Boolean = true
        ): ImeHelper2 =
            ImeHelper2(activity.window, needWindowInsetsListener)
                .apply {
                    if (addObserver) {
                        activity.lifecycle.addObserver(this)
                    }
                }
    }

    /**
     * Both inset callbacks are registered on this view, and onDestroy clears them from it.
     */
    private val decorView: View = window.decorView

    /**
     * 缓存当前动画总的imeHeight偏移量
     */
    private var animTotalImeOffSet = 0

    // 缓存1下顶部系统栏高度
    private var _statusBarHeight = 0

    // 缓存1下底部系统导航栏高度 -> bottom
    private var _navigationBarHeight = 0

    // 向外部提供的回调接口
    private var listener: ((imeOffSet: Int, totalImeOffSet: Int, statusBarHeight: Int, navigationBarHeight: Int) -> Unit)? =
        null

    /**
     * Holds the target of the last started animation, not the currently animated value; a new
     * height that arrives mid-animation therefore starts from the old target.
     */
    private var lastOffSet = 0

    // 动画时长
    private val maxAnimatorDuration: Long = 185

    /**
     * 动画
     */
    private val anim: ValueAnimator by lazy {
        // Created with no values; animChange sets the start and end before every start.
        ValueAnimator.ofInt().apply {
            duration = maxAnimatorDuration
            // A control point of (1,1) keeps x equal to y along the whole path, so the timing is
            // linear.
            interpolator = PathInterpolatorCompat.create(1F, 1F)
            addUpdateListener {
                val value = it.animatedValue as Int
                // 进行分发
                listener?.invoke(
                    value, animTotalImeOffSet, statusBarHeight, navigationBarHeight
                )
            }
        }
    }

    /**
     * Registers the callbacks at construction, so only one instance should be made per window.
     */
    init {
        initIme()
    }

    private fun initIme() {
        // 如果想要监听progress,需要设置
        var canCallProgress = false
        ViewCompat.setWindowInsetsAnimationCallback(
            decorView, object : WindowInsetsAnimationCompat.Callback(
                DISPATCH_MODE_CONTINUE_ON_SUBTREE
            ) {
                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: List<WindowInsetsAnimationCompat>
                ): WindowInsetsCompat {
                    // Each animation frame sends its raw IME bottom straight to the listener, with
                    // no ValueAnimator in between.
                    listenerInfo(insets, true)
                    return insets
                }

                //准备期间,迎来了键盘
                override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                    // While this is true, the apply-insets listener is ignored, so the two paths
                    // never both report during a system inset animation.
                    canCallProgress = true
                    super.onPrepare(animation)
                }

                //键盘的收与起都已经 结束 了
                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    super.onEnd(animation)
                    canCallProgress = false
                }

                /**
                 * 键盘的收与起正在进行,需要先在这里获取到总的 键盘高度~ 为了在方法重新获取高度时使用
                 * 因为无法获取到另外一个值,所以这里需要手动获取
                 *
                 */
                override fun onStart(
                    animation: WindowInsetsAnimationCompat,
                    bounds: WindowInsetsAnimationCompat.BoundsCompat,
                ): WindowInsetsAnimationCompat.BoundsCompat {

                    // Caches the height with the keyboard fully shown; the imeHeight getter
                    // subtracts the navigation bar height from it.
                    animTotalImeOffSet = bounds.upperBound.bottom
                    return super.onStart(animation, bounds)
                }
            })

        if (needWindowInsetsListener) {
            /**
             *          如果不给rootView设置解析,就无法接收到消息
             *
             *          当执行DecorView.requestApplyInsets()时，将调用处理insets
             *
             */
            ViewCompat.setOnApplyWindowInsetsListener(decorView)
            { _, insets ->
                if (!canCallProgress) {
                    // 只有执行onApplyWindowInsets的时候才会允许调用 -- 优先级更高
                    listenerInfo(insets, false)
                }
                // Returns the insets unconsumed so child views still receive them.
                insets
            }
        }
    }


    /**
     * 顶部的AppBar和底部的键盘共存,都会触发被探索者
     * 要特别注意,不同SDK版本,回调的时机可能不一样
     *
     * 如果从键盘弹起, 变成键盘收回,会不断收到 键盘收回的动画回调,虽然实际高度已经为0,但是依然回调
     *
     * 这里只关心 按钮的高度,顶部高度忽略
     */
    private fun listenerInfo(insets: WindowInsetsCompat, isProgress: Boolean) {
        // 获取顶部系统状态栏(Type.statusBars)高度
        _statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        // 底部系统导航栏高度
        _navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

        // 当前的键盘高度
        val imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom

        // 非 progress 执行,也就是 onApplyWindowInsets调用的时候
        if (!isProgress && imeHeight > 0) {
            // Only positive heights replace the total, so a hide keeps the last full keyboard
            // height as the total.
            animTotalImeOffSet = imeHeight
        }

        if (isProgress) {
            listener?.invoke(
                imeHeight,
                animTotalImeOffSet,
                statusBarHeight,
                navigationBarHeight
            )
        } else {
            // Example: lastOffSet is 0 and insets report 800, so the animator runs from 0 to 800
            // over 185 ms.
            animChange(imeHeight)
        }
    }


    /**
     * 真正的触发回调
     * 可以在这里实现:
     *
     * 1.键盘的弹起与收起,添加动画效果
     * 2.监听键盘和导航栏
     */
    private fun animChange(offset: Int) {
        // 如果2者一样,跳过
        if (offset == lastOffSet) {
            // The repeated zero-height callbacks that arrive after a hide are dropped here.
            return
        }
        // 取消正在进行的动画
        anim.cancel()
        // lastOffSet is updated before start, so a later call compares against this target.
        anim.setIntValues(lastOffSet, offset)
        lastOffSet = offset
        anim.start()
    }

    /**
     * Returns 0 until the first insets arrive; afterwards it returns the value from the latest
     * listenerInfo call.
     */
    val statusBarHeight get() = _statusBarHeight

    /**
     * 获取底部系统导航栏高度
     */
    val navigationBarHeight get() = _navigationBarHeight

    /**
     * 键盘总高度减去底部导航栏高度
     */
    val imeHeight get() = animTotalImeOffSet - navigationBarHeight

    /**
     * Only one listener is kept; a new call replaces it, and passing null stops reports.
     */
    fun setOnImeListener(listener: ((imeOffSet: Int, totalImeOffSet: Int, statusBarHeight: Int, navigationBarHeight: Int) -> Unit)?) {
        this.listener = listener
    }

    // 关闭功能
    override fun onDestroy() {
        super.onDestroy()
        listener = null
        // Cancelling before removing the update listeners stops any further frames from being
        // dispatched.
        if (anim.isRunning) {
            anim.cancel()
        }
        anim.removeAllUpdateListeners()
        // 移除insets监听
        if (needWindowInsetsListener) {
            ViewCompat.setOnApplyWindowInsetsListener(decorView, null)
        }

        // 移除动画回调
        ViewCompat.setWindowInsetsAnimationCallback(decorView, null)
    }
}

/**
 * Gives this view focus so that the keyboard shown next has a view to attach to.
 */
fun View.showIme() {
    isFocusableInTouchMode = true
    requestFocus()
    // The safe call does nothing when no insets controller is returned for this view.
    ViewCompat.getWindowInsetsController(this)?.show(WindowInsetsCompat.Type.ime())
}

fun View.hideIme() {
    ViewCompat.getWindowInsetsController(this)?.hide(WindowInsetsCompat.Type.ime())
}
