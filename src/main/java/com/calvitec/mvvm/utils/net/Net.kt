/*
 * Wraps OkHttp calls as suspend functions and decodes their JSON replies with Gson. The awaitHttp
 * entry points on String, URL, HttpUrl or a Request.Builder pick GET or POST, let the caller
 * adjust the builder, then call awaitHttpResult. That function waits for the Response through
 * awaitHttpResponse and parses it with fromJson. Cancelling the waiting coroutine cancels the
 * underlying Call. The remaining helpers build form or JSON request bodies and read a response
 * back as text.
 */
package com.calvitec.mvvm.utils.net

import com.google.gson.reflect.TypeToken
import com.calvitec.mvvm.base.livedata.isMainThread
import com.calvitec.mvvm.gson
import com.calvitec.mvvm.okHttpClient
import com.calvitec.mvvm.utils.toJsonString
import java.io.BufferedReader
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.readText
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

suspend fun Request.awaitHttpResponse(
    client: OkHttpClient = okHttpClient,
    callBlock: (Call) -> Unit = {
        //no op.
    },
): Response {
    return suspendCancellableCoroutine { continuation ->
        val request = this
        // callBlock gets the Call before it is started, so a caller can hold on to it, for example
        // to cancel it later.
        val call = client.newCall(request).apply(callBlock)
        continuation.invokeOnCancellation { call.cancel() }
        // On the main thread the call is enqueued on OkHttp's dispatcher, because execute() would
        // block the main thread. On any other thread, execute() blocks the current thread until
        // the response arrives.
        if (isMainThread()) {
            //防止主线程直接报错，改成异步
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response)
                }
            })
        } else {
            try {
                continuation.resume(call.execute())
            } catch (e: Throwable) {
                continuation.resumeWithException(e)
            }
        }
    }
}

suspend inline fun <reified T> Request.awaitHttpResult(
    client: OkHttpClient = okHttpClient,
    checkRealType: Boolean = false,
    noinline callBlock: (Call) -> Unit = {
        //no op.
    },
): T = awaitHttpResponse(client, callBlock).fromJson(checkRealType)

inline fun <reified T> Response.fromJson(
    checkRealType: Boolean = false,
): T {
    // string() consumes the whole body, so the Response body cannot be read again afterwards. A
    // null or blank body throws an Exception carrying the HTTP status message.
    val bodyStr = body?.string()
    if (bodyStr.isNullOrBlank()) {
        throw Exception(message)
    }
    // TypeToken keeps the full generic type, such as List<User>, while T::class.java erases it to
    // List, which makes Gson fill the list with map objects. When T has no type arguments, the
    // cast yields null and the erased class is used.
    val realClassType =
        if (checkRealType) object : TypeToken<T>() {}.type as? ParameterizedType else null
    return if (realClassType == null) gson.fromJson(bodyStr, T::class.java)
    else gson.fromJson(bodyStr, realClassType)
}

suspend inline fun <reified T> String.awaitHttp(
    requestBody: RequestBody? = null,
    client: OkHttpClient = okHttpClient,
    checkRealType: Boolean = false,
    noinline callBlock: (Call) -> Unit = {
        //no op.
    },
    requestBuildBlock: (Request.Builder) -> Request.Builder = {
        //no op. 用来设置默认Request其它参数，链式
        it
    },
): T {
    val builder = Request.Builder().url(this)
    // A non-null body makes the request a POST; without one it is a GET.
    if (requestBody != null) builder.post(requestBody) else builder.get()
    // The block's return value is ignored, so it must change the builder in place rather than
    // return a new one.
    requestBuildBlock(builder)
    return builder.build().awaitHttpResult(client, checkRealType, callBlock)
}

suspend inline fun <reified T> URL.awaitHttp(
    requestBody: RequestBody? = null,
    client: OkHttpClient = okHttpClient,
    checkRealType: Boolean = false,
    noinline callBlock: (Call) -> Unit = {
        //no op.
    },
    requestBuildBlock: (Request.Builder) -> Request.Builder = {
        //no op. 用来设置默认Request其它参数，链式
        it
    },
): T {
    val builder = Request.Builder().url(this)
    if (requestBody != null) builder.post(requestBody) else builder.get()
    requestBuildBlock(builder)
    return builder.build().awaitHttpResult(client, checkRealType, callBlock)
}

suspend inline fun <reified T> HttpUrl.awaitHttp(
    requestBody: RequestBody? = null,
    client: OkHttpClient = okHttpClient,
    checkRealType: Boolean = false,
    noinline callBlock: (Call) -> Unit = {
        //no op.
    },
    requestBuildBlock: (Request.Builder) -> Request.Builder = {
        //no op. 用来设置默认Request其它参数，链式
        it
    },
): T {
    val builder = Request.Builder().url(this)
    if (requestBody != null) builder.post(requestBody) else builder.get()
    requestBuildBlock(builder)
    return builder.build().awaitHttpResult(client, checkRealType, callBlock)
}

suspend inline fun <reified T> awaitHttp(
    build: Request.Builder,
    requestBody: RequestBody? = null,
    client: OkHttpClient = okHttpClient,
    checkRealType: Boolean = false,
    noinline callBlock: (Call) -> Unit = {
        //no op.
    },
    requestBuildBlock: (Request.Builder) -> Request.Builder = {
        //no op. 用来设置默认Request其它参数，链式
        it
    },
): T {
    // The passed builder is changed directly, so reusing it later keeps the method and body set
    // here.
    val builder = build
    if (requestBody != null) builder.post(requestBody) else builder.get()
    requestBuildBlock(builder)
    return builder.build().awaitHttpResult(client, checkRealType, callBlock)
}

//上传表单数据(Post表单请求参数)
fun HashMap<String, String>.toRequestFormBody(): RequestBody {
    val formBody = FormBody.Builder()
    // Each entry becomes one form field, sent in the map's iteration order.
    forEach {
        val key = it.key
        val value = it.value
        formBody.add(key, value)
    }
    formBody.build()
    return formBody.build()
}

//上传表单数据(Post表单请求参数)
fun Map<String, String>.toRequestFormBody(): RequestBody {
    val formBody = FormBody.Builder()
    forEach {
        val key = it.key
        val value = it.value
        formBody.add(key, value)
    }
    formBody.build()
    return formBody.build()
}

//上传JSON数据
fun Any.toRequestJsonBody(): RequestBody {
    // A String is sent unchanged and is treated as already being JSON; any other object is
    // serialized with toJsonString.
    val json = if (this is String) this else toJsonString()
    return json.toRequestBody("application/json".toMediaTypeOrNull())
}

//网络请求返回
fun ResponseBody?.getStringBody(): String? {
    this ?: return null
    // charStream decodes the bytes with the charset from the Content-Type header and reads the
    // body to its end.
    return use { BufferedReader(charStream()).readText() }
}

//网络请求返回
fun Response?.getStringBody(): String? {
    this ?: return null
    // Returns null when either the response or its body is null.
    return body?.getStringBody()
}
