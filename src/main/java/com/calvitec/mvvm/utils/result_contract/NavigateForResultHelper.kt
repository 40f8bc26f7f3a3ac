/*
 * A lifecycle-bound helper starts activities from a plain Intent and reports the raw result code
 * and Intent to a stored listener. The invoke factories attach it to the owner's lifecycle, and
 * onCreate then registers it as its own contract and callback. navigateForResult stores the
 * listener and launches. When the result arrives, parseResult calls the listener. The parsed
 * Intent then goes to onActivityResult, which only logs it.
 */
package com.calvitec.mvvm.utils.result_contract

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.orhanobut.logger.Logger
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.base.helper.ILifecycleObserver

class NavigateForResultHelper : ActivityResultContract<Intent, Intent?>(), ILifecycleObserver, ActivityResultCallback<Intent?> {

    companion object {
        /**
         * invoke lets callers write NavigateForResultHelper(activity). The Activity Result API
         * needs registration before the owner is STARTED, so this should run while the owner is
         * being created.
         */
        operator fun invoke(appCompatActivity: AppCompatActivity): NavigateForResultHelper{
            return NavigateForResultHelper().apply {
                appCompatActivity.lifecycle.addObserver(this)
            }
        }
        operator fun invoke(fragment: Fragment): NavigateForResultHelper{
            return NavigateForResultHelper().apply {
                fragment.lifecycle.addObserver(this)
            }
        }
    }

    private var launcher: ActivityResultLauncher<Intent>? = null//启动器
    private var resultListener: ((Int, Intent?) -> Unit)? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // addObserver replays onCreate for an owner that is already created, so registration
        // happens at once in that case.
        launcher = when (owner) {
            is AppCompatActivity -> owner.registerForActivityResult(this, this)
            is Fragment -> owner.registerForActivityResult(this,this)
            else -> null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The launcher is set to null after unregistering, so a navigateForResult call after
        // destroy launches nothing.
        launcher?.unregister()
        launcher = null
    }

    /**
     * 处理跳转结果
     */
    override fun onActivityResult(result: Intent?) {
        // Extras are logged only when MvvmConf.isDebug is set, the result is non-null and the
        // logger library is enabled. Each key and value is printed between start and end markers.
        if (MvvmConf.isDebug && result != null) {
            val extrasLog = result.extras
            extrasLog?.apply {
                if (LibraryConf.enableLoggerLibrary) {//logger 打印log
                    if (MvvmConf.isDebug)
                        Logger.i("开始打印Intent")
                    for (key in this.keySet()) {
                        if (MvvmConf.isDebug)
                            Logger.i("key:$key value:${get(key)}")
                    }
                    if (MvvmConf.isDebug)
                        Logger.i("结束打印Intent")
                }
            }
        }
    }

    override fun createIntent(context: Context, input: Intent): Intent {
        // The caller's Intent is launched as it is, with no copy or change.
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Intent? {
        // The listener is called here because the registered callback only receives the returned
        // Intent and would lose the result code. For example, a cancelled activity gives code 0
        // and usually a null intent. The listener is never cleared.
        resultListener?.invoke(resultCode, intent)
        return intent
    }

    /**
     * 发起跳转
     */
    fun navigateForResult(
            intent: Intent,
            option: ActivityOptionsCompat? = null,
            onResult: ((Int, Intent?) -> Unit)) {
        // Only one listener is held. A second call before the first result arrives replaces it, so
        // the first callback never runs.
        resultListener = onResult
        // If the launcher is null, nothing launches and onResult is never called.
        launcher?.launch(intent,option)
    }

}
