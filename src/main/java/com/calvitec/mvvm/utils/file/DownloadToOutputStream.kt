/*
 * Streams the body of an HTTP GET into an OutputStream supplied by the caller, and reports
 * progress, completion and errors through optional listeners. Callers set the listeners and then
 * call start(). If start() is called on the main thread, it moves the blocking OkHttp call onto a
 * coroutine thread; otherwise it runs where it was called. The scope's active state controls the
 * copy loop, so cancel() both aborts the Call and cancels the scope. The output stream is flushed
 * and closed in a finally block whatever the outcome.
 */
package com.calvitec.mvvm.utils.file

import android.util.Log
import com.orhanobut.logger.Logger
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.mainHandler
import com.calvitec.mvvm.utils.activity.isMainThread
import com.calvitec.mvvm.utils.coroutine.launchOnThread
import com.calvitec.mvvm.utils.download.ProgressResponseBody
import com.calvitec.mvvm.utils.net.OkHttpCertUtils
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Request

/**
 * 用于下载文件的辅助类
 */
class DownloadToOutputStream(
    val scope: CoroutineScope,
    val url: String,
    val outputStream: OutputStream
) {
    /**
     * Invoked on the downloading thread after each chunk is written, then once more with 100 when
     * the copy finishes while the scope is still active.
     */
    private var progressListener: ((scope: CoroutineScope, downloadByteSize: Long, totalByteSize: Long, progress: Float) -> Unit)? =
        null
    private var completeListener: ((scope: CoroutineScope) -> Unit)? = null
    private var errorListener: ((Throwable) -> Unit)? = null
    /**
     * Kept so that cancel() can abort the request while it is in progress.
     */
    private var downloadCall: Call? = null

    /** Set when reading the body failed midway, whose error the body has already reported. */
    @Volatile
    private var readFailed = false

    fun start() {
        // execute() blocks, so calls from the main thread are moved onto a coroutine thread; other
        // threads run the download directly, using the given scope.
        if (isMainThread()) {
            scope.launchOnThread {
                startDownload(this)
            }
        } else {
            startDownload(scope)
        }
    }

    private fun startDownload(coroutineScope: CoroutineScope) {
        var inputStream: InputStream? = null
        var len = 0
        try {
            val client = OkHttpCertUtils.createCertOkHttpBuilder()
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(5, TimeUnit.MINUTES)
                .addNetworkInterceptor { chain ->
                    //包装响应体并返回
                    val originalResponse = chain.proceed(chain.request())
                    // The body is wrapped in ProgressResponseBody, and that wrapper's error
                    // callback is routed to onError.
                    val newBody = originalResponse.body?.let {
                        ProgressResponseBody(it) { error ->
                            readFailed = true
                            onError(error)
                        }
                    }
                    return@addNetworkInterceptor originalResponse.newBuilder()
                        .body(newBody)
                        .build()
                }
                .build()
            val downRequest = Request.Builder()
                .url(url)
                .build()

            downloadCall = client.newCall(downRequest)
            val response = downloadCall?.execute()
            // Any status other than 200, including a null response, is reported as an error and
            // skips completion; the finally block still closes the streams.
            if (response?.code != 200) {
                onError(Exception("httpError:code:" + response?.code + ",message:" + response?.message))
                response?.close()
                return
            }

            val responseBody = response?.body
            inputStream = responseBody?.byteStream()
            if (inputStream == null) {
                return
            }
            val total: Long = responseBody?.contentLength() ?: 0
            val data = ByteArray(1024)

            var downloadSize: Long = 0

            // Copies in 1024-byte chunks until read returns no more bytes or the scope stops being
            // active; for example, a 2500-byte body takes writes of 1024, 1024 and 452 bytes.
            while ((inputStream.read(data).also { len = it } > 0) && coroutineScope.isActive) {
                outputStream.write(data, 0, len)

                downloadSize += len.toLong()
                progressListener?.invoke(
                    coroutineScope,
                    downloadSize,
                    total,
                    // an unknown length (-1) gives 0 until the end
                    if (total > 0) downloadSize * 100.0f / total else 0f
                )
            }

            // If the scope was cancelled, the final 100 progress call and the completion callback
            // are both skipped.
            if (coroutineScope.isActive) {
                progressListener?.invoke(coroutineScope, downloadSize, total, 100.0f)
                completeListener?.invoke(coroutineScope)
            }

        } catch (e: Throwable) {
            if (!readFailed) onError(e)
        } finally {
            // A failure while closing is only printed in debug builds and never reaches the error
            // listener.
            try {
                inputStream?.close()
                outputStream.flush()
                outputStream.close()
            } catch (e2: Throwable) {
                if (MvvmConf.isDebug) {
                    e2.printStackTrace()
                }
            }

            if (MvvmConf.isDebug) {
                val tag = this.javaClass.name
                val msg = "关闭输出流"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.i(msg)
                } else {
                    Log.i(tag, msg)
                }
            }
        }
    }

    private fun onError(e: Throwable) {
        if (MvvmConf.isDebug) {
            e.printStackTrace()
        }

        // The error listener always runs on the main thread through mainHandler, while progress
        // and completion run on the downloading thread.
        errorListener?.let { listener ->
            mainHandler.post {
                listener(e)
            }
        }
    }

    /**
     * 取消下载
     */
    fun cancel() {
        // Cancelling the Call can make a blocked execute or read fail with an exception, which
        // goes to onError; cancelling the scope stops the loop between chunks.
        downloadCall?.cancel()
        scope.cancel()
    }

    /**
     * 设置异常回调，位于主线程
     *
     * @param listener (e: [Throwable]) -> Unit
     */
    fun setOnErrorListener(listener: ((Throwable) -> Unit)?) {
        this.errorListener = listener
    }

    /**
     * 设置进度监听，运行于协程线程
     *
     * @param listener ([CoroutineScope], downloadByteSize: [Long], totalByteSize: [Long], progress: [Float]) -> Unit
     */
    fun setOnProgressListener(listener: ((scope: CoroutineScope, downloadByteSize: Long, totalByteSize: Long, progress: Float) -> Unit)?) {
        this.progressListener = listener
    }

    /**
     * 设置下载完成监听，运行于协程线程
     *
     * @param listener ([CoroutineScope]) -> Unit
     */
    fun setOnCompleteListener(listener: ((scope: CoroutineScope) -> Unit)?) {
        completeListener = listener
    }
}
