/*
 * Bottom-anchored dialog that keeps its content above the soft keyboard. initUi sets the window to
 * adjust nothing and registers an ImeHelper2 listener. Each keyboard report goes first to
 * onImeStatusChange, and unless a subclass returns true, the root view gets bottom padding instead
 * of the window resizing. onStart then asks for the keyboard on the EditText from
 * getFocusViewView.
 */
package com.calvitec.mvvm.base

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import com.calvitec.mvvm.utils.android_r.ImeHelper2
import com.calvitec.mvvm.utils.android_r.showIme

abstract class MvvmImeDialog : MvvmDialog() {

    override fun initUi(savedInstanceState: Bundle?) {
        initIme()
    }

    override fun initData() {
    }

    override fun getClickView(): List<View>? {
        return null
    }

    override fun onSingleClick(view: View) {
    }

    override fun onRootViewLayoutParams(lp: FrameLayout.LayoutParams) {
        super.onRootViewLayoutParams(lp)
        lp.gravity = Gravity.BOTTOM
    }

    /**
     * 获得焦点的view，显示时会弹出软键盘
     */
    abstract fun getFocusViewView(): EditText?

    /**
     * 初始化软键盘
     */
    private fun initIme() {

        // Without a dialog window, nothing is configured and no keyboard listener is registered.
        val window = getDialog()?.window ?: return

        /**
         * android:windowSoftInputMode="adjustNothing"
         */
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // On the dialog's own window, where the keyboard's insets arrive, bound to this dialog.
        val imeHelper = ImeHelper2(window).also { lifecycle.addObserver(it) }
        imeHelper.setOnImeListener { offSet, imeHeight, statusBarHeight, navigationBarHeight ->
            /**
             * 返回[true]消费offSet，则弹窗根布局高度不改变
             * 返回[false]不消费offSet使用弹窗根布局适配offSet
             */
            val result = onImeStatusChange(offSet, imeHeight, statusBarHeight, navigationBarHeight)
            // Padding subtracts the navigation bar height: offSet 900 and navigationBarHeight 120
            // give 780 px of bottom padding; it never goes below 0 when the keyboard closes.
            if (!result) {
                /**
                 * 把弹框底部[View]布局顶上去。
                 */
                getView()?.setPadding(0, 0, 0, (offSet - navigationBarHeight).coerceAtLeast(0))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        /**
         * 显示键盘
         */
        getFocusViewView()?.apply {
            /** 软键盘 */
            post {
                // Posted to the view's queue so it runs after onStart returns.
                showIme()
            }
        }
    }

    /**
     * offSet:软键盘所需要的偏移量（底部View padding的值）
     * imeHeight:键盘高度
     * statusBarHeight:状态栏高度
     * navigationBarHeight:导航栏高度
     * return: 是否消费offset,true:不设置dialog的padding。false：设置dialog的padding
     */
    open fun onImeStatusChange(offSet: Int, imeHeight: Int, statusBarHeight: Int, navigationBarHeight: Int): Boolean {
        return false
    }
}
