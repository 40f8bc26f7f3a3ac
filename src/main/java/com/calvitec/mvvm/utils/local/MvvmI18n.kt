/*
 * Builds a Context whose configuration uses one locale parsed from a language tag. The public
 * extension handles null input, and the private overloads parse the tag and write the locale into
 * the Configuration.
 */
package com.calvitec.mvvm.utils.local

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * 修改语言
 *
 * 返回使用指定语言配置创建的 Context，languageTag 或 Context 为空时原样返回
 */
fun Context?.updateLocal(languageTag: String?): Context? {
    if (languageTag == null) return this
    if (this == null) return this
    val newResource = resources
    // A copy: the live configuration is shared with the Application and every other context.
    val newConfig = Configuration(newResource.configuration)
    return createConfigurationContext(newConfig.apply {
        updateLocal(newConfig, languageTag)
    })
}

private fun updateLocal(configuration: Configuration, local: Locale): Configuration {
    configuration.setLocale(local)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // On API 24 and above, the locale list is replaced by a single-entry list, so only this
        // locale is preferred.
        val locales = arrayOf(local)
        val localeList = LocaleList(*locales)
        configuration.setLocales(localeList)
    }
    return configuration
}

private fun updateLocal(configuration: Configuration, languageTag: String): Configuration {
    val locale = Locale.forLanguageTag(languageTag)
    return updateLocal(configuration, locale)
}
