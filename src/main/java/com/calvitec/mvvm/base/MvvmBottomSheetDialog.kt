/*
 * Bottom-sheet variant of MvvmDialog whose dismiss calls slide the sheet away before the dialog is
 * actually removed. dismiss and dismissAllowingStateLoss first try the animated path. That path is
 * taken only for a BottomSheetDialog whose behavior is hideable and whose dismissWithAnimation is
 * set; otherwise the plain superclass dismiss runs. The animated path records which dismiss
 * variant was requested and drives the behavior to STATE_HIDDEN. A BottomSheetCallback then
 * finishes with that variant once the hidden state is reached.
 */
package com.calvitec.mvvm.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calvitec.mvvm.R
import com.calvitec.mvvm.base.helper.defaultMvvmCreateView

/**
 * 底部展开的弹出框
 */
abstract class MvvmBottomSheetDialog : MvvmDialog() {

    /**
     * 重写默认的弹框样式
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(
            requireContext(),
            R.style.CustomBottomSheetDialogTheme
        )
    }

    /**
     * 重新定义BottomSheetBehavior关闭的回调，加上过渡动画效果
     */
    override fun dismiss() {
        // 尝试进行过渡动画
        if (!tryDismissWithAnimation(false)) {
            super.dismiss()
        }
    }

    override fun dismissAllowingStateLoss() {
        // 尝试进行过渡动画
        if (!tryDismissWithAnimation(true)) {
            super.dismissAllowingStateLoss()
        }
    }

    /**
     * Returns true only when it has taken over the dismissal, so the caller must not also call
     * super.
     */
    private fun tryDismissWithAnimation(allowingStateLoss: Boolean): Boolean {
        val baseDialog = dialog
        if (baseDialog is BottomSheetDialog) {
            val behavior = baseDialog.behavior
            if (behavior.isHideable) {
                // dismiss加上过渡动画：getDismissWithAnimation
                if (baseDialog.dismissWithAnimation) {
                    dismissWithAnimation(behavior, allowingStateLoss)
                    return true
                }
            }
        }
        return false
    }

    /**
     * If the sheet is already hidden, setting STATE_HIDDEN again would produce no state change for
     * the callback to see, so dismissal finishes immediately.
     */
    private fun dismissWithAnimation(behavior: BottomSheetBehavior<*>, allowingStateLoss: Boolean) {
        waitingForDismissAllowingStateLoss = allowingStateLoss
        if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            dismissAfterAnimation()
        } else {
            // 屏蔽dialog的cancelListener
            val dialog = dialog
            if (dialog is BottomSheetDialog) {
                dialog.setOnCancelListener(null)
            }
            behavior.addBottomSheetCallback(BottomSheetDismissCallback())
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * This calls the superclass methods directly, because calling this class's dismiss here would
     * loop back into the animated path.
     */
    private fun dismissAfterAnimation() {
        if (waitingForDismissAllowingStateLoss) {
            super.dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }

    /**
     * 标注是否调用还是dismiss还是dismissAllowingStateLoss
     */
    private var waitingForDismissAllowingStateLoss = false

    /**
     * 底部弹出框下滑关闭
     */
    private inner class BottomSheetDismissCallback : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // 当弹框隐藏后，进行关闭弹框
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissAfterAnimation()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return defaultMvvmCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Only the cancel-on-touch-outside flag is applied to the window here, taken from
     * isCanceledOnTouchOutside().
     */
    override fun updateWindow() {
        // 更新窗口属性
        dialog?.setCanceledOnTouchOutside(isCanceledOnTouchOutside())
    }

    override fun isNeedDialogAnim(): Boolean {
        return false
    }
}
