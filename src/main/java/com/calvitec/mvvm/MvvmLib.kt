/*
 * Sets up the library and holds shared singletons for the app. initMvvmLib installs the logger,
 * stores the Application, and registers the process-lifecycle and activity-lifecycle observers;
 * when enabled, it also installs the crash handler. gson, mainHandler, packageName and the OkHttp
 * client are built lazily on first read, and packageName needs app, so initMvvmLib must run first.
 * The shared client comes from a certificate-configured builder with three-minute timeouts, and in
 * debug mode it gets a logging interceptor.
 */
package com.calvitec.mvvm

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.google.gson.Gson
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.calvitec.mvvm.base.MvvmActivity
import com.calvitec.mvvm.utils.MvvmActivityLifecycleCallbacks
import com.calvitec.mvvm.utils.local.AppBackgroundRun
import com.calvitec.mvvm.utils.`object`.CrashHelper
import com.calvitec.mvvm.utils.`object`.ScreenAdaptationObj

import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.internal.readBomAsCharset

import com.calvitec.mvvm.utils.net.OkHttpCertUtils

private const val TAG = "网络请求日志拦截"

/**
 * Assigned only by initMvvmLib; reading it earlier, directly or through packageName, throws
 * UninitializedPropertyAccessException.
 */
lateinit var app: Application
private var clientCall: ((OkHttpClient.Builder) ->Unit)? = null
val gson by lazy {
    Gson()
}
val mainHandler by lazy {
    Handler(Looper.getMainLooper())
}
// 获取app包名
val packageName by lazy { app.packageName }
/**
 * Each read delegates to the list held by MvvmActivityLifecycleCallbacks, which initMvvmLib
 * registers.
 */
val activityList: List<Activity> get() = MvvmActivityLifecycleCallbacks._activityList
/**
 * Builder shared by okHttpClient; build takes a snapshot, so changes made after the first
 * okHttpClient read don't reach that client.
 */
val okHttpClientBuilder: OkHttpClient.Builder by lazy {
    OkHttpCertUtils.createCertOkHttpBuilder().apply {

        connectTimeout(3,TimeUnit.MINUTES )
        readTimeout(3,TimeUnit.MINUTES ) // 读取超时
        writeTimeout(3,TimeUnit.MINUTES) // 写入超时
        // Both flags are read once, on first access to the builder, so changing them later doesn't
        // add or remove the interceptor.
        if (MvvmConf.isDebug && LibraryConf.enableLoggerLibrary) {  // 打印请求日志
            // A network interceptor sees the bytes as sent over the wire, so the logger must
            // inflate gzip bodies itself.
            addNetworkInterceptor { chain ->
                httpRequestLog(chain)
            }
        }
    }
}
@PublishedApi
internal val okHttpClient by lazy {
    // The listener runs once, on first use; one registered after that never affects this client.
    clientCall?.invoke(okHttpClientBuilder)
    okHttpClientBuilder.build()
}

fun setMvvmLibOnCreateOkHttpListener(call: (OkHttpClient.Builder) ->Unit) {
    clientCall = call
}

fun initMvvmLib(application: Application) {
    // the logger's adapter first, so the message below is printed
    initLog()
    if (MvvmConf.isDebug) {
        val msg = "---------------mvvm库初始化完毕-----------------------"
        if (LibraryConf.enableLoggerLibrary) {
            Logger.i(msg)
        } else {
            Log.i(application.javaClass.name, msg)
        }
    }
    // Set after the debug message, which is why that message uses application rather than app.
    app = application
    ProcessLifecycleOwner.get().lifecycle.addObserver(AppBackgroundRun)
    application.registerActivityLifecycleCallbacks(MvvmActivityLifecycleCallbacks())
    if (MvvmConf.enableUncaughtExceptionHandler) {
        // Keeps the existing handler unless it is CrashHelper itself, so a second initMvvmLib call
        // doesn't make CrashHelper chain to itself.
        CrashHelper.previousHandler = Thread.getDefaultUncaughtExceptionHandler().takeIf { it !== CrashHelper }
        Thread.setDefaultUncaughtExceptionHandler(CrashHelper)
    }
}

fun setScreenAdaptation(activity: Activity) {
    // Passes true only for activities that aren't MvvmActivity, and only when both adaptation
    // flags are on.
    ScreenAdaptationObj.setCustomDensity(activity,
        MvvmConf.enableScreenAdaptation
                && MvvmConf.enableOtherLibraryScreenAdaptation
                && activity !is MvvmActivity)
}

private fun initLog() {
    if (!MvvmConf.isDebug) return
    if (!LibraryConf.enableLoggerLibrary) return
    val formatStrategy = PrettyFormatStrategy.newBuilder()
        // 是否显示线程信息
        .showThreadInfo(false)
        // 显示方法数量，0不显示方法
        .methodCount(0)
        .methodOffset(7)
        // 日志中的tag
        .tag("--->")
        .build()
    Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))
}

/**
 * Logs the request, forwards it with chain.proceed, then logs a copy of the response body with the
 * elapsed time, and returns the response with its body still readable.
 */
private fun httpRequestLog(chain: Interceptor.Chain): Response {
    // 打印请求
    val request = chain.request()
    val requestParams = StringBuilder().apply {
        val body = request.body
        // Each form pair is written as name:value using the encoded text; for example, a=1 and b=2
        // give a:1,b:2,.
        if (body is FormBody) {
            repeat(body.size) {
                append(body.encodedName(it))
                append(":")
                append(body.encodedValue(it))
                append(",")
            }
        } else {
            // Any other body is appended as its string form, or as null when the request has no
            // body.
            append(body)
            append("\n")
            append("不是FormBody，不支持打印请求参数")
        }
    }.toString()
    val msg = "发送请求：${request.url}\n请求参数：$requestParams\n请求头:\n${request.headers}"
    if (LibraryConf.enableLoggerLibrary) {
        Logger.i(msg)
    } else {
        Log.i(TAG, "--------------------------------------------------------")
        Log.i(TAG, msg)
    }
    // The elapsed nanoseconds are divided by one million to get milliseconds; for example, 2500000
    // ns is logged as 2.5 ms.
    val startTime = System.nanoTime()
    val response = chain.proceed(request)
    val endTime = System.nanoTime()
    // 打印响应，读取缓冲区副本，不影响原响应体
    val source = response.body?.source() ?: return response
    // Pulls the whole body into memory so it can be copied.
    source.request(Long.MAX_VALUE)
    // The clone is consumed by the log while the response's own buffer stays unread for the
    // caller.
    val buffer = source.buffer.clone()
    var charset = response.body?.contentType()?.charset(Charsets.UTF_8)
    if (charset == null) {
        charset = Charsets.UTF_8
    }
    // A byte order mark, when present, decides the charset instead of the header.
    charset = buffer.readBomAsCharset(charset)
    var responseStr = ""

    // only the body's own encoding says whether it is compressed
    val contentEncoding = response.header("Content-Encoding")?.contains("gzip", true) ?: false
    if (contentEncoding) {
        responseStr = GZIPInputStream(buffer.inputStream()).bufferedReader(charset).readText()
    } else {
        responseStr = buffer.inputStream().bufferedReader(charset).readText()
    }
    "{'响应链接':'${response.request.url}','响应请求头':'${response.headers}','响应时间':'${(endTime - startTime) / 1000000.toDouble()} ms','响应数据':$responseStr}"
        .run {
            if (LibraryConf.enableLoggerLibrary) {
                // The choice of json output looks only at responseStr, but the text passed is the
                // whole wrapped summary.
                if ((responseStr.startsWith("{") || responseStr.startsWith("[")) && (responseStr.endsWith("}") || responseStr.endsWith("]"))) {
                    Logger.json(this)
                } else {
                    Logger.i(this)
                }
            } else {
                Log.i(TAG, this)
                Log.i(TAG, "--------------------------------------------------------")
            }
        }
    return response
}
