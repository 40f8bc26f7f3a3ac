/*
 * Builds Retrofit service proxies for an interface type and adds callback helpers to Call. The
 * first two builders always attach MyGsonConverterFactory with an optional result callback. The
 * custom builder leaves the client and converters to the caller's lambda. The Call extensions wrap
 * enqueue and execute.
 */
package com.calvitec.mvvm.utils.net

import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.okHttpClient
import com.calvitec.mvvm.utils.net.gson_adapter.MyGsonConverterFactory
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

inline fun <reified T> createRetrofitApi(
    baseUrl: String,
    client: OkHttpClient = okHttpClient
): T {
    // Bean is fixed to Any because no result callback is passed.
    return createRetrofitApiWithResultCall<T, Any>(baseUrl, client, null)
}

/**
 * resultCall 交给 MyGsonConverterFactory，用于回调解析结果
 */
inline fun <reified T, Bean> createRetrofitApiWithResultCall(
    baseUrl: String,
    client: OkHttpClient = okHttpClient,
    noinline resultCall: ((Bean, Throwable?, Any?) -> Unit)?
): T {
    val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(MyGsonConverterFactory.create(resultCall))
        .build()
    return retrofit.create(T::class.java)
}

inline fun <reified T> createCustomRetrofitApi(
    baseUrl: String,
    noinline builder: ((Retrofit.Builder) -> Unit)? = null
): T {
    val retrofitBuilder = Retrofit.Builder()
    // baseUrl is set before the lambda runs, so the lambda can override it. No client or converter
    // is added here.
    retrofitBuilder.baseUrl(baseUrl)
    if (builder != null) {
        builder(retrofitBuilder)
    }
    val retrofit = retrofitBuilder.build()
    return retrofit.create(T::class.java)
}

/**
 * retrofit2 扩展请求方法
 */
fun <T> Call<T>.sendAsync(success: (T) -> Unit, fail: ((Throwable?) -> Unit)? = null) {
    enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>?, t: Throwable?) {
            fail?.invoke(t)
            if (MvvmConf.isDebug) t?.printStackTrace()
        }

        override fun onResponse(call: Call<T>?, response: Response<T>?) {
            // let(success) yields Unit, so fail runs only when the body is null, which Retrofit
            // returns for non-2xx responses.
            response?.body()?.let(success) ?: fail?.let { it(Throwable("response.body is null")) }
        }
    })
}

fun <T> Call<T>.sendAsync(callback: Callback<T>) {
    enqueue(callback)
}

/**
 * Runs the request synchronously on the calling thread and returns the raw Response.
 */
fun <T> Call<T>.sendAwait(): Response<T> {
    return execute()
}
