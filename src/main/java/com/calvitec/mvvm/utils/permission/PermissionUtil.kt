/*
 * Runtime-permission helpers for MvvmActivity, MvvmFragment and MvvmDialog. Each callPermissions
 * first drops the permissions already granted, using checkPermission. If nothing is left, the
 * listener gets an empty list at once; otherwise only the missing ones are requested and the
 * listener receives those the user denied. The Await variants suspend a coroutine and resume it
 * with that denied list. callStoragePermission reports a single Boolean, using all-files access on
 * API 30 and above and the two legacy storage permissions on API 23 to 29.
 */
package com.calvitec.mvvm.utils.permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.app.ActivityCompat

import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.packageName
import com.calvitec.mvvm.base.MvvmActivity
import com.calvitec.mvvm.base.MvvmDialog
import com.calvitec.mvvm.base.MvvmFragment
import com.calvitec.mvvm.utils.result_contract.requestPermissions

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

fun MvvmActivity.callPermissions(permission: List<String>, permissionListener: (List<String>) -> Unit) {
    // Only the ungranted subset is requested, so the result map covers just that subset and an
    // already-granted permission can never be reported as denied.
    checkAndRequest(this, permission, permissionListener) {
        requestPermissions(it, null) { result ->
            listenerIt(result, permissionListener)
        }
    }
}

suspend fun MvvmActivity.callPermissionsAwait(permission: List<String>): List<String> {
    // An empty list on resume means every requested permission is granted.
    return suspendCancellableCoroutine { cont ->
        callPermissions(permission) {
            cont.resume(it)
        }
    }
}

fun MvvmFragment.callPermissions(permission: List<String>, permissionListener: (List<String>) -> Unit) {
    // With no attached context nothing is requested and the listener is never called.
    context?.let {
        checkAndRequest(it, permission, permissionListener) { array ->
            requestPermissions(array, null) { result ->
                listenerIt(result, permissionListener)
            }
        }
    }
}

suspend fun MvvmFragment.callPermissionsAwait(permission: List<String>): List<String> {
    // Because of that, a fragment without a context leaves this coroutine suspended until its
    // scope is cancelled.
    return suspendCancellableCoroutine { cont ->
        callPermissions(permission) {
            cont.resume(it)
        }
    }
}

fun MvvmDialog.callPermissions(permission: List<String>, permissionListener: (List<String>) -> Unit) {
    // Same rule as the fragment version: a null context means no request and no callback.
    context?.let {
        checkAndRequest(it, permission, permissionListener) { array ->
            requestPermissions(array, null) { result ->
                listenerIt(result, permissionListener)
            }
        }
    }
}

suspend fun MvvmDialog.callPermissionsAwait(permission: List<String>): List<String> {
    return suspendCancellableCoroutine { cont ->
        callPermissions(permission) {
            cont.resume(it)
        }
    }
}

/**
 * Passes the permissions that were denied to the listener.
 */
private fun listenerIt(result: Map<String, Boolean>, permissionListener: (List<String>) -> Unit) {
    // For example, {CAMERA=true, RECORD_AUDIO=false} becomes [RECORD_AUDIO].
    val list = ArrayList<String>()
    result.forEach {
        if (!it.value) {
            list.add(it.key)
        }
    }
    permissionListener(list)
}

private fun checkAndRequest(
    context: Context,
    permission: List<String>,
    permissionListener: (List<String>) -> Unit,
    request: (Array<String>) -> Unit
) {
    // An empty input list gives an empty result, so the listener fires immediately and no request
    // is made.
    val unGetPermission = context.checkPermission(permission)
    if (unGetPermission.isNotEmpty()) {
        request(unGetPermission.toTypedArray())
    } else {
        permissionListener(emptyList())
    }
}

fun Context.checkPermission(permission: String): Boolean {
    val state = ActivityCompat.checkSelfPermission(this, permission)
    // Any state other than PERMISSION_GRANTED counts as not granted.
    return state == PackageManager.PERMISSION_GRANTED
}

fun Context.checkPermission(permissions: List<String>): List<String> {
    // Keeps the input order and any duplicates, so [CAMERA, CAMERA] with CAMERA ungranted returns
    // both entries.
    val unGetPermissions = arrayListOf<String>()
    permissions.forEach {
        if (!checkPermission(it)) {
            unGetPermissions.add(it)
        }
    }
    return unGetPermissions
}

fun MvvmActivity.callStoragePermission(listener: (Boolean) -> Unit) {
    // API 30 and above use all-files access through system settings instead of a runtime
    // permission dialog.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (Environment.isExternalStorageManager()) {
            listener(true)
        } else {
            try {
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).run {
                    data = Uri.parse("package:$packageName")
                    // The result code and data are ignored; the grant is read again from
                    // Environment after the settings screen returns.
                    navigateForResultHelper.navigateForResult(this) { _, _ ->
                        listener(Environment.isExternalStorageManager())
                    }
                }
            } catch (e: Exception) {
                if (MvvmConf.isDebug) {
                    e.printStackTrace()
                }
                // Any exception while building or launching the intent is reported as false
                // instead of propagating.
                listener(false)
            }
        }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        callPermissions(
            listOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            // True only when neither storage permission was denied.
            listener(it.isEmpty())
        }
    } else {
        // Below API 23 storage access is granted at install
        listener(true)
    }
}

fun MvvmFragment.callStoragePermission(listener: (Boolean) -> Unit) {
    // Same flow as the activity version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (Environment.isExternalStorageManager()) {
            listener(true)
        } else {
            try {
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).run {
                    data = Uri.parse("package:$packageName")
                    navigateForResultHelper.navigateForResult(this) { _, _ ->
                        listener(Environment.isExternalStorageManager())
                    }
                }
            } catch (e: Exception) {
                if (MvvmConf.isDebug) {
                    e.printStackTrace()
                }
                listener(false)
            }
        }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Because this relies on the fragment's context, a fragment without one gets no callback
        // here either.
        callPermissions(
            listOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            listener(it.isEmpty())
        }
    } else {
        listener(true)
    }
}
