/*
 * Robolectric tests for the app-level system helpers: package and signing info, intents that open
 * files, pages, share and settings screens, phone calls, animator duration scale, activity-list
 * bookkeeping, main-thread posting, toasts, screen and night mode, resources, keyboard, navigation
 * and status bar. Each test sets up its own activity through startTestActivity or
 * Robolectric.buildActivity. It then reads back what the helper did from the Robolectric shadows,
 * mostly the queued started intents, window attributes or logs. Started intents queue on the
 * shadow, so assertions take them in the same order the helpers were called.
 */
package com.calvitec.mvvm.utils

import android.Manifest
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.activityList
import com.calvitec.mvvm.app
import com.calvitec.mvvm.clearFileProviderCache
import com.calvitec.mvvm.base.RecordingActivity
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.startTestActivity
import com.calvitec.mvvm.utils.activity.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SystemTest {

    @Test
    fun versionAndSigningFingerprintsComeFromThePackageManager() {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(info.versionName, appVersionName)
        assertEquals(info.longVersionCode, appVersionCode)
        assertEquals(info.packageName, appVersionPackageInfo.packageName)
        // The shadowed package manager is made to return signing info with exactly this one
        // signature, so each fingerprint helper should give a single entry.
        val signature = Signature("0102030405")
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(signature))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        // The expected fingerprint is the SHA-1 of the raw signature bytes, written as uppercase
        // two-digit hex joined by colons, so bytes 1 and 171 would read "01:AB".
        val sha1 = MessageDigest.getInstance("SHA1").digest(signature.toByteArray())
        assertEquals(1, app.getAppKeyHash().size)
        assertEquals(sha1.joinToString(":") { "%02X".format(it) }, app.getAppSHA1()!!.single())
        assertEquals(1, app.getAppSHA256()!!.size)
    }

    @Test
    fun installAndOpenStartViewIntentsThroughTheFileProvider() {
        clearFileProviderCache()
        val activity = startTestActivity()
        // The APK must exist in the app's external downloads directory; the content URI built for
        // it is expected to keep the file name as its last segment.
        val apk = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        activity.installApk(apk)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.data.toString().startsWith("content://com.calvitec.mvvm.fileprovider/"))
        assertTrue(intent.data.toString().endsWith("/app.apk"))
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Without the read grant the receiving installer could not open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        activity.openUriByOtherApp(Uri.parse("content://x/y"), "text/plain")
        assertEquals("content://x/y", shadowOf(activity).nextStartedActivity.data.toString())
        // Neither file exists: the .apk path still yields a view intent, while the .pdf path
        // starts nothing, so nextStartedActivity is null.
        activity.openFileByOtherApp(File("/missing/app.apk"))
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().endsWith("/app.apk"))
        activity.openFileByOtherApp(File("/missing/nothing.pdf"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openFileFromAnMvvmActivityGivesTheResultBack() {
        clearFileProviderCache()
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.txt").apply { parentFile!!.mkdirs(); writeText("t") }
        var result: Int? = null
        // The callback overload shows up as a start-for-result, with the MIME type taken from the
        // .txt extension.
        activity.openFileByOtherApp(file.path) { _, code -> result = code }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("text/plain", started.intent.type)
        // Delivering RESULT_OK for that same intent must reach the lambda with the code.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null)
        assertEquals(android.app.Activity.RESULT_OK, result)
    }

    @Test
    fun contentUriGivesItsFileAndAnimatorsIgnoreTheSystemScale() {
        // A Download row is inserted into the MediaStore; the resolved file name is only checked
        // by prefix and extension, so the stored name may differ in between.
        val uri = com.calvitec.mvvm.utils.file.insetFileToContentResolver(
            com.calvitec.mvvm.utils.file.SaveFileType.Download, "text/plain", "n.txt", Environment.DIRECTORY_DOWNLOADS, null)
        assertNotNull(uri)
        val file = app.getFileFromContentUri(uri)!!
        assertTrue(file.name.startsWith("n") && file.name.endsWith(".txt"))
        // A null URI and a row id that does not exist both resolve to null instead of throwing.
        assertNull(app.getFileFromContentUri(null))
        assertNull(app.getFileFromContentUri(android.net.Uri.withAppendedPath(com.calvitec.mvvm.utils.file.SaveFileType.Download.contentUri, "999999")))
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(100)
        // The private mDurationScale is read by reflection: a fresh animator holds -1, after the
        // helper it holds 1, so its duration no longer follows the system scale.
        val scale = ValueAnimator::class.java.getDeclaredField("mDurationScale").apply { isAccessible = true }
        assertEquals(-1f, scale.getFloat(animator), 0f)
        disEnableSystemAnimDurationScale(animator)
        assertEquals(1f, scale.getFloat(animator), 0f)
        // The view animator is started first so its animators exist in mAnimatorMap; every one of
        // them must carry scale 1.
        val viewAnimator = View(app).animate().alpha(0f).setDuration(1000).apply { start() }
        viewAnimator.disEnableSystemAnimDurationScale()
        val running = android.view.ViewPropertyAnimator::class.java.getDeclaredField("mAnimatorMap").apply { isAccessible = true }
        assertEquals(listOf(1f), (running.get(viewAnimator) as Map<*, *>).keys.map { scale.getFloat(it) })
    }

    @Test
    fun activityExtStartsTheSystemScreens() {
        val activity = startTestActivity()
        assertSame(activity, (activity as android.content.Context).toActivity<TestActivity>())
        activity.goHome()
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(activity.goToWeb("http://127.0.0.1/"))
        assertEquals("http://127.0.0.1/", shadowOf(activity).nextStartedActivity.dataString)
        var built = false
        // The lambda gets the custom tab builder before launch; built proves it ran.
        assertTrue(activity.goToBrowser("http://127.0.0.1/b") { built = true; it.setToolbarColor(1) })
        assertTrue(built)
        assertEquals("http://127.0.0.1/b", shadowOf(activity).nextStartedActivity.dataString)
        activity.goToShare("title", "text")
        val share = shadowOf(activity).nextStartedActivity
        // Sharing goes through a chooser whose wrapped intent carries the text as EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("text", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(activity.goAppSettings())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun callPhoneAsksForThePermissionFirst() {
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        // Without CALL_PHONE no ACTION_CALL intent may start; takeIf ignores any other intent the
        // call may start.
        activity.goCallPhone("10086")
        assertNull(shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CALL })
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        activity.goCallPhone("10086")
        assertEquals("tel:10086", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun windowAndActivityListHelpers() {
        val first = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val second = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        second.setWindowAlpha(0.5f)
        assertEquals(0.5f, second.window.attributes.alpha, 0.001f)
        second.keepScreenOn(true)
        assertTrue(second.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // getLastActivityIntent names the newest tracked activity, the one activityList ends with.
        val last = second.getLastActivityIntent()
        assertEquals(RecordingActivity::class.java.name, last.component!!.className)
        assertEquals(activityList.last().componentName, last.component)
        val outside = Robolectric.buildActivity(com.calvitec.library.OutsidePackageActivity::class.java).setup().get()
        assertEquals(com.calvitec.library.OutsidePackageActivity::class.java.name, outside.getLastActivityIntent().component!!.className)
        outside.finish()
        // Only activities of the given class are finished, so first keeps running until
        // finishAllActivityByList.
        finisSomeActivity(RecordingActivity::class.java)
        assertTrue(second.isFinishing)
        assertFalse(first.isFinishing)
        finishAllActivityByList()
        assertTrue(first.isFinishing)
        assertTrue(getUtdId().isNotEmpty())
    }

    @Test
    fun uiThreadHelpersAndToasts() {
        assertTrue(isMainThread())
        val ran = mutableListOf<String>()
        // On the main thread the block runs at once, so "now" comes before the posted entry.
        runOnUiThread { ran += "now" }
        // join makes sure the background thread has posted its block before idle drains the
        // looper.
        thread { runOnUiThread { ran += "posted" } }.join()
        // The delayed block is due only after 100 ms, so idle() leaves it queued and the list
        // still holds two entries; idle(150) moves the clock past it.
        runOnUiDelayed(100) { ran += "delayed" }
        idle()
        assertEquals(listOf("now", "posted"), ran)
        idle(150)
        assertEquals("delayed", ran.last())
        "hello".toast()
        idle()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        com.calvitec.mvvm.R.string.app_name.toast()
        idle()
        assertEquals(app.getString(com.calvitec.mvvm.R.string.app_name), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "port")
    fun screenOrientationNightModeAssetsAndAttrs() {
        val activity = startTestActivity()
        assertTrue(activity.isScreenPortrait())
        val size = activity.getScreenSize()
        assertTrue(size.x > 0 && size.y > size.x)
        assertFalse(activity.isUiNightModel())
        // With canReCreate = false only the delegate's local night mode changes and the activity
        // is not recreated.
        activity.setUiNightModel(true, canReCreate = false)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.delegate.localNightMode)
        // A missing asset gives null from both the text and the JSON reader.
        assertNull(activity.readAssetsFileToText("missing.json"))
        assertNull(activity.readAssetsFileFromJson<Map<String, Int>>("missing.json"))
        var color = 0
        // The default 1 comes back only if the theme leaves colorBackground undefined.
        activity.getAttrValue(intArrayOf(android.R.attr.colorBackground)) { ta, _, index -> color = ta.getColor(index, 1) }
        assertTrue(color != 1)
    }

    @Test
    fun keyboardHelpersShowAndHideIt() {
        val activity = startTestActivity()
        val edit = android.widget.EditText(activity)
        activity.root.addView(edit)
        // showKeyboard must leave the edit text focused; hiddenKeyboard is only run, not checked.
        showKeyboard(edit)
        assertTrue(edit.hasFocus())
        activity.hiddenKeyboard()
    }

    @Test
    fun navigateStartsTheActivityWithItsExtrasAndOptions() {
        val activity = startTestActivity()
        activity.navigateTo<RecordingActivity> { it.putExtra("id", 7) }
        val first = shadowOf(activity).nextStartedActivity
        assertEquals(RecordingActivity::class.java.name, first.component!!.className)
        assertEquals(7, first.getIntExtra("id", 0))
        val view = TextView(activity)
        activity.root.addView(view)
        // These three variants pass activity options built from the view and are read back from
        // the for-result queue in call order, so started[1] is the clip-reveal one with its extra.
        activity.navigateUpScale<RecordingActivity>(view)
        activity.navigateClipReveal<RecordingActivity>(view) { it.putExtra("clip", true) }
        activity.navigateWithViews<RecordingActivity>(androidx.core.util.Pair(view as View, "shared"))
        val started = listOf(shadowOf(activity).nextStartedActivityForResult, shadowOf(activity).nextStartedActivityForResult,
            shadowOf(activity).nextStartedActivityForResult)
        assertTrue(started.all { it.options != null })
        assertTrue(started[1].intent.getBooleanExtra("clip", false))
    }

    @Test
    fun resourceHelpersWorkFromAnyReceiver() {
        val activity = startTestActivity()
        // The receivers differ on purpose: null, an activity and a plain Int all resolve
        // resources.
        assertEquals(0, null.getResColor(com.calvitec.mvvm.R.color.transparent))
        assertEquals("MvvmLib", activity.getResString(com.calvitec.mvvm.R.string.app_name))
        assertEquals("MvvmLib", 5.getResText(com.calvitec.mvvm.R.string.app_name).toString())
        assertNotNull(activity.getResDrawable(com.calvitec.mvvm.R.drawable.scroll_to_top))
        assertNotNull(activity.getResColorStateList(com.calvitec.mvvm.R.color.transparent))
        assertTrue(activity.getResBool(androidx.appcompat.R.bool.abc_config_actionMenuItemAllCaps))
        assertFalse(activity.getResBool(androidx.appcompat.R.bool.abc_action_bar_embed_tabs))
        assertTrue(activity.getResDimension(com.google.android.material.R.dimen.design_fab_size_mini) > 0)
        assertTrue(activity.getResDimensionPixelSize(com.google.android.material.R.dimen.design_fab_size_mini) > 0)
        val text = TextView(activity)
        text.setTextColorResource(com.calvitec.mvvm.R.color.transparent)
        assertEquals(0, text.currentTextColor)
        val info = activity.getScreenInfo()
        assertTrue(info.screenWidth > 0 && info.screenHeight > 0)
        // System.err is swapped for a buffer to catch what logStackTrace prints; the finally block
        // restores the stream and the debug flag even if a call throws.
        val err = System.err
        val captured = java.io.ByteArrayOutputStream()
        System.setErr(java.io.PrintStream(captured))
        try {
            logStackTrace("hidden")
            com.calvitec.mvvm.MvvmConf.isDebug = true
            logStackTrace("where")
        } finally {
            com.calvitec.mvvm.MvvmConf.isDebug = false
            System.setErr(err)
        }
        // Only the call made with isDebug on may print, so "where" is there and "hidden" is not.
        assertTrue(captured.toString().contains("where"))
        assertFalse(captured.toString().contains("hidden"))
    }

    @Test
    fun statusBarHelpers() {
        val activity = startTestActivity()
        // Passing true asks for dark status bar content, which the insets controller reports as
        // light status bars.
        activity.isStatusBarBlackTextColor(true)
        assertTrue(androidx.core.view.WindowCompat.getInsetsController(activity.window, activity.window.decorView)!!.isAppearanceLightStatusBars)
        activity.transparentStatusBar(false)
        assertEquals(android.graphics.Color.TRANSPARENT, activity.window.statusBarColor)
        assertTrue(activity.resources.getStatusBarHeight() >= 0)
        assertTrue(activity.resources.getNavigationBarHeight() >= 0)
    }
}
