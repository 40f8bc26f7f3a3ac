/*
 * Fetches an OAuth2 token with Apache Oltu and turns it into an Authorization header on OkHttp
 * requests. login builds a body-encoded token request from the client credentials, username and
 * password. It sends the request through an OAuthClient backed by OAuthOkHttpClient, copies the
 * response fields into an OAuthBean and shuts the client down. addTokenHead writes that bean into
 * a request builder, and the private interceptor applies it to every request made by a builder
 * while a token is present.
 */
package com.calvitec.mvvm.oauth

import androidx.annotation.WorkerThread
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.apache.oltu.oauth2.client.OAuthClient
import org.apache.oltu.oauth2.client.request.OAuthClientRequest
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse
import org.apache.oltu.oauth2.common.message.types.GrantType

object OAuth2Util {

    /**
     * This call blocks on the network, so it must run off the main thread. If accessToken returns
     * null, every field of the returned bean is null rather than an exception being thrown.
     */
    @WorkerThread
    fun login(
        clientId: String,//客服端ID
        secret: String,//secret
        tokenUrl: String?,//获取token的url
        phoneStr: String?,//账号
        pswStr: String?,//密码
        grantType: GrantType = GrantType.PASSWORD//验证模式
    ): OAuthBean {
        //创建Oauth2 请求
        val request = OAuthClientRequest
            .tokenLocation(tokenUrl)//请求地址
            .setClientId(clientId)
            .setClientSecret(secret)
            //这几个是必须的，不然毫无意义
            //由服务器决定设置哪些
            .setUsername(phoneStr)
            .setPassword(pswStr)
            //客服端校验，这里是输入密码
            .setGrantType(grantType)
            .buildBodyMessage()
        //传入自定义网络框架
        val client = OAuthClient(OAuthOkHttpClient())
        //获取token，以 OAuthJSONAccessTokenResponse 为例
        val accessTokenResponse: OAuthJSONAccessTokenResponse? = client
            .accessToken(
                //设置请求
                request
            )
        //保存token对象
        val oauthToken = OAuthBean(
            accessToken = accessTokenResponse?.accessToken,
            refreshToken = accessTokenResponse?.refreshToken,
            tokenType = accessTokenResponse?.tokenType,
            scope = accessTokenResponse?.scope,
            expiresIn = accessTokenResponse?.expiresIn
        )
        //结束请求
        client.shutdown()
        return oauthToken
    }

    /**
     * Every field is nullable because each is copied from the response with a safe call.
     */
    data class OAuthBean(
        var accessToken: String?,
        var refreshToken: String?,
        var tokenType: String?,
        var scope: String?,
        var expiresIn: Long?,
    )


    @Deprecated("测试使用")
    private fun addInterceptor(builder: OkHttpClient.Builder?, tokenResponse: OAuthBean) {
        builder?.apply {
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    //获取okhttp reqeust
                    var request = chain.request()
                    // With no token the request goes on unchanged; otherwise it is rebuilt with a
                    // fresh Authorization header.
                    return if (tokenResponse.accessToken == null) {
                        chain.proceed(request)
                    } else {
                        //重建request
                        val newBuilder = request.newBuilder()
                        addTokenHead(newBuilder, tokenResponse)
                        request = newBuilder.build()
                        chain.proceed(request)
                    }
                }
            })
        }
    }

    /**
     * The header value joins tokenType and accessToken with a space, so "Bearer" and "abc" give
     * "Bearer abc".
     */
    fun addTokenHead(request: Request.Builder, tokenResponse: OAuthBean?) {
        // A null bean leaves the builder untouched, so no header is removed or added.
        tokenResponse ?: return
        //清除原有的Authorization
        //这里防止有些其他请求已经携带了token，需要更换，否则会携带上两个错误的token去鉴权
        request.removeHeader("Authorization")
        //添加最新的token
        //格式 Authorization: "后端项目的token开头 存储的token");
        //eg: Authorization: Bearer ${tokenResponse.accessToken}
        request.addHeader(
            "Authorization",
            "${tokenResponse.tokenType} ${tokenResponse.accessToken}"
        )
    }

}
