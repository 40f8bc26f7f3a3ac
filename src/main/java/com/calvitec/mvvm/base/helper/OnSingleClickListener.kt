/*
 * Debounces clicks: onClick forwards to onSingleClick only when at least getDoubleClickSpace
 * milliseconds have passed since the last accepted click.
 */
package com.calvitec.mvvm.base.helper

import android.view.View
import com.calvitec.mvvm.MvvmConf

/**
 *  OnSingleClickListener 防抖动 单击监听器
 */
interface OnSingleClickListener : View.OnClickListener {
    companion object {
        /**
         * Shared by every implementer, so an accepted click anywhere blocks clicks on all
         * listeners within the interval.
         */
        internal var lastClickTime: Long = 0
    }

    /**
     * 两次点击之间的最小间隔
     */
    fun getDoubleClickSpace(): Long {
        return MvvmConf.doubleClickSpace
    }

    override fun onClick(v: View?) {
        if (System.currentTimeMillis() - lastClickTime >= getDoubleClickSpace()) {
            lastClickTime = System.currentTimeMillis()
            // A null view still resets the timer but is not forwarded.
            v?.let { onSingleClick(it) }
        }
    }

    /**
     * 使用此方法代替[View.OnClickListener.onClick]
     */
    fun onSingleClick(view: View)
}
