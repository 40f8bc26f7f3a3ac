/*
 * A no-op callback taking a result code and Intent that ignores whatever result it receives.
 */
package com.calvitec.mvvm.utils

import android.content.Intent

internal object OpenFileByOtherAppCallback : (Int, Intent?) -> Unit {
    override fun invoke(resultCode: Int, data: Intent?) {

    }
}
