package com.calvitec.mvvm.utils

private object AppVersionNameLambda : () -> String? {
    override fun invoke(): String? = appVersionPackageInfo.versionName
}
