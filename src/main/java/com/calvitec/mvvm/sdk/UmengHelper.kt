/*
 * Forwards Umeng analytics calls only after init has run, so tracking calls made earlier do
 * nothing. init sets the flag, enables SDK logging in debug builds, and starts the SDK with the
 * app key and the channel from MvvmConf. It also switches page collection to automatic mode. Each
 * page and activity method checks the flag before forwarding.
 */
package com.calvitec.mvvm.sdk

import android.app.Activity
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.statistics.common.DeviceConfig
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.app

object UmengHelper {

    /**
     * This flag stays false until init and is never reset.
     */
    private var isCanUmeng = false

    /**
     * 初始化友盟sdk
     */
    fun init(appKey: String) {
        isCanUmeng = true
        UMConfigure.setLogEnabled(MvvmConf.isDebug)
        UMConfigure.init(app, appKey, MvvmConf.channel, UMConfigure.DEVICE_TYPE_PHONE, null)
        //初始化统计
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    }

    fun onPageStart(pageName: String) {
        if (!isCanUmeng) return
        MobclickAgent.onPageStart(pageName)
    }

    fun onPageEnd(pageName: String) {
        if (!isCanUmeng) return
        MobclickAgent.onPageEnd(pageName)
    }

    fun onResume(activity: Activity) {
        if (!isCanUmeng) return
        MobclickAgent.onResume(activity)
    }

    fun onPause(activity: Activity) {
        if (!isCanUmeng) return
        MobclickAgent.onPause(activity)
    }

    //测试设备信息
    private fun getTestDeviceInfo(): String? {
        // Builds a JSON string from the device id and MAC address; any exception yields null.
        return try {
            "{\"device_id\":\"" + DeviceConfig.getDeviceIdForGeneral(app) +
                    "\",\"mac\":\"" + DeviceConfig.getMac(app) + "\"}"
        } catch (e: Exception) {
            if (MvvmConf.isDebug) e.printStackTrace()
            null
        }
    }
}
