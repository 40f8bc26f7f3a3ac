/*
 * A no-op callback that discards every result code and Intent passed to it.
 */
package com.calvitec.mvvm.utils

import android.content.Intent

/**
 * 默认的[openUriByOtherApp]的响应
 */
internal object OpenUriByOtherAppCallback : (Int, Intent?) -> Unit {
    override fun invoke(resultCode: Int, data: Intent?) {
    }
}
