/*
 * Keeps cookies per host in a memory map backed by mmkv. Saving replaces the host's cookies of the
 * same name, domain and path, keeps the others and writes the list as JSON. Loading reads memory
 * first, falls back to mmkv, and caches what it parses.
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

    // calls on several dispatcher threads take turns with the map
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val kept = loadForRequest(url).filterNot { old ->
            cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
        }
        cookieStoreMap[host] = CookieStoreBean().apply {
            this.url = url.host
            this.cookies = kept + cookies
        }.apply {
            mmkvPutValue(host, toJsonString())
        }
    }

    @Synchronized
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
