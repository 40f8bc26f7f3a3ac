/*
 * Turns a nullable epoch-millisecond timestamp into a Calendar; null keeps the current time.
 */
package com.calvitec.mvvm.utils.date

import java.util.Calendar

/**
 * 日期工具类
 */

/**
 * 将时间戳转成Calendar实例
 */
fun Long?.toCalendar(): Calendar {
    val calendar = Calendar.getInstance()
    this?.apply {
        calendar.timeInMillis = this
    }
    return calendar
}
