/*
 * Turns an Oltu request into one blocking OkHttp call and hands the response's text, content type,
 * code and headers to Oltu's response factory, which builds the requested response class.
 */
package com.calvitec.mvvm.oauth

import com.calvitec.mvvm.okHttpClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.oltu.oauth2.client.HttpClient
import org.apache.oltu.oauth2.client.request.OAuthClientRequest
import org.apache.oltu.oauth2.client.response.OAuthClientResponse
import org.apache.oltu.oauth2.client.response.OAuthClientResponseFactory
import org.apache.oltu.oauth2.common.OAuth
import org.apache.oltu.oauth2.common.exception.OAuthSystemException
import java.io.IOException

/**
 * Oltu's HttpClient over OkHttp (the library's shared client by default).
 */
class OAuthOkHttpClient(private val client: OkHttpClient = okHttpClient) : HttpClient {

    override fun <T : OAuthClientResponse> execute(
        request: OAuthClientRequest,
        headers: MutableMap<String, String>?,
        requestMethod: String?,
        responseClass: Class<T>
    ): T {
        // A null method means GET. The content type comes from the given headers, or else it is
        // URL-encoded form data.
        val method = requestMethod ?: OAuth.HttpMethod.GET
        val contentType = headers?.get(OAuth.HeaderType.CONTENT_TYPE) ?: OAuth.ContentType.URL_ENCODED
        // Only POST and PUT carry a body, because OkHttp rejects a body on GET. A missing body is
        // sent as an empty one.
        val body = if (method == OAuth.HttpMethod.POST || method == OAuth.HttpMethod.PUT) {
            (request.body ?: "").toRequestBody(contentType.toMediaTypeOrNull())
        } else {
            null
        }
        val builder = Request.Builder().url(request.locationUri).method(method, body)
        headers?.forEach { (name, value) -> builder.header(name, value) }
        // The request's own headers come second, and builder.header replaces earlier values, so
        // they win on equal names.
        request.headers?.forEach { (name, value) -> builder.header(name, value) }
        try {
            // use closes the response after its body has been read in full as a string.
            client.newCall(builder.build()).execute().use { response ->
                return OAuthClientResponseFactory.createCustomResponse(
                    response.body?.string(),
                    response.body?.contentType()?.toString(),
                    response.code,
                    response.headers.toMultimap(),
                    responseClass
                )
            }
        } catch (e: IOException) {
            // I/O failures reach Oltu as OAuthSystemException.
            throw OAuthSystemException(e)
        }
    }

    /**
     * Nothing is released here: the OkHttpClient is left as it is.
     */
    override fun shutdown() {}
}
