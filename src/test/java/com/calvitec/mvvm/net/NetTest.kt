/*
 * Checks the network helpers against MockWebServer. awaitHttp suspends on a request and parses the
 * JSON reply into a reified type, with form and JSON body builders supplying the request body.
 * Retrofit API factories use the library's Gson and report every parse to a callback.
 * SimpleCookieJar persists cookies, and the OkHttp builder reads MvvmConf flags. Because those
 * flags are global, reset runs after each test so trust-all, cookie or cache settings from one
 * test do not shape another test's client.
 */
package com.calvitec.mvvm.net

import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.utils.net.OkHttpCertUtils
import com.calvitec.mvvm.utils.net.SimpleCookieJar
import com.calvitec.mvvm.utils.net.awaitHttp
import com.calvitec.mvvm.utils.net.createRetrofitApi
import com.calvitec.mvvm.utils.net.createRetrofitApiWithResultCall
import com.calvitec.mvvm.utils.net.getStringBody
import com.calvitec.mvvm.utils.net.sendAsync
import com.calvitec.mvvm.utils.net.toRequestFormBody
import com.calvitec.mvvm.utils.net.toRequestJsonBody
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.waitUntil
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET
import java.io.File

/**
 * A data class, so parsed replies can be compared with equals.
 */
data class User(val id: Int, val name: String)

/**
 * A single GET on "user", resolved against the base URL given to the factory.
 */
interface UserApi {
    @GET("user")
    fun user(): Call<User>
}

@RunWith(RobolectricTestRunner::class)
class NetTest {

    @After
    fun reset() {
        MvvmConf.enableOkHttpTrustAllCertificates = false
        MvvmConf.enableOkHttpCookieJar = false
        MvvmConf.okHttpCacheSize = 0
    }

    @Test
    fun awaitHttpParsesJsonAndGenericListsAndSendsBodies() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"id":1,"name":"a"}"""))
            server.enqueue(MockResponse().setBody("""[{"id":2,"name":"b"}]"""))
            server.enqueue(MockResponse().setBody("ok"))
            // When given a body, awaitHttp sends it; the map {"k": "v"} is form-encoded as "k=v".
            assertEquals(User(1, "a"), server.url("/u").toString().awaitHttp<User>(mapOf("k" to "v").toRequestFormBody()))
            // With checkRealType the generic element type is kept, so list[0] compares equal to a
            // User.
            val list = server.url("/l").toString().awaitHttp<List<User>>(User(9, "z").toRequestJsonBody(), checkRealType = true)
            assertEquals(User(2, "b"), list[0])
            // takeRequest returns requests in arrival order, so the form request comes first and
            // the JSON one second.
            assertEquals("k=v", server.takeRequest().body.readUtf8())
            val json = server.takeRequest()
            assertEquals("""{"id":9,"name":"z"}""", json.body.readUtf8())
            assertTrue(json.getHeader("Content-Type")!!.startsWith("application/json"))
            val response = OkHttpClient().newCall(Request.Builder().url(server.url("/s")).build()).execute()
            assertEquals("ok", response.getStringBody())
        }
    }

    @Test
    fun anEmptyErrorResponseThrowsItsStatusMessage() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            // A 500 with an empty body throws, and the message is MockWebServer's reason phrase
            // "Server Error".
            val error = runCatching { runBlocking { server.url("/e").toString().awaitHttp<User>() } }.exceptionOrNull()
            assertEquals("Server Error", error!!.message)
        }
    }

    @Test
    fun retrofitApisParseThroughTheLibrarysGsonAndReportEachParse() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"id":3,"name":"c"}"""))
            server.enqueue(MockResponse().setBody("""not json"""))
            server.enqueue(MockResponse().setBody("""{"id":4,"name":"d"}"""))
            val parses = mutableListOf<Pair<User?, Throwable?>>()
            // The callback receives each parse outcome, as a bean or an error, and the test
            // records it as a pair.
            val api = createRetrofitApiWithResultCall<UserApi, User?>(server.url("/").toString()) { bean, error, _ -> parses += bean to error }
            assertEquals(User(3, "c"), api.user().execute().body())
            // "not json" fails to parse, so execute throws and the callback records the error as
            // the second entry.
            assertTrue(runCatching { api.user().execute() }.isFailure)
            assertEquals(User(3, "c"), parses[0].first)
            assertTrue(parses[1].second != null)
            var async: User? = null
            // sendAsync hands the parsed body to the success lambda asynchronously, hence the
            // waitUntil.
            createRetrofitApi<UserApi>(server.url("/").toString()).user().sendAsync({ async = it })
            waitUntil { async != null }
            assertEquals(User(4, "d"), async)
        }
    }

    @Test
    fun cookieJarKeepsCookiesPerHostAndReloadsThemAfterARestart() {
        val url = "http://127.0.0.1/".toHttpUrl()
        val cookie = Cookie.parse(url, "session=abc; Path=/")!!
        // Saved by one jar and loaded by a fresh one, so cookies outlive the instance that stored
        // them.
        SimpleCookieJar().saveFromResponse(url, listOf(cookie))
        val reloaded = SimpleCookieJar().loadForRequest(url)
        assertEquals(listOf("session=abc"), reloaded.map { "${it.name}=${it.value}" })
        val jar = SimpleCookieJar()
        fun stored() = jar.loadForRequest(url).map { "${it.name}=${it.value}" }.toSet()
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "lang=en; Path=/")!!))
        assertEquals(setOf("session=abc", "lang=en"), stored())
        // A cookie with an existing name replaces the old value, and cookies with other names are
        // kept.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=new; Path=/")!!))
        assertEquals(setOf("lang=en", "session=new"), stored())
        assertTrue(SimpleCookieJar().loadForRequest("http://localhost/".toHttpUrl()).isEmpty())
    }

    @Test
    fun certUtilsApplyTheOkHttpSettings() {
        // A self-signed certificate for localhost that the default client has no reason to trust.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val serverCerts = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        MockWebServer().use { server ->
            server.useHttps(serverCerts.sslSocketFactory(), false)
            server.enqueue(MockResponse().setBody("secure"))
            val url = server.url("/")
            // With default settings the TLS handshake fails, so the call throws.
            assertTrue(runCatching { OkHttpCertUtils.createCertOkHttpBuilder().build().newCall(Request.Builder().url(url).build()).execute() }.isFailure)
            MvvmConf.enableOkHttpTrustAllCertificates = true
            MvvmConf.enableOkHttpCookieJar = true
            // The flags are set before createCertOkHttpBuilder, and the client built afterwards
            // shows trust-all, the cookie jar and a 1 MiB cache all applied.
            MvvmConf.okHttpCacheSize = 1024 * 1024
            val client = OkHttpCertUtils.createCertOkHttpBuilder().build()
            assertEquals("secure", client.newCall(Request.Builder().url(url).build()).execute().body!!.string())
            assertTrue(client.cookieJar is SimpleCookieJar)
            assertEquals(1024 * 1024L, client.cache!!.maxSize())
        }
    }
}
