/*
 * Starts an activity of the reified type T from an Activity or Fragment, and does nothing when the
 * receiver is null. Each helper builds the Intent, lets the caller add extras through setParams,
 * and passes any transition options as a Bundle.
 */
package com.calvitec.mvvm.utils.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment

/**
 * Description: 跳转工具
 */

inline fun <reified T : Activity> Activity?.navigateTo(
    intent: Intent? = null,
    option: ActivityOptionsCompat? = null,
    noinline setParams: ((Intent) -> Unit)? = null
) {
    if (this == null) return
    // A caller-supplied intent is used as it is, so T only matters when intent is null; setParams
    // still runs on either one.
    val t = intent ?: Intent(this, T::class.java)
    setParams?.invoke(t)
    ActivityCompat.startActivity(this, t, option?.toBundle())
}

inline fun <reified T : Activity> Fragment?.navigateTo(
    intent: Intent? = null,
    option: ActivityOptionsCompat? = null,
    noinline setParams: ((Intent) -> Unit)? = null
) {
    if (this == null) return
    // The intent uses the fragment's context and starts through the fragment's own startActivity
    // rather than its host activity.
    val t = intent ?: Intent(context, T::class.java)
    setParams?.invoke(t)
    startActivity(t, option?.toBundle())
}


inline fun <reified T : Activity> Activity?.navigateWithViews(
    vararg viewName: Pair<View, String>, noinline setParams: ((Intent) -> Unit)? = null
) {
    if (this == null) return
    // Each pair links a shared view to its transition name in the started activity's layout.
    val option = ActivityOptionsCompat.makeSceneTransitionAnimation(
        this, *viewName
    )

    val t = Intent(this, T::class.java)
    setParams?.invoke(t)
    ActivityCompat.startActivity(this, t, option.toBundle())
}


inline fun <reified T : Activity> Activity?.navigateUpScale(
    view: View, noinline setParams: ((Intent) -> Unit)? = null
) {
    if (this == null) return
    // The new activity grows out of the view's centre, starting at the view's full size; a 200x100
    // view starts at (100, 50) relative to the view.
    val option = ActivityOptionsCompat.makeScaleUpAnimation(
        view, view.width / 2, view.height / 2, view.width, view.height
    )
    val t = Intent(this, T::class.java)
    setParams?.invoke(t)
    ActivityCompat.startActivity(this, t, option.toBundle())
}

inline fun <reified T : Activity> Activity?.navigateClipReveal(
    view: View,
    noinline setParams: ((Intent) -> Unit)? = null
) {
    if (this == null) return
    // The reveal clip starts at the view's centre, at the view's full size.
    val option = ActivityOptionsCompat.makeClipRevealAnimation(
        view, view.width / 2, view.height / 2,
        view.width, view.height
    )
    val t = Intent(this, T::class.java)
    setParams?.invoke(t)
    ActivityCompat.startActivity(this, t, option.toBundle())
}
