/*
 * A private function object that, on each call, asks the package manager for this app's
 * PackageInfo, including its activities.
 */
package com.calvitec.mvvm.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.calvitec.mvvm.app
import com.calvitec.mvvm.packageName

private object AppVersionPackageInfoLambda : () -> PackageInfo {
    override fun invoke(): PackageInfo =
        app.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
}
