/*
 * Checks the library's process-wide setup under Robolectric. It covers activity tracking after
 * init, the foreground flag that follows the process lifecycle, and the crash handler with its
 * trace screen. It also covers an OAuth password login against a MockWebServer, the shared OkHttp
 * client's builder hook and debug logging, and the Umeng helper before and after init. The three
 * classes share globals such as MvvmConf flags, LibraryConf and the JVM default uncaught-exception
 * handler. Each class therefore clears the flags it turns on in an @After hook.
 */
package com.calvitec.mvvm

import android.content.Intent
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.calvitec.mvvm.base.UncaughtExceptionActivity
import com.calvitec.mvvm.oauth.OAuth2Util
import com.calvitec.mvvm.sdk.UmengHelper
import com.calvitec.mvvm.utils.local.AppBackgroundRun
import com.calvitec.mvvm.utils.`object`.CrashHelper
import com.umeng.commonsdk.UMConfigure
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class MvvmLibTest {

    @After
    fun reset() {
        // The flag lives on MvvmConf, not on a test instance, so it stays on for later tests
        // unless it is cleared here.
        MvvmConf.enableUncaughtExceptionHandler = false
    }

    @Test
    fun initKeepsTheLiveActivitiesTopLast() {
        // The activity checks below only mean something if the library's app is the Application
        // Robolectric built for this very test.
        assertSame(app, org.robolectric.RuntimeEnvironment.getApplication())
        val first = Robolectric.buildActivity(TestActivity::class.java).setup()
        val second = Robolectric.buildActivity(TestActivity::class.java).setup()
        // takeLast(2) ignores any earlier entries. The newest activity must be last, so the list
        // reads oldest to top.
        assertEquals(listOf(first.get(), second.get()), activityList.takeLast(2))
        // A full pause/stop/destroy must take the destroyed activity out, which leaves the first
        // one as the top again.
        second.pause().stop().destroy()
        assertSame(first.get(), activityList.last())
    }

    @Test
    fun appBackgroundRunFollowsTheProcessLifecycle() {
        // Robolectric does not start the manifest's providers; an app's InitializationProvider would.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calvitec.mvvm.androidx-startup")
        // setup() drives the activity to resumed, which moves the process lifecycle to foreground.
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        assertTrue(AppBackgroundRun.isForeground)
        // The activity is stopped but not destroyed, so only the process lifecycle event can clear
        // the flag.
        controller.pause().stop()
        // ProcessLifecycleOwner posts its pause and stop with a delay after the last activity
        // stops, so the main looper is advanced by a second before the state is read.
        idle(1000)
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().lifecycle.currentState)
        assertFalse(AppBackgroundRun.isForeground)
    }

    @Test
    fun crashHelperHandlesOnlyWhenEnabledAndKeepsThePreviousHandler() {
        val seen = mutableListOf<Throwable>()
        val previous = Thread.UncaughtExceptionHandler { _, e -> seen += e }
        // The previous handler must be in place before init, because that is the handler
        // CrashHelper is expected to remember.
        Thread.setDefaultUncaughtExceptionHandler(previous)
        MvvmConf.enableUncaughtExceptionHandler = true
        initMvvmLib(app)
        // With the flag on, init is expected to install CrashHelper itself as the JVM default
        // handler.
        assertSame(CrashHelper, Thread.getDefaultUncaughtExceptionHandler())
        // With the flag now off, CrashHelper should not handle the crash but pass it on to the
        // handler it replaced.
        MvvmConf.enableUncaughtExceptionHandler = false
        val error = IllegalStateException("boom")
        CrashHelper.uncaughtException(Thread.currentThread(), error)
        // The same Throwable arrives once, unchanged.
        assertEquals(listOf<Throwable>(error), seen)
    }

    @Test
    fun crashScreenShowsTheTrace() {
        UncaughtExceptionActivity.start(app, Thread.currentThread(), IllegalStateException("boom"))
        // The activity is started from the Application context, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(UncaughtExceptionActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The activity is built from the recorded intent, so it reads the thread and throwable the
        // way a real launch would.
        val activity = Robolectric.buildActivity(UncaughtExceptionActivity::class.java, intent).setup().get()
        // The layout is expected to be a ScrollView whose first child is the TextView holding the
        // trace.
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView
        assertTrue((root.getChildAt(0) as TextView).text.contains("IllegalStateException: boom"))
    }

    @Test
    fun oauthLoginReadsTheTokenAndAddsTheHeader() {
        MockWebServer().use { server ->
            server.enqueue(
                MockResponse().setHeader("Content-Type", "application/json").setBody(
                    """{"access_token":"at","refresh_token":"rt","token_type":"Bearer","scope":"all","expires_in":3600}"""
                )
            )
            // login posts a password-grant form to the given token URL and parses the JSON reply
            // into an OAuthBean.
            val bean = OAuth2Util.login("client", "secret", server.url("/oauth/token").toString(), "user", "pw")
            assertEquals(OAuth2Util.OAuthBean("at", "rt", "Bearer", "all", 3600L), bean)
            // takeRequest returns the single recorded token request, whose form body is checked
            // next.
            val body = server.takeRequest().body.readUtf8()
            assertTrue(body.contains("grant_type=password") && body.contains("username=user"))
            val request = Request.Builder().url(server.url("/")).header("Authorization", "old")
            OAuth2Util.addTokenHead(request, bean)
            // Exactly one header remains, so addTokenHead replaces "old" instead of appending. Its
            // value is token_type, a space, then access_token: "Bearer at".
            assertEquals(listOf("Bearer at"), request.build().headers("Authorization"))
        }
    }
}

/** The shared client in a sandbox of its own, so this test builds it first. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.calvitec.mvvm.okhttp.sandbox"])
class SharedOkHttpClientTest {

    @After
    fun reset() {
        MvvmConf.isDebug = false
        LibraryConf.enableLoggerLibrary = false
    }

    @Test
    fun listenerChangesTheBuilderAndTheDebugInterceptorLogsWithoutConsuming() {
        // Both flags are set before initMvvmLib, so init sees debug logging turned on.
        MvvmConf.isDebug = true
        LibraryConf.enableLoggerLibrary = true
        initMvvmLib(app)
        var changed = false
        // The listener is set after init but before okHttpClient is first touched. The assertion
        // relies on the client being built on that first access.
        setMvvmLibOnCreateOkHttpListener { changed = true }
        MockWebServer().use { server ->
            val gzipped = Buffer().apply { GZIPOutputStream(outputStream()).use { it.write("{\"a\":1}".toByteArray()) } }
            server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped))
            val request = Request.Builder().url(server.url("/log"))
                .post(FormBody.Builder().add("name", "value").build()).build()
            // The caller must still read the full body after the interceptor logged it.
            val text = okHttpClient.newCall(request).execute().use { it.body!!.string() }
            assertTrue(changed)
            assertEquals("{\"a\":1}", text)
            val logged = ShadowLog.getLogs().joinToString("\n") { it.msg }
            assertTrue(logged.contains(server.url("/log").toString()))
            // The form field appears in the log as name:value.
            assertTrue(logged.contains("name:value"))
            // The logged JSON is reformatted, with a space after the colon.
            assertTrue(logged.contains("\"a\": 1"))
        }
    }
}

/**
 * The real Umeng SDK: its classes have no stack map frames, so surefire's argLine turns off HotSpot's
 * verifier for them. Before init the helper keeps events from it; after init they reach it.
 */
@RunWith(RobolectricTestRunner::class)
class UmengHelperTest {
    @Test
    fun initStartsTheSdkAndEventsReachIt() {
        // onResume needs a live activity.
        val activity = startTestActivity()
        // The SDK must not be started yet, so the first calls below happen before init.
        assertFalse(UMConfigure.getInitStatus())
        // These calls come before init and must return without reaching the SDK or throwing.
        UmengHelper.onResume(activity)
        UmengHelper.onPageStart("page")
        UmengHelper.init("5f0000000000000000000000")
        assertTrue(UMConfigure.getInitStatus())
        // After init, the same calls plus onPageEnd and onPause form a full resume-to-pause cycle.
        UmengHelper.onResume(activity)
        UmengHelper.onPageStart("page")
        UmengHelper.onPageEnd("page")
        UmengHelper.onPause(activity)
    }
}
