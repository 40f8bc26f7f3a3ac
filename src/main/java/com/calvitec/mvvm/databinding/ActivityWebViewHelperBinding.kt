/*
 * Inflates activity_web_view_helper and looks up its views by id, keeping them as typed fields.
 * inflate always ends in bind, so both paths give the same object.
 */
package com.calvitec.mvvm.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding
import com.calvitec.mvvm.R
import com.calvitec.mvvm.widget.BaseWebView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The view binding of layout activity_web_view_helper, written as the view binding compiler
 * would generate it.
 */
class ActivityWebViewHelperBinding private constructor(
    private val rootView: FrameLayout,
    val helperRootView: LinearLayout,
    val helperLoading: SwipeRefreshLayout,
    val helperWebView: BaseWebView,
    val helperFab: FloatingActionButton,
    val helperPb: ContentLoadingProgressBar
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityWebViewHelperBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityWebViewHelperBinding {
            // The layout is always inflated unattached and added by hand. If it were attached,
            // inflate would return the parent, and bind would cast the parent instead of the
            // layout's root.
            val root = inflater.inflate(R.layout.activity_web_view_helper, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a FrameLayout. Each lookup is forced non-null, so a layout missing any
         * of these ids throws here.
         */
        @JvmStatic
        fun bind(rootView: View): ActivityWebViewHelperBinding = ActivityWebViewHelperBinding(
            rootView as FrameLayout,
            rootView.findViewById<LinearLayout>(R.id.helperRootView)!!,
            rootView.findViewById<SwipeRefreshLayout>(R.id.helperLoading)!!,
            rootView.findViewById<BaseWebView>(R.id.helperWebView)!!,
            rootView.findViewById<FloatingActionButton>(R.id.helperFab)!!,
            rootView.findViewById<ContentLoadingProgressBar>(R.id.helperPb)!!
        )
    }
}
