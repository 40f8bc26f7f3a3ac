/*
 * Extension functions give MvvmActivity, MvvmFragment and MvvmDialog one call that starts an
 * activity and receives its result. Each one builds or reuses an Intent and lets the caller fill
 * it. It then passes the Intent, the options and the callback to the receiver's
 * navigateForResultHelper. Because the functions are inline with reified A, the default Intent can
 * target A's class.
 */
package com.calvitec.mvvm.utils.result_contract

import android.app.Activity
import android.content.Intent

import androidx.core.app.ActivityOptionsCompat

import com.calvitec.mvvm.base.MvvmActivity
import com.calvitec.mvvm.base.MvvmDialog
import com.calvitec.mvvm.base.MvvmFragment
import com.calvitec.mvvm.base.livedata.getAppCompatActivity

/**
 * 跳转并接收返回值 扩展方法
 * 未传入intent时，用reified类型A创建跳转到该Activity的Intent
 */
inline fun <reified A : Activity> MvvmActivity.navigateForResult(
        intent: Intent? = null,
        option: ActivityOptionsCompat? = null,
        noinline setParams: ((Intent) -> Unit)? = null,
        noinline onResult: ((resultCode: Int, intent: Intent?) -> Unit)) {
    // If intent is null, a new Intent aimed at A is built with the activity as context. setParams
    // runs on whichever Intent is used, so a caller's own intent is changed in place.
    val inte = (intent ?: Intent(this, A::class.java)).apply {
        setParams?.invoke(this)
    }
    // The helper keeps only the latest onResult, so this callback replaces any earlier one still
    // waiting.
    navigateForResultHelper.navigateForResult(inte, option, onResult)
}

inline fun <reified A : Activity> MvvmFragment.navigateForResult(
        intent: Intent? = null,
        option: ActivityOptionsCompat? = null,
        noinline setParams: ((Intent) -> Unit)? = null,
        noinline onResult: ((resultCode: Int, intent: Intent?) -> Unit)) {
    // A fragment's default Intent takes its context from getAppCompatActivity() instead of from
    // the fragment.
    val inte = (intent ?: Intent(getAppCompatActivity(), A::class.java)).apply {
        setParams?.invoke(this)
    }
    navigateForResultHelper.navigateForResult(inte, option, onResult)
}

inline fun <reified A : Activity> MvvmDialog.navigateForResult(
        intent: Intent? = null,
        option: ActivityOptionsCompat? = null,
        noinline setParams: ((Intent) -> Unit)? = null,
        noinline onResult: ((resultCode: Int, intent: Intent?) -> Unit)) {
    val inte = (intent ?: Intent(getAppCompatActivity(), A::class.java)).apply {
        setParams?.invoke(this)
    }
    navigateForResultHelper.navigateForResult(inte, option, onResult)
}
