/*
 * Adds nothing to MaterialCardView: it forwards the three standard view constructors, so it can be
 * built in code or inflated from XML, and stays open for subclasses.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView

/***************************************************************************************************
 * 描述: 卡片布局
 **************************************************************************************************/
open class BaseCardView : MaterialCardView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
