/*
 * Returns an unbuilt OkHttpClient.Builder, so callers can still add interceptors and timeouts.
 * Each optional feature is switched on only when its MvvmConf setting asks for it, and the setting
 * is read at the moment of the call.
 */
package com.calvitec.mvvm.utils.net

import android.annotation.SuppressLint
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * The OkHttpClient.Builder that every client of the library starts from, with the OkHttp settings
 * of [MvvmConf]: trust-all certificates, the cookie jar and the cache size (bytes).
 */
object OkHttpCertUtils {

    fun createCertOkHttpBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        if (MvvmConf.enableOkHttpTrustAllCertificates) {
            val trustManager = TrustAllManager()
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            builder.hostnameVerifier { _, _ -> true }
        }
        // A custom jar from MvvmConf takes precedence. When none is set, SimpleCookieJar is used.
        if (MvvmConf.enableOkHttpCookieJar) {
            builder.cookieJar(MvvmConf.customOkHttpCookieJar ?: SimpleCookieJar())
        }
        // A size of 0 or less means no cache at all. Otherwise, responses are cached in the okhttp
        // folder of the app's cache directory, up to that many bytes.
        if (MvvmConf.okHttpCacheSize > 0) {
            builder.cache(Cache(File(app.cacheDir, "okhttp"), MvvmConf.okHttpCacheSize.toLong()))
        }
        return builder
    }

    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    private class TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
