/*
 * WebView that applies a fixed set of settings in every constructor, ties its own destruction to
 * the hosting LifecycleOwner, and drives two optional companion views from its scroll position.
 * Each scroll update goes first to the optional listener, then enables the SwipeRefreshLayout only
 * at the top, and finally toggles the back-to-top button. Registration happens when the view is
 * attached, so the lifecycle hook only works when the context itself is a LifecycleOwner.
 */
package com.calvitec.mvvm.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.lifecycle.LifecycleOwner
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvitec.mvvm.base.helper.ILifecycleObserver
import com.calvitec.mvvm.utils.activity.dip
import com.calvitec.mvvm.utils.activity.gone
import com.calvitec.mvvm.utils.activity.visible

open class BaseWebView : WebView, ILifecycleObserver {

    private var onScrollChangedListener: ((l: Int, t: Int, oldl: Int, oldt: Int) -> Unit)? = null

    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var floatUpTopButton: View? = null
        set(value) {
            field = value
            field?.setOnClickListener {
                scrollTo(0, 0)
                floatUpTopButton?.gone()
            }
        }

    constructor(context: Context) : super(context) {
        initSetting()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initSetting()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initSetting()
    }

    private fun initSetting() {
        settings.javaScriptEnabled = false
        settings.domStorageEnabled = false
        settings.databaseEnabled = false
        // With this mode, pages loaded over HTTPS will not load HTTP subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.allowFileAccess = false
        settings.savePassword = false
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.loadsImagesAutomatically = true
        settings.setGeolocationEnabled(true)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE // 不加载缓存内容
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangedListener?.invoke(l, t, oldl, oldt)
        // Pull-to-refresh is allowed only at the very top: scrollY 0 enables it, while scrollY 5
        // disables it.
        swipeRefreshLayout?.isEnabled = scrollY == 0
        // The comparison is strictly greater, so the button stays hidden when scrollY equals the
        // threshold exactly.
        if (scrollY > dip(1000)) {
            floatUpTopButton?.visible()
        } else {
            floatUpTopButton?.gone()
        }
    }

    /**
     * Holds a single listener, so a later call replaces the earlier one.
     */
    fun setOnScrollChanged(l: (l: Int, t: Int, oldl: Int, oldt: Int) -> Unit) {
        onScrollChangedListener = l
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
    }

    // WebView and ILifecycleObserver both provide these; WebView's pause and resume the page
    override fun onPause() {
        super<WebView>.onPause()
    }

    override fun onResume() {
        super<WebView>.onResume()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        super<ILifecycleObserver>.onDestroy(lifecycleOwner)
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        // Runs after the observer has been removed. Once destroyed, this WebView must not be
        // reused, including by attaching it again.
        destroy()
    }
}
