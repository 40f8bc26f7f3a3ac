/*
 * Extension functions let MvvmActivity, MvvmDialog and MvvmFragment request runtime permissions.
 * They forward the permission array, the options and the callback unchanged to the receiver's
 * permissionForResultHelper. The callback gets a map keyed by permission name with Boolean values.
 */
package com.calvitec.mvvm.utils.result_contract

import androidx.core.app.ActivityOptionsCompat

import com.calvitec.mvvm.base.MvvmActivity
import com.calvitec.mvvm.base.MvvmDialog
import com.calvitec.mvvm.base.MvvmFragment

fun MvvmActivity.requestPermissions(
        permissions: Array<String>,
        option: ActivityOptionsCompat? = null,
        onResult: ((Map<String, Boolean>) -> Unit)) {
    // No checks happen here, so an empty array goes straight to permissionForResultHelper.
    permissionForResultHelper.requestPermissions(permissions, option, onResult)
}

fun MvvmDialog.requestPermissions(
        permissions: Array<String>,
        option: ActivityOptionsCompat? = null,
        onResult: ((Map<String, Boolean>) -> Unit)) {
    permissionForResultHelper.requestPermissions(permissions, option, onResult)
}

fun MvvmFragment.requestPermissions(
        permissions: Array<String>,
        option: ActivityOptionsCompat? = null,
        onResult: ((Map<String, Boolean>) -> Unit)) {
    permissionForResultHelper.requestPermissions(permissions, option, onResult)
}
