/*
 * Reports whether the device has a connected network. From Android M on, this means the active
 * network's capabilities include INTERNET; before that, it means the active network info says
 * connected. It is false when there is no service or no active network.
 */
package com.calvitec.mvvm.utils.`object`

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.calvitec.mvvm.app

object NetWorkObj {

    /** Whether the device has a connected network. */
    @Suppress("DEPRECATION")
    fun isNetWorkConnect(): Boolean {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        return manager.activeNetworkInfo?.isConnected == true
    }
}
