/*
 * Holds the settings for one styled run of text: text is the only required field, every other
 * field defaults to null, url pairs an address with an optional click listener, and spanWhatList
 * carries extra CharacterStyle spans.
 */
package com.calvitec.mvvm.utils.activity

import android.graphics.drawable.Drawable
import android.text.style.CharacterStyle
import android.view.View

/**
 * Fields are mutable vars, so a run can be changed after it is built.
 */
data class SpanBean(
    var text: String?,                      //文字内容
    var textColor: Int? = null,             //文字颜色
    var textSize: Int? = null,              //文字大小
    var textClickListener: ((View) -> Unit)? = null,      //文字点击
    var typeface: Int? = null,              //Typeface.BOLD, Typeface.ITALIC
    var url: Pair<String, View.OnClickListener?>? = null,               //第一个是地址, 第二个是点击事件
    var drawable: Drawable? = null,         //图片
    var isUnderlineText: Boolean? = null,   //下划线
    var strikethroughSpan: Boolean? = null,   //删除线
    var backgroundColor: Int? = null,        //背景颜色
    var spanWhatList: MutableList<CharacterStyle>? = null      //自定义添加其他效果
)
