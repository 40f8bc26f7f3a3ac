package com.calvitec.mvvm.utils

import android.os.Build

private object AppVersionCodeLambda : () -> Long {
    override fun invoke(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        appVersionPackageInfo.longVersionCode
    } else {
        appVersionPackageInfo.versionCode.toLong()
    }
}
