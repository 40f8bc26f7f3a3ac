/*
 * Shows a web page in a BaseWebView inside its own activity, set up through Builder, whose setters
 * write into companion-object fields that initUi and initData then read. Control runs from
 * Builder.start to initUi, which styles the status bar, inserts the title bar and installs the
 * clients, and then to initData, which sets cookies, runs the caller's callback and loads the URL.
 * The clients drive the refresh spinner, the progress bar and the page title, and the download
 * listener confirms downloads in a dialog and checks permissions. onDestroy resets some of the
 * shared fields and removes all cookies.
 */
package com.calvitec.mvvm.base

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.calvitec.mvvm.databinding.ActivityWebViewHelperBinding
import com.calvitec.mvvm.utils.activity.isStatusBarBlackTextColor
import com.calvitec.mvvm.utils.activity.setInvisible
import com.calvitec.mvvm.utils.byteLengthToString
import com.calvitec.mvvm.utils.download.WebViewFileDownload
import com.calvitec.mvvm.utils.permission.callPermissions
import com.calvitec.mvvm.widget.BaseWebView
import java.lang.ref.WeakReference
import java.net.URLDecoder

class WebViewHelperActivity : MvvmActivity() {
    companion object {
        /**
         * Weak so the companion does not keep a destroyed activity alive; the companion's finish
         * uses it and does nothing once it is cleared or collected.
         */
        private var instance: WeakReference<WebViewHelperActivity>? = null
        private var mUrl: String? = null
        private var mStatusBarColor: Int? = null
        private var mStatusBarTextColorIsBlack = false
        private var mStatusBarIsTransparent = false
        /**
         * Weak reference to a view that initUi adds to this activity's layout, so the companion
         * does not hold it after the screen is gone.
         */
        private var mTitleBar: WeakReference<View?>? = null
        private var mShowTitleView: WeakReference<TextView?>? = null
        private var cookies: String? = null
        private var isNeedAutoTopButton = false

        /**
         * Runs with the web view's weak reference as receiver, so the caller can configure the
         * view before any URL is loaded.
         */
        private var baseWebViewCall: (WeakReference<BaseWebView>.() -> Boolean)? = null

        /**
         * 关闭页面
         */
        fun finish() {
            instance?.get()?.finish()
        }
    }

    /**
     * Records whether helperPb is showing, so show and hide are called only when the state changes
     * and not on every progress tick.
     */
    private var isHelperPbShow = false

    /**
     * Inflated on first access; onMvvmCreateView returns its root, so later uses of binding refer
     * to the same views.
     */
    private val binding: ActivityWebViewHelperBinding by lazy {
        ActivityWebViewHelperBinding.inflate(layoutInflater)
    }

    override fun onMvvmCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): Any = binding.root

    override fun getClickView(): List<View> = emptyList()

    override fun initUi(savedInstanceState: Bundle?) {
        // Set before anything else, so the companion's finish can close this screen from then on.
        instance = WeakReference(this)
        mStatusBarColor?.let {
            window.statusBarColor = it
        }
        isStatusBarBlackTextColor(mStatusBarTextColorIsBlack)
        // Index 0 puts the title bar above the existing children of helperRootView, full width and
        // only as tall as it needs.
        mTitleBar?.get()?.let {
            binding.helperRootView.addView(
                it,
                0,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
        /**
         * 状态栏透明
         */
        if (mStatusBarIsTransparent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // Gives the web view the refresh layout and the floating button.
        binding.helperWebView.swipeRefreshLayout = binding.helperLoading
        binding.helperWebView.floatUpTopButton = binding.helperFab
        // 加载监听
        setLoadListener()
        // 文件下载监听
        setDownloadListener()
        // 顶部悬浮按钮显示
        binding.helperFab.setInvisible(isNeedAutoTopButton)
    }

    override fun initData() {
        // Pull to refresh reloads the current page; onPageFinished and onReceivedError turn the
        // spinner off again.
        binding.helperLoading.setOnRefreshListener {
            this.reload()
        }
        // Third-party cookies are allowed for this web view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.helperWebView, true)
        cookies?.let {
            // The cookie is stored for mUrl before any load, so the first request already carries
            // it.
            CookieManager.getInstance().setCookie(mUrl, it)
        }
        // 只有回调存在且返回true时才加载链接
        baseWebViewCall?.let {
            if(it.invoke(WeakReference(binding.helperWebView))){
                mUrl?.let { url->
                    binding.helperWebView.loadUrl(url)
                }
            }
        }
    }

    override fun onSingleClick(view: View) {
    }

    /**
     * 加载监听
     */
    private fun setLoadListener() {
        binding.helperWebView.webViewClient = object : WebViewClient() {
            private var isLoadSuccess = true

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Every link is opened in this same WebView; returning true tells WebView the app
                // handled it, and a request with no URL is dropped.
                val url = request?.url?.toString() ?: return true
                view?.loadUrl(url)
                return true
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                // Matches the raw end of the URL string, so "a.gif" and "?fmt=gif" count but
                // "a.gif?v=1" does not.
                if (url != null && !url.endsWith("gif")) {
                    super.onLoadResource(view, url)
                }
            }

            // A gif gets an empty answer, so only that image is skipped and the page loads on
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                if (request?.url?.toString()?.endsWith("gif") == true) WebResourceResponse("image/gif", null, null)
                else super.shouldInterceptRequest(view, request)

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The spinner is turned off once the page ends, whether a refresh or a link
                // started the load.
                binding.helperLoading.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Also turns the spinner off on an error, so a failed load does not leave it
                // spinning.
                binding.helperLoading.isRefreshing = false
            }
        }

        binding.helperWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                (newProgress < 100).let {
                    if (it) {
                        if (!isHelperPbShow) {
                            isHelperPbShow = true
                            binding.helperPb.show()
                        }
                        binding.helperPb.progress = newProgress
                    } else {
                        if (isHelperPbShow) {
                            isHelperPbShow = false
                            binding.helperPb.hide()
                        }
                    }
                }
            }

            override fun onJsBeforeUnload(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return super.onJsBeforeUnload(view, url, message, result)
            }

            override fun getDefaultVideoPoster(): Bitmap? {
                return super.getDefaultVideoPoster()
            }

            override fun getVideoLoadingProgressView(): View? {
                return super.getVideoLoadingProgressView()
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The page title goes to the given TextView and, if the title bar is a Toolbar, to
                // its title; missing references are skipped.
                mShowTitleView?.get()?.text = title
                (mTitleBar?.get() as? Toolbar)?.title = title
            }
        }
    }

    /**
     * 文件下载监听
     */
    private fun setDownloadListener() {
        // Each download the page starts goes through this listener; a blank URL is ignored without
        // a dialog.
        binding.helperWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (url.isNullOrBlank()) {
                return@setDownloadListener
            }
            // The dialog cannot be dismissed by tapping outside, so the user must choose cancel or
            // download; it shows the decoded file name and the size from contentLength.
            AlertDialog.Builder(this@WebViewHelperActivity)
                .setMessage(
                    "${getFileName(url, contentDisposition, mimetype)}\n大小：${
                        contentLength.byteLengthToString()
                    }"
                )
                .setCancelable(false)
                .setTitle("下载提示")
                .setNegativeButton("取消") { _, _ ->
                }
                .setPositiveButton("下载") { _, _ ->
                    this@WebViewHelperActivity.callPermissions(
                        listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {
                        // The download starts only when the permission callback hands back an
                        // empty list; the file name is worked out again here from the same inputs.
                        if (it.isEmpty()) {
                            WebViewFileDownload(
                                this@WebViewHelperActivity,
                                url,
                                getFileName(url, contentDisposition, mimetype),
                                mimetype
                            ).start()
                        }
                    }
                }.show()
        }
    }

    // A name that is not valid percent-encoding stays as guessed
    internal fun getFileName(url: String, disposition: String, type: String) =
        URLUtil.guessFileName(url, disposition, type).let { name ->
            runCatching { URLDecoder.decode(name, "UTF-8") }.getOrDefault(name)
        }

    /**
     * The URL, status bar settings and top-button flag are not reset, so a later Builder that
     * skips those setters reuses the earlier values.
     */
    override fun onDestroy() {
        instance?.clear()
        instance = null
        baseWebViewCall = null
        // Removes every cookie in the app's shared CookieManager, not only those for this page,
        // and flush writes the removal to storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        super.onDestroy()
        mTitleBar?.clear()
        mTitleBar = null
        mShowTitleView?.clear()
        mShowTitleView = null
        cookies = null
    }

    /**
     * 刷新
     */
    private fun reload() {
        binding.helperWebView.reload()
    }

    override fun onBackPressed() {
        // Back first steps through the web view's history and only leaves the screen when there is
        // no page to go back to.
        if (binding.helperWebView.canGoBack()) {
            binding.helperWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Setters write straight into the companion fields and nothing goes into the Intent, so every
     * Builder shares one set of settings, and the last values set before start win.
     */
    class Builder {
        /**
         * 设置链接
         */
        fun setUrl(url: String?) = apply { mUrl = url }

        /**
         * 设置状态栏颜色
         */
        fun setStatusBarColor(color: Int?) = apply { mStatusBarColor = color }

        /**
         * 设置状态栏文字是否为黑色
         */
        fun setStatusBarTextColorIsBlack(isBlack: Boolean) =
            apply { mStatusBarTextColorIsBlack = isBlack }

        /**
         * 设置标题栏
         */
        fun setTitleBar(view: View?) = apply {
            // A null view keeps any title bar set earlier instead of clearing it; setShowTitleView
            // and setCookie act the same way.
            view?.let {
                mTitleBar = WeakReference(it)
            }
        }

        /**
         * 显示页面的标题
         */
        fun setShowTitleView(view: TextView?) = apply {
            view?.let {
                mShowTitleView = WeakReference(it)
            }
        }

        /**
         * 设置cookie
         */
        fun setCookie(cookie: String?) = apply {
            cookie?.let {
                cookies = it
            }
        }

        /**
         * 状态栏透明
         */
        fun setStatusBarIsTransparent(isTransparent: Boolean) = apply {
            mStatusBarIsTransparent = isTransparent
        }

        /**
         * 悬浮按钮
         */
        fun setNeedAutoTopButton(needAutoTopButton: Boolean) = apply {
            isNeedAutoTopButton = needAutoTopButton
        }

        /**
         * 加载前对WebView做处理，返回true时才加载链接
         */
        fun setOnWebView(call: (WeakReference<BaseWebView>.() -> Boolean)?) = apply {
            // Passing null removes the callback, and then initData loads no URL.
            baseWebViewCall = call
        }

        /**
         * 启动
         */
        fun start(activity: AppCompatActivity?) {
            // A null activity launches nothing, but the values already set remain in the companion
            // fields.
            if (activity == null) {
                return
            }
            ActivityCompat.startActivity(
                activity,
                Intent(activity, WebViewHelperActivity::class.java),
                null
            )
        }
    }
}
