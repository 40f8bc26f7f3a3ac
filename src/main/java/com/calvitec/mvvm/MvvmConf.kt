/*
 * Holds the library's global settings as one object of mutable properties, each with a default.
 * Code elsewhere reads them when it runs, so they must be set before that code does; for example,
 * initMvvmLib reads isDebug and enableUncaughtExceptionHandler once, when it is called.
 */
package com.calvitec.mvvm

import java.util.Locale

import okhttp3.CookieJar

/**
 * 对mvvm库中的属性进行统一配置
 */
object MvvmConf {

    /**
     * 防止快速点击的时间间隔
     * 单位：毫秒
     */
    var doubleClickSpace: Long = 300

    /**
     * 库内部是否进行屏幕适配
     */
    var enableScreenAdaptation: Boolean = true

    /**
     * 非MvvmActivity的界面是否也进行屏幕适配
     * enableScreenAdaptation 为 true 时，本属性有效
     */
    var enableOtherLibraryScreenAdaptation: Boolean = true

    /**
     * 屏幕适配时，ui图尺寸, 单位：dp
     */
    var screenAdaptationUiDp: Int = 360

    /**
     * 适配方式 true-按宽度适配 false-按高度适配
     */
    var screenAdaptationByWidth: Boolean = true

    /**
     * 是否为调试模式
     */
    var isDebug: Boolean = false

    /**
     * 是否信任所有ssl证书
     */
    var enableOkHttpTrustAllCertificates = false

    /**
     * 是否使用cookie
     */
    var enableOkHttpCookieJar = false

    /**
     * 自定义cookie
     */
    var customOkHttpCookieJar: CookieJar? = null

    /**
     * Cache size for OkHttp, 0 by default.
     */
    var okHttpCacheSize: Int = 0

    /**
     * 渠道号，默认为系统语言标签
     */
    var channel: String = Locale.getDefault().toLanguageTag()

    /**
     * 是否自定义系统字体缩放比例
     */
    var enableScaleFontBySystem: Boolean = false

    /**
     * 字体缩放比例
     */
    var scaledDensityScaleFactor: Float = 0.96f

    /**
     * 是否捕捉全局异常
     */
    var enableUncaughtExceptionHandler: Boolean = false
}
