/*
 * Turns ShortcutBean lists into launcher shortcuts for the app context. Each public function
 * passes its list through initShortcuts, which builds ShortcutInfoCompat objects up to the
 * launcher's per-activity limit. It then sets, updates or removes dynamic shortcuts only when that
 * build produced something. Two helpers also list installed packages as AppInfoBean and check
 * whether a package has a launch intent.
 */
package com.calvitec.mvvm.utils.shortcut

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.calvitec.mvvm.app

import kotlin.math.min

/**
 * description: 动态 快捷方式
 */

fun setShortsCuts(shortcutInfo: List<ShortcutBean>) {
    // An empty input, or a limit of zero, skips the call, so existing dynamic shortcuts stay as
    // they were rather than being cleared.
    initShortcuts(shortcutInfo).let { results ->
        if (results.isNotEmpty()) {
            //设置所有快捷方式信息
            ShortcutManagerCompat.setDynamicShortcuts(app, results)
        }
    }
}

//移除
fun removeShortcuts(shortcutInfo: List<ShortcutBean>) {
    // The built list only decides whether to act; removal goes by the ids of every bean in the
    // input, including any past the per-activity limit.
    initShortcuts(shortcutInfo).let { results ->
        if (results.isNotEmpty()) {

            //移除动态快捷方式
            ShortcutManagerCompat.removeDynamicShortcuts(app, shortcutInfo.map { it.id })
        }
    }
}


//更新所有快捷方式
fun updateShortcuts(shortcutInfo: List<ShortcutBean>) {
    initShortcuts(shortcutInfo).let { results ->
        if (results.isNotEmpty()) {
            //更新所有快捷方式信息
            ShortcutManagerCompat.updateShortcuts(app, results)
        }
    }
}


//初始化快捷方式
private fun initShortcuts(shortcutInfo: List<ShortcutBean>): List<ShortcutInfoCompat> {

    //获得快捷方式的最大个数
    val maxCount = ShortcutManagerCompat.getMaxShortcutCountPerActivity(app)

    val dynamicShortcuts: MutableList<ShortcutInfoCompat> = arrayListOf()

    // Beans beyond the limit are dropped in order: with 6 beans and a limit of 4, only the first 4
    // become shortcuts.
    for (i in 0 until min(shortcutInfo.size, maxCount)) {
        val info = shortcutInfo[i]
        val infoBuild = ShortcutInfoCompat.Builder(app, info.id)
            .setShortLabel(info.shortTitle)//短名
            .setLongLabel(info.longTitle)//长名
            .setDisabledMessage(info.disableTitle) //禁用 显示的提示
            .setIcon(IconCompat.createWithResource(app, info.icon)) //快捷方式的icon
        if (info.jumpCls != null) {
            val intent = Intent(app, info.jumpCls)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // A shortcut intent must carry an action, so ACTION_VIEW is set even though the class
            // alone picks the activity.
            intent.action = Intent.ACTION_VIEW
            //点击 快捷方式打开的activity
            infoBuild.setIntent(intent)
        }

        // The bean's block runs after the defaults, so it can replace the labels, icon or intent
        // set above.
        info.block?.invoke(infoBuild)
        val compat = infoBuild.build()
        dynamicShortcuts.add(compat)
    }
    return dynamicShortcuts
}


//获取所有应用信息
@SuppressLint("QueryPermissionsNeeded")
fun getAllInstallAppInfo(): List<AppInfoBean> {

    val pm = app.packageManager
    val pk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        pm.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)
    } else {
        pm.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)
    }

    return pk.map {
        val appName = it.applicationInfo!!.loadLabel(pm)
        val icon = it.applicationInfo!!.loadIcon(pm)
        AppInfoBean(appName, icon)
    }
}


//判断某个应用是否已经安装
fun String?.isAppInstalled(): Boolean {

    if (this == null) {
        return false
    }
    val manager = app.packageManager ?: return false

    // A package counts as installed only if it has a launcher entry, so an installed package with
    // no launch activity gives false.
    val launchIntent = manager.getLaunchIntentForPackage(this)
    return launchIntent != null
}
