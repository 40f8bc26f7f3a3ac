/*
 * PopupWindow base that dims the host Activity window while shown and restores it on dismiss. It
 * picks a default animation from how and where it is shown, and can place itself above or below an
 * anchor. A weak Context reference is filled lazily by checkContext, using whichever of the
 * constructor, anchor or parent, or content view supplies one first; dismiss drops it. Every show
 * path funnels into the four-argument showAsDropDown or showAtLocation, which record the context
 * and call onPreShow before the platform shows the window.
 */
package com.calvitec.mvvm.base

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.StyleRes
import com.calvitec.mvvm.R
import com.calvitec.mvvm.utils.activity.setWindowAlpha
import java.lang.ref.WeakReference

open class MvvmPopupWindow : PopupWindow {

    /** 与弹窗关联的context，在构造、[showAsDropDown]、[showAtLocation]时记录*/
    private var contextWrf: WeakReference<Context?>? = null

    /**
     * 获得与本弹窗关联的Context
     */
    fun getContext(): Context? {
        // Order matters: an Activity is itself a ContextWrapper, so it is tested first and
        // returned as is. Any other wrapper is unwrapped one level to its baseContext.
        return contextWrf?.get().let {
            when {
                it is Activity -> it
                it is ContextWrapper -> it.baseContext
                else -> it
            }
        }
    }

    /** 记录使用者最原始的窗体透明值 */
    private var oldWindowAlpha = 1f

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    /**
     * 必须调用[initPopupWindow]方法，用于弹窗的属性初始化
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        // initPopupWindow runs inside the superclass constructor chain, so subclass overrides of
        // isCanceledOnTouchOutside run before subclass properties are initialized.
        initPopupWindow(context)
    }

    constructor() : this(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    constructor(contentView: View?) : this(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    constructor(width: Int, height: Int) : this(null, width, height)

    constructor(contentView: View?, width: Int, height: Int) : this(contentView, width, height, true)

    /**
     * [contentView]为空时，[contextWrf]为空，等调用[showAsDropDown]和[showAtLocation]时再记录
     * 必须调用[initPopupWindow]方法，用于弹窗的属性初始化
     */
    constructor(contentView: View?, width: Int, height: Int, focusable: Boolean) : super(contentView, width, height, focusable) {
        initPopupWindow(contentView?.context)
    }

    /**
     * 必须调用[initPopupWindow]方法，用于弹窗的属性初始化
     * 必须调用[checkContext]方法，用于校正context
     */
    private fun initPopupWindow(context: Context?) {
        // isCanceledOnTouchOutside returns the current isOutsideTouchable by default, so the
        // assignment below changes it only when a subclass overrides that method.
        checkContext(context)
        //点击外部消失
        isOutsideTouchable = isCanceledOnTouchOutside()
        //设置可以获取焦点
        isFocusable = true
        //设置弹窗外布局背景色,全透明,响应物理返回键
        setBackgroundDrawable(ColorDrawable())
    }

    /** 关闭揭示框*/
    override fun dismiss() {
        //关闭窗口，透明度恢复初始值（只在显示中时，否则会再次变暗）
        if (isShowing) setWindowBackgroundAlpha(oldWindowAlpha)
        //关闭弹窗
        super.dismiss()
        // Clearing the reference lets the next show record a fresh context from its anchor, parent
        // or content view.
        contextWrf?.clear()
        contextWrf = null
    }

    override fun showAsDropDown(anchor: View?) {
        showAsDropDown(anchor, 0, 0)
    }

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int) {
        // Every overload forwards to the four-argument version, which alone calls super, so
        // onPreShow runs exactly once per show; the default gravity here is Gravity.TOP.
        showAsDropDown(anchor, xoff, yoff, Gravity.TOP)
    }

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int, gravity: Int) {
        //没有context时，记录anchor的context
        checkContext(anchor?.context)
        onPreShow(true, gravity)
        return super.showAsDropDown(anchor, xoff, yoff, gravity)
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        //没有context时，记录parent的context
        checkContext(parent?.context)
        onPreShow(false, gravity)
        return super.showAtLocation(parent, gravity, x, y)
    }

    /**
     * 使用[showAtLocation]显示在[anchor]的下方或上方
     * [isGravityEnd]:true(与[anchor]右边对齐):false(与[anchor]左边对齐)
     * [xoff][yoff]:偏移量
     * [isDropViewBottom]: 强制显示在[anchor]下方还是上方，null：根据[anchor]所在的位置自动判断
     */
    fun showAsDropTopOrBottom(anchor: View, isGravityEnd: Boolean, xoff: Int = 0, yoff: Int = 0, isDropViewBottom: Boolean? = null) {

        val rootResource = IntArray(2) { 0 }
        val realParentSize = Point()
        /**
         * 获得相对屏幕的坐标和高度宽度
         * [rootResource][realParentSize]
         */
        anchor.display.getRealSize(realParentSize)
        // After this, rootResource holds the anchor's left and top in screen pixels and
        // realParentSize the full display size. The popup goes below when the anchor's top is in
        // the upper half: top 800 on a 2400 px display gives 800 < 1200.
        anchor.getLocationOnScreen(rootResource)

        /**
         * [rootResource]：相对屏幕左上角的位置
         * [realParentSize]:真实大小
         * 1. 判断一下，popupWindow显示在控件的顶部还是底部
         */
        val isShowBottom = isDropViewBottom ?: (rootResource[1] < realParentSize.y / 2)

        /**
         * 2. 判断是开始位置显示，还是结束位置
         * 3. 补全剩余的距离
         */
        if (isShowBottom) {
            // With Gravity.END, x counts from the right screen edge. A display 1080 wide with the
            // anchor at x 700 and 200 wide gives 180, aligning right edges. y below the anchor is
            // its top plus its height, e.g. 800 + 100 = 900.
            if (isGravityEnd) {
                //右下
                setAnimationStyle(R.style.PopupWindowScaleEndTopIn)
                val endTopIn = Gravity.END or Gravity.TOP

                /** 相对屏幕,end位置开始--显示位置的x坐标 */
                val x = (realParentSize.x - rootResource[0] - anchor.width) + xoff
                /** top位置开始--显示位置的y坐标 */
                val y = rootResource[1] + anchor.height + yoff

                // Setting an animation style beforehand makes animationStyle positive, so
                // onPreShow's default is skipped. A window that is already showing is only moved
                // by update, without onPreShow running again.
                if (isShowing) {
                    update(x, y, width, height)
                } else {
                    showAtLocation(anchor, endTopIn, x, y)
                }
            } else {
                //左下
                setAnimationStyle(R.style.PopupWindowScaleStartTopIn)
                val startTopIn = Gravity.START or Gravity.TOP

                /** 相对屏幕,start位置开始--显示位置的x坐标 */
                val x = rootResource[0] + xoff
                /** top位置开始--显示位置的y坐标 */
                val y = rootResource[1] + anchor.height + yoff
                if (isShowing) {
                    update(x, y, width, height)
                } else {
                    showAtLocation(anchor, startTopIn, x, y)
                }
            }
        } else {
            // Above the anchor, y is measured from the bottom edge with Gravity.BOTTOM. Anchor top
            // 1500 on a 2400 px display gives 900, so the popup's bottom meets the anchor's top.
            if (isGravityEnd) {
                //右上
                setAnimationStyle(R.style.PopupWindowScaleEndTopInToTop)
                val endBottomIn = Gravity.END or Gravity.BOTTOM

                /** 相对屏幕,end位置开始--显示位置的x坐标 */
                val x = (realParentSize.x - rootResource[0] - anchor.width) + xoff
                /** bottom位置开始--显示位置的y坐标 */
                val y = realParentSize.y - (rootResource[1]) + yoff

                if (isShowing) {
                    update(x, y, width, height)
                } else {
                    showAtLocation(anchor, endBottomIn, x, y)
                }
            } else {
                //左上
                setAnimationStyle(R.style.PopupWindowScaleStartTopInToTop)
                val startBottomIn = Gravity.START or Gravity.BOTTOM

                /** 相对屏幕,start位置开始--显示位置的x坐标 */
                val x = rootResource[0] + xoff
                /** bottom位置开始--显示位置的y坐标 */
                val y = realParentSize.y - (rootResource[1]) + yoff
                if (isShowing) {
                    update(x, y, width, height)
                } else {
                    showAtLocation(anchor, startBottomIn, x, y)
                }
            }
        }
    }

    /**
     * 底部显示自己
     */
    fun showAtBottom() {
        // contentView is passed as the parent, so its context can be recorded, and onPreShow gets
        // Gravity.BOTTOM, which selects PopupWindowBottomIn.
        showAtLocation(contentView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * 顶部显示自己
     */
    fun showAtTop() {
        showAtLocation(contentView, Gravity.TOP, 0, 0)
    }

    /**
     * [isAsDropDown]为false时，表示当前是[showAtLocation]
     * 显示之前，做的一些处理
     */
    protected open fun onPreShow(isAsDropDown: Boolean, gravity: Int) {
        //背景透明
        setWindowBackgroundAlpha(getDialogDimAmount())

        //如果没有设置弹窗动画，则设置默认的弹窗动画
        if (animationStyle <= 0 && isNeedDialogAnim()) {
            // Both the platform default of -1 and an explicit 0 count as unset here, so either one
            // is replaced.
            animationStyle = getDialogAnim(isAsDropDown, gravity)
        }
    }

    /**
     * 当前没有context时，把[ctx]保存到[contextWrf]
     */
    internal fun checkContext(ctx: Context?) {
        // Only the first non-null context is kept; later ones are ignored until dismiss clears the
        // reference.
        if (ctx == null) return
        if (getContext() == null) {
            contextWrf?.clear()
            contextWrf = WeakReference(ctx)
        }
    }

    /**
     * 设置窗口背景透明度
     * @param bgAlpha 透明度
     */
    private fun setWindowBackgroundAlpha(bgAlpha: Float) {
        //这里设置的是contentView的上下文，不是getContext()
        checkContext(contentView?.context)
        // Anything other than an Activity after unwrapping leaves the window alpha untouched.
        val activity = getContext() as? Activity ?: return
        // The argument is evaluated before this overwrite, so on dismiss the saved value is
        // applied. On show, alpha 1.0 is saved and the window is dimmed to 0.6. On dismiss, 1.0 is
        // passed in, 0.6 is saved, and 1.0 is restored.
        oldWindowAlpha = activity.window?.attributes?.alpha ?: 1f
        activity.setWindowAlpha(bgAlpha)
    }

    /**
     * 子类可复写此方法，返回一个透明度，[setWindowBackgroundAlpha]方法就会设置Activity窗口的透明度.
     * @return 1为不变; 默认返回0.6f;
     */
    protected open fun getDialogDimAmount(): Float {
        return 0.6f
    }

    /**
     * 子类可复写此方法，返回值用于设置[isOutsideTouchable]
     */
    protected open fun isCanceledOnTouchOutside(): Boolean {
        return isOutsideTouchable
    }

    /**
     * 子类可复写此方法，如果返回true，没有设置动画时使用[getDialogAnim]的默认动画<br></br>
     * 返回false则不设置默认动画
     */
    protected open fun isNeedDialogAnim(): Boolean {
        return true
    }

    /**
     * 获取弹窗显示出来或者消失的动画样式<br></br>
     * 子类可以重写此方法，返回自定义的动画类型<br></br>
     *
     * @return 样式 R.style.PopupWindowTopScaleIn 等
     */
    @StyleRes
    protected open fun getDialogAnim(isAsDropDown: Boolean, gravity: Int): Int {
        // Gravity is compared exactly, so combined flags such as START or TOP fall to the
        // defaults. showAsDropDown with its default Gravity.TOP gives PopupWindowTopScaleIn, and
        // showAtLocation with Gravity.CENTER gives AnimScaleCenter.
        return if (isAsDropDown) {
            when (gravity) {
                Gravity.START -> R.style.PopupWindowScaleStartTopIn
                Gravity.END -> R.style.PopupWindowScaleEndTopIn
                else -> R.style.PopupWindowTopScaleIn
            }
        } else {
            when (gravity) {
                Gravity.TOP -> R.style.PopupWindowTopIn
                Gravity.BOTTOM -> R.style.PopupWindowBottomIn
                else -> R.style.AnimScaleCenter
            }
        }
    }
}
