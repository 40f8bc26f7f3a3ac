/*
 * Base dialog fragment that wraps a subclass's content view in a full-window transparent touch
 * layer, so taps outside the content can dismiss it. The content is either placed next to an
 * anchor view or given a window animation chosen by its gravity. Show and hide requests can go
 * straight through the fragment manager, or through a status LiveData observed with the host
 * activity's lifecycle ("safe" variants). The lifecycle runs in order: onCreate marks the instance
 * created, onCreateView builds the wrapper, onViewCreated registers observers and clicks and then
 * sizes the window, onDestroyView removes observers, and onDestroy resets all show state. An
 * anchor must be set by showAsDropTopOrBottom before onCreateView runs for placement to apply.
 */
package com.calvitec.mvvm.base

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.calvitec.delegate.unsafeLazy
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.R
import com.calvitec.mvvm.base.helper.BaseMvvmInterface
import com.calvitec.mvvm.base.helper.annotation.dealViewModelAnnotation
import com.calvitec.mvvm.base.helper.defaultMvvmCreateView
import com.calvitec.mvvm.base.livedata.LiveDataWrap
import com.calvitec.mvvm.base.livedata.StatusData
import com.calvitec.mvvm.base.livedata.createStatusLiveData
import com.calvitec.mvvm.base.livedata.getAppCompatActivity
import com.calvitec.mvvm.base.livedata.observeForever
import com.calvitec.mvvm.base.livedata.observer
import com.calvitec.mvvm.base.livedata.removeObserver
import com.calvitec.mvvm.base.livedata.success
import com.calvitec.mvvm.utils.activity.getScreenInfo
import com.calvitec.mvvm.utils.android_r.hideIme
import com.calvitec.mvvm.utils.result_contract.NavigateForResultHelper
import com.calvitec.mvvm.utils.result_contract.PermissionForResultHelper
import com.calvitec.mvvm.widget.BaseFrameLayout
import java.lang.ref.WeakReference

/**
 * 普通的Dialog
 */
@SuppressLint("WrongConstant", "RestrictedApi")
abstract class MvvmDialog : AppCompatDialogFragment(), BaseMvvmInterface {

    /**
     * 加入到LIFECYCLE的LiveData，便于观察
     */
    private val observerLiveDatas = mutableListOf<LiveDataWrap>()

    /**
     * 拿到NavigateForResult的封装对象，可以用于打开页面
     */
    val navigateForResultHelper: NavigateForResultHelper by unsafeLazy {
        NavigateForResultHelper(this)
    }

    /**
     * 拿到PermissionForResultHelper的封装对象，可以用于申请权限
     */
    val permissionForResultHelper: PermissionForResultHelper by unsafeLazy {
        PermissionForResultHelper(this)
    }

    /**
     * 新增监听Dismiss事件
     */
    private val dismissListener = mutableListOf<(dialog: MvvmDialog) -> Unit>()
    private var dialogView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 初始化属性
        navigateForResultHelper
        permissionForResultHelper
        // Hides the soft keyboard of the host activity's window before the dialog opens.
        getAppCompatActivity()?.window?.decorView?.hideIme()
        // Set before super.onCreate; safeShowObserver reads this flag, so a repeated show request
        // is ignored for an instance already created, and a hide request only dismisses one that
        // was created.
        isDialogCreate = true
        super.onCreate(savedInstanceState)
        // 初始化ViewModel
        dealViewModelAnnotation()
    }

    /**
     * 创建Dialog后回调其Window
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The subclass hook runs only when the created dialog has a window.
            window?.run {
                this@MvvmDialog.onWindowCreated(this)
            }
        }
    }

    /**
     * 提供对外可以实现的Window修改
     */
    open fun onWindowCreated(window: Window) {

    }

    /**
     * 根布局作为一层透传点击事件的View
     * 根View的宽度高度都是匹配父亲，构建一个透明View，用于点击事件的透传点击布局范围之外直接关闭弹框
     * 真正的VIEW会被包装到透传的View中，并处理对应的业务response事件
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root fills the whole window so it receives touches outside the real content;
        // TouchDismissView turns those into dismissals.
        val rootTouchView = TouchDismissView(inflater.context)
        rootTouchView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The real content is inflated with the touch layer as parent; if nothing is inflated, no
        // view is returned and dialogView is not updated.
        val dialogRealView = defaultMvvmCreateView(inflater, rootTouchView, savedInstanceState) ?: return null
        dialogView = dialogRealView

        // Inflated FrameLayout params are kept; otherwise width fills and height wraps, with
        // unspecified gravity, which makes getDialogAnim pick the centre scale animation.
        val params = (dialogRealView.layoutParams as? FrameLayout.LayoutParams) ?: FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Runs before anchor placement, so when an anchor is set, getShowViewLocation overwrites
        // the gravity and margins chosen here. It mutates the same params object already given to
        // addView, before the first layout.
        onRootViewLayoutParams(params)
        rootTouchView.addView(dialogRealView, params)

        setDialogWindowAnim(params)

        return rootTouchView
    }


    // Made again after onDestroy, so a dialog shown again observes again
    private var showOrHideData: MutableLiveData<StatusData<Pair<FragmentManager?, Boolean>?>>? = null
    /**
     * Created on first use and cached. It needs an AppCompatActivity from getAppCompatActivity or
     * the weak context, otherwise it throws. Because it is observed with the activity as lifecycle
     * owner, posted requests reach safeShowObserver only while that activity is active.
     */
    private val showOrHideLiveData get() = showOrHideData ?: run {
        val appCompatActivity = getAppCompatActivity()
            ?: (inContextWrf?.get() as? AppCompatActivity)
            ?: throw IllegalArgumentException("调用safeShow 必须需要预先设置一个AppCompatActivity")
        val statusLiveData = createStatusLiveData<Pair<FragmentManager?, Boolean>?>()
        statusLiveData.observe(appCompatActivity, safeShowObserver)
        statusLiveData
    }.also { showOrHideData = it }

    /**
     * Kept weak so this fragment does not hold the activity alive; setContextWrf only replaces it
     * when it is unset or its referent is gone.
     */
    private var inContextWrf: WeakReference<Context>? = null
    /**
     * Set by the anchor show methods and not reset by the code here, so later shows of the same
     * instance reuse the anchor.
     */
    private var atLocationBean: AtLocationBean? = null
    private data class AtLocationBean(
        val anchor: View,
        val isGravityEnd: Boolean,
        val xoff: Int = 0,
        val yoff: Int = 0
    )

    private fun setContextWrf(context: Context?) {
        if (context == null) return
        if (inContextWrf?.get() == null) {
            inContextWrf = WeakReference(context)
        }
    }

    /**
     * With an anchor the content is positioned by margins and no default animation is set;
     * otherwise the animation follows the content gravity.
     */
    private fun setDialogWindowAnim(params: FrameLayout.LayoutParams) {
        getShowViewLocation(params, atLocationBean)
        // 如果设置了View显示的位置，此处就不需要再设置默认动画了
        if (atLocationBean != null) return

        if (!isNeedDialogAnim()) return
        getDialogAnim(params)?.run {
            dialog?.window?.setWindowAnimations(this)
        }
    }

    /**
     * 获取Dialog出现的动画
     */
    @StyleRes
    protected open fun getDialogAnim(params: FrameLayout.LayoutParams): Int? {
        // Only exact TOP or BOTTOM match; a combined gravity such as BOTTOM or CENTER_HORIZONTAL
        // falls to the centre scale style.
        return when (params.gravity) {
            Gravity.BOTTOM -> R.style.PopupWindowBottomIn
            Gravity.TOP -> R.style.PopupWindowTopIn
            else -> R.style.AnimScaleCenter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 观察Lifecycle的LIVEDATA
        getObserverLiveData()?.run {
            // Tied to the view lifecycle; each list is also kept so onDestroyView can remove its
            // observers.
            observer(viewLifecycleOwner)
            observerLiveDatas.addAll(this)
        }

        // 观察永久生命周期的LIVEDATA
        getObserverLiveDataForever()?.run {
            // Forever observers are never removed automatically, so keeping them in
            // observerLiveDatas is what lets onDestroyView detach them.
            observeForever()
            observerLiveDatas.addAll(this)
        }


        // 获取绑定的View
        getClickView()?.run {
            forEach {
                // Null entries are skipped; every other view sends its clicks to this dialog.
                it ?: return@forEach
                it.setOnClickListener(this@MvvmDialog)
            }
        }

        initUi(savedInstanceState)
        initData()

        // Runs last, after the dialog window exists, so the cancel-outside flag and window size
        // apply to the built content.
        updateWindow()
    }

    /**
     * 新增可以获取布局参数的接口
     */
    protected open fun onRootViewLayoutParams(lp: FrameLayout.LayoutParams) {}

    /**
     * 是否需要弹框弹出动画的，如果要自己设置View出现的动画则需要复写这个方法并且返回false，
     */
    protected open fun isNeedDialogAnim(): Boolean = true


    // 是否初始化过了
    private var isDialogCreate = false
    /**
     * Each request is a (fragment manager, show flag) pair. Data or flag null is ignored. true
     * shows through the given manager only when not yet created, and failures are printed only in
     * debug. false dismisses only when created.
     */
    private val safeShowObserver = Observer<StatusData<Pair<FragmentManager?, Boolean>?>> {
        val pair = it.data ?: return@Observer
        pair.second?.run {
            if (this) {
                if (!isDialogCreate) {
                    runCatching { it.data?.first?.run { show(this, this@MvvmDialog.javaClass.simpleName) } }.onFailure { e ->
                        if (MvvmConf.isDebug) e.printStackTrace()
                    }
                }
            } else {
                if (isDialogCreate) dismiss()
            }
        }
    }

    fun safeDismiss() {
        // Goes through the same LiveData as safeShow, so it also needs an activity to be
        // resolvable or the getter throws.
        showOrHideLiveData.success(null to false)
    }

    override fun dismiss() {
        // Does nothing unless the dialog is showing; if the normal dismiss throws, the state-loss
        // variant is used instead.
        if (dialog?.isShowing == true) {
            try {
                super.dismiss()
            } catch (e: Exception) {
                // 允许状态丢失的版本
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Listeners receive this instance after the base dismiss handling.
        dismissListener.forEach { it.invoke(this) }
    }

    override fun onDestroyView() {
        // 解绑其他的观察者
        observerLiveDatas.removeObserver()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clears all show state, so a later safeShow creates a fresh LiveData and observer, and
        // isDialogCreate false allows showing again.
        inContextWrf?.clear()
        inContextWrf = null

        showOrHideData?.removeObserver(safeShowObserver)
        showOrHideData = null

        isDialogCreate = false
        dismissListener.clear()
        super.onDestroy()
    }

    /**
     * 在指定view的上方或者下方显示
     */
    fun showAsDropTopOrBottom(anchor: View, isGravityEnd: Boolean, xoff: Int = 0, yoff: Int = 0) {
        // Context resolution goes one level deep: the anchor's context itself or a wrapper's base
        // context. If neither is an AppCompatActivity, show(null) returns without showing.
        atLocationBean = AtLocationBean(anchor, isGravityEnd, xoff, yoff)
        var ctx: Context? = anchor.context
        if (ctx is AppCompatActivity) {
            show(ctx)
        } else if (ctx is ContextWrapper) {
            ctx = ctx.baseContext
            show(ctx as? AppCompatActivity)
        }
    }

    /**
     * 安全的在指定view的上方或者下方显示
     */
    fun safeShowAsDropTopOrBottom(anchor: View, isGravityEnd: Boolean, xoff: Int = 0, yoff: Int = 0) {
        // Same context resolution as showAsDropTopOrBottom; a null activity makes safeShow return
        // before the LiveData is touched.
        atLocationBean = AtLocationBean(anchor, isGravityEnd, xoff, yoff)
        var ctx: Context? = anchor.context
        if (ctx is AppCompatActivity) {
            safeShow(ctx)
        } else if (ctx is ContextWrapper) {
            ctx = ctx.baseContext
            safeShow(ctx as? AppCompatActivity)
        }
    }

    /**
     * Example: screen 1080x2400, anchor at (100,500) size 200x80, status bar 60, yoff 10. Since
     * 500 < 1200, content goes below with topMargin 500+80+10-60=530, and marginStart 100 or
     * marginEnd 1080-100-200=780. For an anchor at y 1800 with navigation bar 120, bottomMargin is
     * 2400-1800+10-120=490.
     */
    private fun getShowViewLocation(lp: FrameLayout.LayoutParams, locationBean: AtLocationBean?) {
        val bean = locationBean ?: return
        val activity = getAppCompatActivity() ?: return
        val anchor = bean.anchor
        val xoff = bean.xoff
        val yoff = bean.yoff
        val location = intArrayOf(0, 0)
        val screenSize = Point()
        bean.anchor.display.getRealSize(screenSize)
        bean.anchor.getLocationOnScreen(location)

        // The anchor's top edge in the upper half of the real screen puts content below the
        // anchor; otherwise it goes above.
        val isShowBottom = location[1] < screenSize.y / 2
        val screenInfo = activity.getScreenInfo()
        if (isShowBottom) {
            // System bar heights are subtracted to turn screen coordinates into offsets inside a
            // window sized to the visible display frame by updateWindowAttributes. A positive yoff
            // moves content away from the anchor in both cases.
            val baseMarginTop = location[1] + anchor.height + yoff - screenInfo.statusBarHeight
            if (bean.isGravityEnd) {
                lp.gravity = Gravity.TOP or Gravity.END
                lp.topMargin = baseMarginTop
                lp.marginEnd = screenSize.x - location[0] - anchor.width + xoff
            } else {
                lp.gravity = Gravity.TOP or Gravity.START
                lp.topMargin = baseMarginTop
                lp.marginStart = location[0] + xoff
            }
        } else {
            val baseMarginTop = screenSize.y - location[1] + yoff - screenInfo.navigationBarHeight
            if (bean.isGravityEnd) {
                lp.gravity = Gravity.BOTTOM or Gravity.END
                lp.bottomMargin = baseMarginTop
                lp.marginEnd = screenSize.x - location[0] - anchor.width + xoff
            } else {
                lp.gravity = Gravity.BOTTOM or Gravity.START
                lp.bottomMargin = baseMarginTop
                lp.marginStart = location[0] + xoff
            }
        }
    }

    /**
     * 如果点击Dialog之外的地方，一律关闭Dialog
     */
    protected open fun isCanceledOnTouchOutside(): Boolean = isCancelable

    /**
     * Sizes the window to the host's visible display frame; an empty frame, for example when no
     * activity is found, leaves 0, which falls back to MATCH_PARENT.
     */
    private fun updateWindowAttributes() {
        dialog?.window?.run {
            this.attributes?.apply {
                val rect = Rect()
                this@MvvmDialog.getAppCompatActivity()?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
                height = rect.height().takeIf { it > 0 } ?: WindowManager.LayoutParams.MATCH_PARENT
                width = rect.width().takeIf { it > 0 } ?: WindowManager.LayoutParams.MATCH_PARENT

                dimAmount = getDialogDimAmount()

                // The modified attributes are reassigned so the window applies them.
                dialog?.window?.attributes = this
            }
            // Transparent background, so only the wrapped content and the dim layer are visible.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    /**
     * Open: subclasses can change how the cancel-outside flag and window attributes are applied.
     */
    open fun updateWindow() {
        dialog?.setCanceledOnTouchOutside(isCanceledOnTouchOutside())
        updateWindowAttributes()
    }

    /**
     * 设置Dialog显示的灰色背景深浅
     */
    fun setDialogDimAmount(dimAmount: Float) {
        // No effect before the dialog exists, and updateWindowAttributes later overwrites it with
        // getDialogDimAmount() when the view is created.
        dialog?.window?.run {
            attributes?.apply {
                this.dimAmount = dimAmount
                dialog?.window?.attributes = this
            }
        }
    }

    /**
     * 获取Dialog显示的灰色背景深浅
     */
    protected open fun getDialogDimAmount(): Float = 0.6f

    fun show(activity: FragmentActivity?) {
        // The context is recorded before the null check; show failures are swallowed and printed
        // only in debug.
        setContextWrf(activity)
        activity ?: return
        runCatching { show(activity.supportFragmentManager, javaClass.simpleName) }.onFailure {
            if (MvvmConf.isDebug) it.printStackTrace()
        }
    }

    fun show(fragment: Fragment?) {
        setContextWrf(fragment?.context)
        // Uses the child fragment manager, so the dialog is nested under that fragment.
        val childFragmentManager = fragment?.childFragmentManager ?: return
        runCatching { show(childFragmentManager, javaClass.simpleName) }.onFailure {
            if (MvvmConf.isDebug) it.printStackTrace()
        }
    }

    fun addOnDismissListener(listener: ((MvvmDialog) -> Unit)?) {
        // The same listener instance is added once; removal needs that same instance.
        if (listener != null && !dismissListener.contains(listener)) {
            dismissListener.add(listener)
        }
    }

    fun removeOnDismissListener(listener: ((MvvmDialog) -> Unit)?) {
        if (listener != null) {
            dismissListener.remove(listener)
        }
    }

    fun safeShow(fragmentActivity: FragmentActivity?) {
        // Records the context so the LiveData getter can find the activity, then posts a show
        // request handled by safeShowObserver.
        setContextWrf(fragmentActivity)
        (fragmentActivity?.supportFragmentManager ?: return).run {
            showOrHideLiveData.success(this to true)
        }
    }

    fun safeShow(fragment: Fragment?) {
        setContextWrf(fragment?.context)
        (fragment?.childFragmentManager ?: return).run {
            showOrHideLiveData.success(this to true)
        }
    }

    @SuppressLint("ViewConstructor")
    private inner class TouchDismissView : BaseFrameLayout {

        /**
         * Set on down and checked again on up, so a gesture that starts inside the content and
         * ends outside it does not dismiss.
         */
        var canDismissWhenDown = false

        constructor(context: Context) : super(context)

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

        private val bounds = RectF()


        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent?): Boolean {
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> {
                    canDismissWhenDown = checkCanDismiss(ev)
                }
                MotionEvent.ACTION_UP -> {
                    if (canDismissWhenDown && checkCanDismiss(ev)) {
                        this@MvvmDialog.dismiss()
                    }
                }
            }
            // Consumes every touch reaching this layer so the up event follows the down; touches
            // the content handles itself do not arrive here.
            return true
        }

        private fun checkCanDismiss(ev: MotionEvent?): Boolean {
            // Without a content view, any tap dismisses when cancelable and cancel-outside are
            // both true.
            val realView = dialogView ?: return isCancelable && isCanceledOnTouchOutside()
            // The content is a direct child, so its layout bounds share a coordinate space with
            // the event's x and y.
            bounds.set(realView.left.toFloat(), realView.top.toFloat(), realView.right.toFloat(), realView.bottom.toFloat())
            val inBounds = ev?.let { bounds.contains(it.x, it.y) } ?: false
            return isCancelable && isCanceledOnTouchOutside() && !inBounds
        }

    }
}
