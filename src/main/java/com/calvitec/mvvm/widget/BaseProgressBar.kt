/*
 * ProgressBar subclass with no added behavior; each of its four constructors passes its arguments
 * unchanged to the matching ProgressBar constructor.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

open class BaseProgressBar : ProgressBar {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
