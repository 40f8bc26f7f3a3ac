/*
 * Keeps cookies per host in a memory map backed by mmkv. Saving replaces the host's whole list and
 * writes it as JSON. Loading reads memory first, falls back to mmkv, and caches what it parses.
 */
package com.calvitec.mvvm.utils.net

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.calvitec.mvvm.gson
import com.calvitec.mvvm.utils.file.mmkvGetValue
import com.calvitec.mvvm.utils.file.mmkvPutValue
import com.calvitec.mvvm.utils.toJsonString
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * 简单的 cookieJar，按 host 保存 cookie 并持久化到 mmkv
 */
@Keep
open class SimpleCookieJar : CookieJar {

    private val cookieStoreMap = mutableMapOf<String, CookieStoreBean>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        // Cookies from a later response overwrite, rather than merge with, those stored for the
        // same host.
        cookieStoreMap[host] = CookieStoreBean().apply {
            this.url = url.host
            this.cookies = cookies
        }.apply {
            mmkvPutValue(host, toJsonString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host
        return (cookieStoreMap[host]
            ?: run {
                // A blank stored string means nothing was saved, which yields an empty list.
                mmkvGetValue(host, "")
                    .takeIf { it.isNotBlank() }
                    ?.let { gson.fromJson(it, CookieStoreBean::class.java) }
                    ?.let { cookieStoreMap[host] = it; it }
            })
            ?.cookies
            ?: arrayListOf()
    }

    @Keep
    class CookieStoreBean {
        @SerializedName("url")
        var url: String? = null
        @SerializedName("cookies")
        var cookies: List<Cookie>? = null
    }
}
