/*
 * Reads each response body fully into text, parses it with the library's Gson into Retrofit's
 * target type and hands the outcome to the optional callback before returning it. Request bodies
 * are written as UTF-8 JSON.
 */
package com.calvitec.mvvm.utils.net.gson_adapter

import com.calvitec.mvvm.gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * A Retrofit converter over the library's Gson that reports each parse to [resultCall]: the parsed
 * bean (null on failure), the error (null on success) and the raw response text.
 */
class MyGsonConverterFactory<Bean> private constructor(
    private val resultCall: ((Bean, Throwable?, Any?) -> Unit)?
) : Converter.Factory() {

    companion object {
        fun <Bean> create(resultCall: ((Bean, Throwable?, Any?) -> Unit)? = null): MyGsonConverterFactory<Bean> =
            MyGsonConverterFactory(resultCall)
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> = Converter<ResponseBody, Any?> { body ->
        val text = body.use { it.string() }
        val result: Any? = try {
            gson.fromJson<Any?>(text, type)
        } catch (e: Exception) {
            // Failures reach the callback with a null bean, the exception and the raw text. The
            // exception is then rethrown, so Retrofit still reports the call as failed.
            @Suppress("UNCHECKED_CAST")
            resultCall?.invoke(null as Bean, e, text)
            throw e
        }
        @Suppress("UNCHECKED_CAST")
        resultCall?.invoke(result as Bean, null, text)
        result
    }

    /**
     * The value is serialized with its declared type, so generic types keep their type arguments.
     */
    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> = Converter<Any?, RequestBody> { value ->
        gson.toJson(value, type).toRequestBody("application/json; charset=UTF-8".toMediaType())
    }
}
