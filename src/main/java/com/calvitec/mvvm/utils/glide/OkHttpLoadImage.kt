package com.calvitec.mvvm.utils.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.calvitec.mvvm.mainHandler
import com.calvitec.mvvm.okHttpClient
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Glide's network loads go through OkHttp (the library's client) with a response body that
 * reports how much of each image has arrived: a registered [OnProgressListener] whose key is the
 * image's URL gets the progress (0..1) on the main thread.
 */
object OkHttpLoadImage {

    interface OnProgressListener {
        /** The URL whose progress this listener wants. */
        fun getKey(): String

        fun onProgress(progress: Float)
    }

    private val listeners = CopyOnWriteArrayList<OnProgressListener>()

    fun register(l: OnProgressListener?) {
        if (l != null && !listeners.contains(l)) listeners.add(l)
    }

    fun unRegister(l: OnProgressListener?) {
        listeners.remove(l)
    }

    private fun notifyProgress(url: String, progress: Float) {
        mainHandler.post {
            listeners.filter { it.getKey() == url }.forEach { it.onProgress(progress) }
        }
    }

    /** Wraps each response body so that reading it reports progress for the request's URL. */
    val progressInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        val body = response.body ?: return@Interceptor response
        response.newBuilder().body(ProgressBody(request.url.toString(), body)).build()
    }

    private class ProgressBody(private val url: String, private val body: ResponseBody) : ResponseBody() {
        private val source: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                var totalRead = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    val length = contentLength()
                    if (read == -1L) {
                        notifyProgress(url, 1f)
                    } else {
                        totalRead += read
                        if (length > 0) notifyProgress(url, totalRead.toFloat() / length)
                    }
                    return read
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }

    /**
     * Hands Glide's URL loads to OkHttp with the progress interceptor; declared in the manifest
     * as a GlideModule.
     */
    @Suppress("DEPRECATION")
    class ProgressGlideModule : com.bumptech.glide.module.GlideModule {
        override fun applyOptions(context: Context, builder: GlideBuilder) {}

        override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
            val client = okHttpClient.newBuilder().addInterceptor(progressInterceptor).build()
            registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
        }
    }
}
