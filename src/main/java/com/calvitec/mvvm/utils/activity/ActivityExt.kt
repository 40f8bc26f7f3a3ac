/*
 * Extension helpers for Android activities, contexts, windows, fragments and resources. They
 * launch intents, finish or back out of activities, run work on the UI thread, show toasts, toggle
 * the keyboard and screen flags, measure the screen, read assets and switch night mode. Most
 * launchers catch every Throwable, print it only when MvvmConf.isDebug is set, and return true or
 * false. Activity lookups all go through the shared activityList, and delayed or off-thread work
 * is posted to mainHandler. Both toast overloads end in runOnUiThread, so they may be called from
 * any thread.
 */
package com.calvitec.mvvm.utils.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowMetrics
import android.widget.EditText
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.orhanobut.logger.Logger
import com.ut.device.UTDevice
import com.calvitec.mvvm.LibraryConf
import com.calvitec.mvvm.MvvmConf
import com.calvitec.mvvm.activityList
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.MvvmActivity
import com.calvitec.mvvm.base.livedata.getAppCompatActivity
import com.calvitec.mvvm.gson
import com.calvitec.mvvm.mainHandler
import com.calvitec.mvvm.utils.android_r.hideIme
import com.calvitec.mvvm.utils.android_r.showIme
import com.calvitec.mvvm.utils.permission.callPermissions

import java.io.InputStreamReader
import kotlin.system.exitProcess

/**
 * Activity 拓扩展
 *
 */
/**
 * 获取 Activity 之 context 层
 */
inline fun <reified T : Activity> Context?.toActivity(): T? {
    // A null receiver yields null. A ContextWrapper that is not an Activity is unwrapped one level
    // through baseContext before the safe cast. A wrapper nested inside another wrapper is
    // therefore not resolved and gives null.
    return if (this != null) {
        with(if (this !is Activity && this is ContextWrapper) baseContext else this) {
            this as? T
        }
    } else {
        null
    }
}

/**
 * 回到当前设备桌面
 */
fun Context.goHome() {
    try {
        startActivity(Intent(Intent.ACTION_MAIN).apply {
            // NEW_TASK lets a non-Activity context, such as the application, start the home
            // screen. Any failure is swallowed.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            addCategory(Intent.CATEGORY_HOME)
        })
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
    }
}

/**
 * 已弃用
 * 启动网页页面
 */
@Deprecated("推荐使用[goToBrowser]")
fun Context.goToWeb(url: String) =
    try {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
        true
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        false
    }

/**
 * 使用[CustomTabsIntent]打开网页
 */
fun Context.goToBrowser(
    url: String,
    onBuild: ((CustomTabsIntent.Builder) -> Unit)? = null
) =
    try {
        // onBuild runs after setShowTitle(true) and before build(), so a caller can change the
        // title setting or add other options. A parse or launch failure, such as no app handling
        // the URL, returns false.
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .also { onBuild?.invoke(it) }
            .build()
            .launchUrl(this, Uri.parse(url))
        true
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        false
    }

/**
 * 分享信息到第三方应用
 */
fun Context.goToShare(
    title: String,
    text: String
) =
    try {
        // The chooser is always shown with title as its heading. Only plain text is shared through
        // EXTRA_TEXT.
        startActivity(
            Intent.createChooser(
                Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }, title
            )
        )
        true
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        false
    }

/**
 * 电话呼叫
 */
@SuppressLint("MissingPermission")
fun MvvmActivity.goCallPhone(number: String) {
    // The call starts only when the callback's list is empty. A non-empty list is treated as a
    // refusal and only logs in debug builds, through Logger or Log depending on
    // LibraryConf.enableLoggerLibrary.
    callPermissions(mutableListOf(Manifest.permission.CALL_PHONE)) {
        if (it.isEmpty()) {
            val intent = Intent(Intent.ACTION_CALL)
            val data = Uri.parse("tel:$number")
            intent.data = data
            startActivity(intent)
        } else {
            if (MvvmConf.isDebug) {
                val tag = this.javaClass.name
                val msg = "打电话权限被拒绝"
                if (LibraryConf.enableLoggerLibrary) {
                    Logger.e(msg)
                } else {
                    Log.e(tag, msg)
                }
            }
        }
    }
}

/**
 * 进入权限所在APP设置界面
 */
fun Activity.goAppSettings() =
    try {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package: URI built from this app's packageName opens this app's own details page in
        // system settings.
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
        true
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        false
    }

/**
 * 获取UTDID
 */
fun getUtdId() = UTDevice.getUtdid(app) ?: "unknow_utdid"

/**
 * 设置Activity背景透明度
 * setBackgroundAlpha
 *
 * @param bgAlpha float [0.0f, 1.0f]
 */
fun Activity.setWindowAlpha(bgAlpha: Float) {
    window.setWindowAlpha(bgAlpha)
}

/**
 * A null window is ignored. When alpha already equals bgAlpha, the early return skips reassigning
 * attributes and so avoids a needless window layout update.
 */
fun Window?.setWindowAlpha(bgAlpha: Float) {
    this ?: return
    val lp = attributes
    if (lp.alpha == bgAlpha) return
    lp.alpha = bgAlpha
    attributes = lp
}

/**
 * 结束所有 Activity
 * finishAllActivity
 */
fun Context.finishAllActivity(isForeClose: Boolean = false) {
    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks?.forEach {
        // Every task of this app listed by ActivityManager is finished and removed. With
        // isForeClose the process then exits with status -1.
        it.finishAndRemoveTask()
    }
    if (isForeClose) exitProcess(-1)
}

fun finishAllActivityByList(
    isForeClose: Boolean = false
) {
    // Calls finish() on each entry of activityList, then exits the process when isForeClose is
    // true.
    for (it in activityList) {
        it.finish()
    }
    if (isForeClose) exitProcess(-1)
}

/**
 * 结束指定 Activity
 */
fun finisSomeActivity(vararg cls: Class<*>) {
    // Matches exact runtime classes only, so a subclass of a listed class is not finished. An
    // activity is checked once per class passed in.
    activityList.forEach { activity ->
        cls.forEach {
            if (activity::class.java == it) activity.finishAfterTransition()
        }
    }
}

/**
 * 返回指定 Activity
 */
fun backPressedSomeActivity(vararg cls: Class<*>) {
    activityList.forEach { activity ->
        cls.forEach {
            // Each matching activity gets onBackPressed(), so its own back handling decides
            // whether it closes.
            if (activity::class.java == it) activity.onBackPressed()
        }
    }
}

/**
 * 在UI线程上执行任务
 */
fun runOnUiThread(run: Runnable): Runnable {
    // On the main thread the task runs synchronously before this returns; elsewhere it is queued
    // on mainHandler. The same Runnable is returned either way.
    if (isMainThread()) {
        run.run()
    } else {
        mainHandler.post(run)
    }
    return run
}

/**
 * 延迟在UI线程上执行任务
 */
fun runOnUiDelayed(delay: Long = 0, run: Runnable): Runnable {
    // A delay of zero or less takes the immediate path. For example, delay 0 on the main thread
    // runs inline, while delay 300 always posts, even from the main thread.
    if (delay <= 0) {
        runOnUiThread(run)
    } else {
        mainHandler.postDelayed(run, delay)
    }
    return run
}

/**
 * 是否在主线程
 */
fun isMainThread(): Boolean {
    return Looper.getMainLooper() == Looper.myLooper()
}

/**
 * 强制将所有的Toast操作在UI线程上运行
 */
fun CharSequence?.toast(
    duration: Int = Toast.LENGTH_SHORT,
    s: String = "未知消息"
) {
    // Any text containing "job", in any letter case, is also passed to logStackTrace before the
    // toast is shown.
    if (this?.contains("job", true) == true) {
        logStackTrace(toString())
    }
    runOnUiThread {
        // A null receiver shows the fallback s. Toast uses the app context, so it does not depend
        // on a live Activity.
        Toast.makeText(app, this ?: s, duration).show()
    }
}

fun Int?.toast(
    duration: Int = Toast.LENGTH_SHORT,
    s: String = "未知消息"
) {
    var charSequence: CharSequence? = null
    if (this != null) {
        try {
            // If the resource lookup throws, charSequence stays null and the toast falls back to
            // s.
            charSequence = getResString(this)
        } catch (e: Throwable) {
            if (MvvmConf.isDebug) e.printStackTrace()
        }
    }
    charSequence.toast(duration, s)
}

/**
 * 隐藏输入法
 */
@Deprecated("使用hideIme()替代")
fun Activity?.hiddenKeyboard() {
    this ?: return
    val focusView = window.decorView.findFocus()
    // Without a focused view in the decor there is nothing to hide the keyboard from, so the call
    // returns.
    if (focusView == null) return
    focusView.hideIme()
}

/**
 * 隐藏输入法
 */
@Deprecated("使用hideIme()替代")
fun DialogFragment?.hiddenKeyboard() {
    // A missing fragment, dialog, window or focused view each leads to the early return below.
    val focusView = this?.dialog?.window?.decorView?.findFocus()
    if (this == null || focusView == null) return
    focusView.hideIme()
}

/**
 * 显示输入法
 */
@Deprecated("使用showIme()替代")
fun showKeyboard(focusView: View?, selectionEnd: Boolean = true) {
    focusView ?: return
    focusView.showIme()

    if (selectionEnd && focusView is EditText) {
        // Moves the cursor after the last character so typing continues at the end of the existing
        // text.
        focusView.setSelection(focusView.text.length)
    }
}

@Deprecated("使用showIme()替代")
fun showKeyboardPost(focusView: View?, isOutsideHide: Boolean = true) {
    focusView ?: return
    // View.post defers the call until the view's message queue runs it on the UI thread. The
    // second argument is forwarded as showKeyboard's selectionEnd.
    focusView.post {
        showKeyboard(focusView, isOutsideHide)
    }
}

/**
 * 获取上一个[Activity]组件对应的[Intent]
 */
fun Context.getLastActivityIntent(): Intent {
    val appIntent = Intent()
    if (activityList.isNotEmpty()) {
        // The last element of activityList is used. With an empty list the Intent has no component
        // and only carries the flags.
        val topActivity = activityList[activityList.size - 1]
        appIntent.component = topActivity.componentName
    }
    appIntent.flags =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
    return appIntent
}

/**
 * 获取当前屏幕的尺寸
 */
fun Activity.getScreenSize(isOnlyDisplay: Boolean = false): Point {
    return window.getScreenSize(isOnlyDisplay)
}

/**
 * 获取当前屏幕的尺寸
 */
fun Window.getScreenSize(isOnlyDisplay: Boolean = false): Point {
    val point = Point()
    //先用获取<点>容器，再获取对应的尺寸
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics: WindowMetrics = windowManager.currentWindowMetrics
        val bounds = metrics.bounds
        if (isOnlyDisplay) {
            // Navigation bar and display cutout insets are subtracted on both axes. For example,
            // bounds of 1080x2400 with a 126 px bottom bar and an 80 px top cutout give 1080x2194.
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
                    or WindowInsets.Type.displayCutout()
            )
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom
            point.x = bounds.width() - insetsWidth
            point.y = bounds.height() - insetsHeight
        } else {
            point.x = bounds.width()
            point.y = bounds.height()
        }
    } else {
        if (isOnlyDisplay) {
            // Before API 30, getSize excludes system decorations while getRealSize reports the
            // full display. If defaultDisplay is null on the full-size path, the point stays at
            // 0,0.
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(point)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay?.getRealSize(point)
        }
    }
    return point
}

/**
 * 判断当前屏幕的状态(竖屏/横屏)，true->竖屏
 */
fun Resources.isScreenPortrait(): Boolean =
    displayMetrics.widthPixels < displayMetrics.heightPixels

/**
 * Portrait means width strictly less than height, so a square display counts as not portrait.
 */
fun View.isScreenPortrait(): Boolean = resources.isScreenPortrait()

fun Activity.isScreenPortrait(): Boolean = resources.isScreenPortrait()

fun Context.readAssetsFileToText(fileName: String?): String? {
    fileName ?: return null
    var result: String? = null
    try {
        // A null name, a missing asset or a read error all return null. The whole file is decoded
        // as UTF-8 into one string.
        val stream = assets.open(fileName)
        val reader = InputStreamReader(stream, Charsets.UTF_8).buffered()
        result = reader.readText()
        reader.close()
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
    }
    return result
}

inline fun <reified T> Context.readAssetsFileFromJson(fileName: String?): T? {
    val text = readAssetsFileToText(fileName) ?: return null
    return try {
        // T::class.java is the erased class, so the generic arguments of a type like List<X> are
        // not passed to gson. Parse errors return null.
        gson.fromJson(text, T::class.java)
    } catch (e: Throwable) {
        if (MvvmConf.isDebug) e.printStackTrace()
        null
    }
}

/**
 * 使用 Context 得到自定义属性值
 */
fun Context.getAttrValue(
    attrsArray: IntArray,
    onGetTypeArray: (ta: TypedArray, attr: Int, index: Int) -> Unit
) {
    // The index given to the callback is the position in attrsArray and also the index into
    // typedArray. The debug-only check fails fast if their sizes differ.
    val typedArray = obtainStyledAttributes(attrsArray)
    if (MvvmConf.isDebug) {
        check(attrsArray.size == typedArray.length()) { "Assertion failed" }
    }
    attrsArray.forEachIndexed { index, attr ->
        onGetTypeArray(typedArray, attr, index)
    }
    // Recycled only after every callback has run, so callbacks must read their values immediately
    // and not keep the TypedArray.
    typedArray.recycle()
}

/**
 * 保持屏幕常亮
 */
fun Window?.keepScreenOn(keep: Boolean) {
    this ?: return
    if (keep) {
        addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

fun Activity?.keepScreenOn(keep: Boolean) {
    // A null activity or window is a no-op; the flag only keeps the screen on while this window is
    // visible.
    this?.window?.keepScreenOn(keep)
}

fun Fragment?.keepScreenOn(keep: Boolean) {
    this?.getAppCompatActivity()?.window?.keepScreenOn(keep)
}

/**
 * 查找[已添加]指定类型的Fragment实例
 * @param id Fragment容器所占的Id，用于FragmentTransaction的add/replace等操作
 */
inline fun <reified T> AppCompatActivity?.findFragmentById(@IdRes id: Int?): T? {
    // A null id or receiver gives null. A fragment of another type also gives null through the
    // safe cast instead of throwing.
    id ?: return null
    return this?.supportFragmentManager?.findFragmentById(id) as? T
}

/**
 * 查找[已添加]指定类型的子Fragment实例
 * @param id Fragment容器所占的Id，用于FragmentTransaction的add/replace等操作
 */
inline fun <reified T> Fragment?.findChildFragmentById(@IdRes id: Int?): T? {
    id ?: return null
    return this?.childFragmentManager?.findFragmentById(id) as? T
}

/**
 * 查找[已添加]指定类型的父Fragment实例
 * @param id Fragment容器所占的Id，用于FragmentTransaction的add/replace等操作
 */
inline fun <reified T> Fragment?.findFragmentById(@IdRes id: Int?): T? {
    id ?: return null
    // Looks up through parentFragmentManager, which finds sibling fragments hosted by the same
    // manager, not this fragment's children.
    return this?.parentFragmentManager?.findFragmentById(id) as? T
}

/**
 * 判断[UI]是否开启深色主题
 *
 */
fun Resources.isUiNightModel(): Boolean =
    configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/**
 * The night bits are masked out of uiMode before comparing, so other uiMode flags do not affect
 * the result.
 */
fun Activity.isUiNightModel(): Boolean = resources.isUiNightModel()

fun View.isUiNightModel(): Boolean = resources.isUiNightModel()

/**
 * 设置[UI]深色模式
 */
fun AppCompatActivity.setUiNightModel(
    isNightMode: Boolean?,
    canReCreate: Boolean = true
) {
    // Null maps to MODE_NIGHT_AUTO_BATTERY, true to MODE_NIGHT_YES and false to MODE_NIGHT_NO.
    // With canReCreate false, the mode is only set on the delegate and recreate is not called
    // here.
    if (isNightMode == null) {
        //未指定--跟随省电模式
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY

        //重建此Activity,重新绘制界面，使更改生效
        if (canReCreate) recreate()
    } else if (isNightMode) {
        //启用--启用深色模式
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES

        //重建此Activity,重新绘制界面，使更改生效
        if (canReCreate) recreate()
    } else {
        //关闭--禁用深色模式
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO

        //重建此Activity,重新绘制界面，使更改生效
        if (canReCreate) recreate()
    }
}
