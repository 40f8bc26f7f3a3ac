/*
 * An abstract generic base joins an ActivityResultContract, a lifecycle observer and the result
 * callback in one object. When the owner is created, it registers itself as both contract and
 * callback. When the owner is destroyed, it unregisters. navigate launches through the launcher
 * kept between those two events.
 */
package com.calvitec.mvvm.utils.result_contract

import android.content.Intent

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.calvitec.mvvm.base.helper.ILifecycleObserver

/**
 * 跳转并接收结果的基类
 */
abstract class NavigateForResult<IN,OUT> : ActivityResultContract<IN, OUT?>(), ILifecycleObserver, ActivityResultCallback<OUT?> {

    private var launcher: ActivityResultLauncher<IN>? = null//启动器
    private var resultListener: ((Int, Intent?) -> Unit)? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Only an AppCompatActivity or Fragment owner gets a launcher. Any other owner leaves it
        // null, and navigate then does nothing.
        launcher = when (owner) {
            is AppCompatActivity -> owner.registerForActivityResult(this, this)
            is Fragment -> owner.registerForActivityResult(this, this)
            else -> null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        launcher?.unregister()
        launcher = null
    }

    /**
     * 发起跳转
     */
    public fun navigate(input: IN, option: ActivityOptionsCompat? = null) {
        // Before onCreate or after onDestroy the launcher is null, so this call quietly does
        // nothing.
        launcher?.launch(input,option)
    }

}
