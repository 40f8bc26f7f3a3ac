/*
 * Requests runtime permissions through the Activity Result API and passes the resulting map of
 * permission to grant flag to a callback given per request. A companion `invoke` builds the helper
 * and adds it as an observer of the activity's or fragment's lifecycle. `onCreate` registers a
 * multiple-permission launcher with the helper as its result callback. `onDestroy` unregisters
 * that launcher. `requestPermissions` stores the callback and launches, and `onActivityResult`
 * forwards the map to the last stored callback.
 */
package com.calvitec.mvvm.utils.result_contract

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.calvitec.mvvm.base.helper.ILifecycleObserver

class PermissionForResultHelper : ILifecycleObserver,
    ActivityResultCallback<Map<String, Boolean>> {
    companion object {

        operator fun invoke(appCompatActivity: AppCompatActivity): PermissionForResultHelper {
            val contract = PermissionForResultHelper()
            appCompatActivity.lifecycle.addObserver(contract)
            return contract
        }

        operator fun invoke(fragment: Fragment): PermissionForResultHelper {
            val contract = PermissionForResultHelper()
            fragment.lifecycle.addObserver(contract)
            return contract
        }
    }

    private var launcher: ActivityResultLauncher<Array<String>>? = null
    private var resultListener: ((Map<String, Boolean>) -> Unit)? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Registration happens here because the launcher has to be registered while the owner is
        // being created. An owner that is neither an `AppCompatActivity` nor a `Fragment` leaves
        // the launcher null, so requests do nothing.
        launcher = when (owner) {
            is AppCompatActivity -> owner.registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
                this
            )
            is Fragment -> owner.registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions(),
                this
            )
            else -> null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering releases the registry entry, and clearing the field makes any later
        // `requestPermissions` call a no-op.
        launcher?.unregister()
        launcher = null
    }

    /**
     * 发起权限请求
     * @param permissions Array<String>    请求的权限列表
     * @param option [ActivityOptionsCompat]?   [ActivityResultContract] 的 附加参数
     * @param onResult (Map<String, Boolean>) -> Unit 回调
     */
    fun requestPermissions(
        permissions: Array<String>,
        option: ActivityOptionsCompat? = null,
        onResult: (Map<String, Boolean>) -> Unit
    ) {
        // Only one listener is kept. A second request made before the first result arrives
        // replaces it, so the newer callback receives both results.
        this.resultListener = onResult
        // If the launcher is null, before `onCreate` or after `onDestroy`, nothing launches and
        // `onResult` never runs.
        launcher?.launch(permissions, option)
    }

    override fun onActivityResult(result: Map<String, Boolean>) {
        resultListener?.invoke(result)
    }
}
