/*
 * Drives WebViewHelperActivity under Robolectric. A host activity starts it through the Builder,
 * the started intent is taken from the host's shadow, and that intent is replayed into a real
 * activity instance. The tests then call the web view's shadowed chrome client, web client and
 * download listener directly, as the page would. This checks loading, title and progress relay,
 * image interception, back navigation and the confirm-then-enqueue download flow. Every test goes
 * through startHelper, so the builder values set there (URL, red status bar, cookie, top button)
 * are what the assertions compare against.
 */
package com.calvitec.mvvm.base

import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvitec.mvvm.app
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.startTestActivity
import com.calvitec.mvvm.widget.BaseWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewHelperActivityTest {

    /**
     * The loadIt value is what the setOnWebView callback returns, and the first test shows that
     * this value decides whether the URL is loaded at all. When a title view is given, it is
     * handed to setShowTitleView so that received page titles land in it.
     */
    private fun startHelper(loadIt: Boolean, title: TextView? = null): WebViewHelperActivity {
        val host = startTestActivity()
        WebViewHelperActivity.Builder()
            .setUrl("http://127.0.0.1/page")
            .setStatusBarColor(Color.RED)
            .setShowTitleView(title)
            .setNeedAutoTopButton(true)
            .setCookie("a=b")
            .setOnWebView { loadIt }
            .start(host)
        // Builder.start only asks the host to start an activity. Robolectric records that intent
        // instead of launching it, so it is taken here and used to build and set up the helper
        // with the same extras.
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(WebViewHelperActivity::class.java, intent).setup().get()
    }

    /**
     * The !! makes a test fail at once if the helper's layout has no helperWebView.
     */
    private fun WebViewHelperActivity.webView() = findViewById<BaseWebView>(com.calvitec.mvvm.R.id.helperWebView)!!

    @Test
    fun pageLoadsOnlyWhenSetOnWebViewReturnsTrueAndTitleFollowsThePage() {
        val title = TextView(app)
        val activity = startHelper(true, title)
        val webView = activity.webView()
        assertEquals("http://127.0.0.1/page", shadowOf(webView).lastLoadedUrl)
        assertEquals(Color.RED, activity.window.statusBarColor)
        assertTrue(webView.swipeRefreshLayout is SwipeRefreshLayout)
        // Each chrome client call stands in for the page reporting a title or load progress, and
        // the title TextView and the helperPb bar must each follow.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Page title")
        assertEquals("Page title", title.text)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, activity.findViewById<android.widget.ProgressBar>(com.calvitec.mvvm.R.id.helperPb)!!.progress)
        // When setOnWebView returns false nothing is loaded, so the shadow records no URL at all.
        assertNull(shadowOf(startHelper(false).webView()).lastLoadedUrl)
        // A gif is skipped on its own: the page is not stopped
        var stopped = false
        // A web view whose stopLoading only sets a flag, so the test can see whether the client
        // tries to halt the page when a gif resource appears.
        val probe = object : android.webkit.WebView(activity) { override fun stopLoading() { stopped = true } }
        val client = shadowOf(webView).webViewClient
        client.onLoadResource(probe, "http://127.0.0.1/a.gif")
        assertFalse(stopped)
        // For a gif the client returns a response with null data rather than null, so the image is
        // replaced by nothing; for a png it returns null, which lets the web view fetch it
        // normally.
        val gif = client.shouldInterceptRequest(probe, request("http://127.0.0.1/a.gif"))
        assertNull(gif!!.data)
        assertNull(client.shouldInterceptRequest(probe, request("http://127.0.0.1/a.png")))
    }

    /**
     * A minimal sub-resource GET with no headers; only the URL changes between calls.
     */
    private fun request(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun backGoesThroughHistoryAndFinishClosesIt() {
        val activity = startHelper(true)
        val webView = activity.webView()
        // With history available, a back press must go back one page (one goBack call) and leave
        // the activity open.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(!activity.isFinishing)
        // finish is called on the companion, not on the instance, and still finishes the running
        // helper.
        WebViewHelperActivity.finish()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDownloadAsksThenEnqueuesTheDecodedFileName() {
        // Granted first so the download path is not held up by a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startHelper(true)
        val webView = activity.webView()
        // Without a Content-Disposition the name comes from the URL path, percent-decoded
        // ("my%20file.pdf" gives "my file.pdf"). A quoted filename in the header is taken as
        // written, so "100%off.pdf" is left undecoded.
        assertEquals("my file.pdf", activity.getFileName("http://127.0.0.1/my%20file.pdf", "", "application/pdf"))
        assertEquals("100%off.pdf", activity.getFileName("http://127.0.0.1/x", "attachment; filename=\"100%off.pdf\"", "application/pdf"))
        // A download start only shows a confirm dialog; the request reaches DownloadManager after
        // the positive button is clicked and the looper idles.
        shadowOf(webView).downloadListener.onDownloadStart("http://127.0.0.1/doc.pdf", "ua", "", "application/pdf", 2048)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(manager).getRequest(0)
        assertEquals("http://127.0.0.1/doc.pdf", shadowOf(request).uri.toString())
        // Marking the queued request successful and broadcasting completion makes the activity
        // toast the file name from the URL followed by a fixed suffix.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(android.content.Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        assertEquals("doc.pdf 下载完成", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
