/*
 * Wraps an OkHttp ResponseBody so that every read of its bytes passes through a ForwardingSource,
 * which counts the bytes and hands any read failure to onError before rethrowing it. Content type
 * and length are passed through unchanged.
 */
package com.calvitec.mvvm.utils.download

import com.calvitec.mvvm.MvvmConf

import java.io.IOException

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import okio.Source

class ProgressResponseBody(private val responseBody: ResponseBody, val onError: (Throwable) -> Unit) : ResponseBody() {

    /**
     * Built once at construction, so every source() call returns the same buffered stream over the
     * counting wrapper.
     */
    private val bufferedSource = source(responseBody.source()).buffer()

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun source(): BufferedSource {
        return bufferedSource
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                return try {
                    val bytesRead = super.read(sink, byteCount)
                    // The -1 returned at end of stream is not added to the running count.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                    bytesRead
                }catch (t:Throwable){
                    if (MvvmConf.isDebug) { t.printStackTrace() }
                    onError(t)
                    // thrown on, so a cut body is not taken for its end
                    throw t
                }

            }
        }
    }
}
