/*
 * Click listener that forwards accepted clicks to a lambda and can override the minimum interval
 * between clicks.
 */
package com.calvitec.mvvm.base.helper

import android.view.View

/**
 * @desc 防止快速点击事件
 */
class SingleClickListener(
    private val clickSpace: Long? = null,
    private val onSingleClick: (view: View) -> Unit
) : OnSingleClickListener {

    override fun onSingleClick(view: View) {
        onSingleClick.invoke(view)
    }

    override fun getDoubleClickSpace(): Long {
        // A null clickSpace falls back to the interface's default interval.
        return clickSpace ?: super.getDoubleClickSpace()
    }
}
