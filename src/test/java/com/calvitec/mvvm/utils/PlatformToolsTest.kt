/*
 * Covers the platform utilities one area per test, all under Robolectric: biometric checks and
 * result ciphers, coroutine launch and switch helpers, and small date, number, string and
 * NullOption helpers. It also covers fragment transactions and lifecycle hooks, dialog dismiss
 * callbacks, locale contexts, the environment picker dialog, network state, permission requests
 * and navigateForResult. Many helpers post work to the main looper, so tests call idle between
 * steps. Replies that the system would send are faked through shadows and direct calls such as
 * onRequestPermissionsResult and receiveResult.
 */
package com.calvitec.mvvm.utils

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.ExpandableListView
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.app
import com.calvitec.mvvm.base.RecordingActivity
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.waitUntil
import com.calvitec.mvvm.layoutView
import com.calvitec.mvvm.startTestActivity
import com.calvitec.mvvm.utils.biometric.*
import com.calvitec.mvvm.utils.coroutine.createCoroutine
import com.calvitec.mvvm.utils.coroutine.launchOnThread
import com.calvitec.mvvm.utils.coroutine.launchOnUi
import com.calvitec.mvvm.utils.coroutine.switchToThread
import com.calvitec.mvvm.utils.coroutine.switchToUi
import com.calvitec.mvvm.utils.date.toCalendar
import com.calvitec.mvvm.utils.fragment.*
import com.calvitec.mvvm.utils.local.updateLocal
import com.calvitec.mvvm.utils.null_option.NullOption
import com.calvitec.mvvm.utils.number.getColorByFraction
import com.calvitec.mvvm.utils.number.getRelativeTimeSpanString
import com.calvitec.mvvm.utils.`object`.EnvironmentHelper
import com.calvitec.mvvm.utils.`object`.NetWorkObj
import com.calvitec.mvvm.utils.permission.callPermissions
import com.calvitec.mvvm.utils.permission.callPermissionsAwait
import com.calvitec.mvvm.utils.permission.callStoragePermission
import com.calvitec.mvvm.utils.permission.checkPermission
import com.calvitec.mvvm.utils.result_contract.navigateForResult
import com.calvitec.mvvm.utils.result_contract.requestPermissions
import com.calvitec.mvvm.utils.string.toStr
import com.calvitec.mvvm.base.MvvmDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

/**
 * An empty fragment used as the payload for the fragment helpers.
 */
class BlankFragment : Fragment()

@RunWith(RobolectricTestRunner::class)
class PlatformToolsTest {

    @Test
    fun biometricWithoutHardwareOrKeystoreGivesTheErrorAndResultsEncryptAndDecrypt() {
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        // The shadow of the platform BiometricManager lets the test switch whether authentication
        // is possible.
        val platform = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)!!)
        platform.setCanAuthenticate(false)
        assertFalse(canAuthenticateBiometric())
        var error: Throwable? = null
        // Without authentication support, startBiometric calls back at once with an
        // UnsupportedOperationException.
        activity.startBiometric(null, "key") { _, e -> error = e }
        assertTrue(error is UnsupportedOperationException)
        platform.setCanAuthenticate(true)
        assertTrue(canAuthenticateBiometric())
        assertFalse(isNeedAddBiometric())
        error = null
        activity.startBiometric(null, "key") { _, e -> error = e }
        // With authentication possible, the callback still gets an error here, but not the
        // unsupported one.
        assertTrue(error != null && error !is UnsupportedOperationException)
        activity.gotoAddBiometric { _, _ -> }
        // gotoAddBiometric opens the biometric enroll settings screen for a result.
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(activity).nextStartedActivityForResult.intent.action)
        val key = KeyGenerator.getInstance("AES").apply { init(128) }.generateKey()
        val encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        val secret = resultOf(encryptCipher).encrypt("pin")!!
        // CBC decryption needs the IV chosen by the encrypting cipher; without it the decrypted
        // text would not match.
        val decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(encryptCipher.iv)) }
        assertEquals("pin", resultOf(decryptCipher).decrypt(secret))
        // A null secret decrypts to null.
        assertNull(resultOf(decryptCipher).decrypt(null))
    }

    /**
     * AuthenticationResult has no public constructor, so it is built by reflection from a
     * CryptoObject wrapping the cipher and an authentication type of 1.
     */
    private fun resultOf(cipher: Cipher): BiometricPrompt.AuthenticationResult =
        BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(BiometricPrompt.CryptoObject(cipher), 1)

    @Test
    fun coroutineHelpersRunOnTheirThreadsAndTheScopeSurvivesAFailingChild() {
        val scope = createCoroutine()
        val latch = CountDownLatch(1)
        var threadName = ""
        scope.launchOnThread { threadName = Thread.currentThread().name; latch.countDown() }
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertFalse(threadName.contains("main", true) && Looper.myLooper() == Looper.getMainLooper() && threadName == Thread.currentThread().name)
        var onUi = false
        // The failing child is launched before launchOnUi; onUi still becoming true shows the
        // scope keeps running after a child throws.
        scope.launch { throw IllegalStateException("child") }
        scope.launchOnUi { onUi = Looper.myLooper() == Looper.getMainLooper() }
        idle()
        assertTrue(onUi)
        // Started on Main: the block in switchToThread sees a non-main looper (false) and the one
        // in switchToUi sees the main looper (true).
        val switched = scope.async(Dispatchers.Main) {
            val worker = switchToThread { Looper.myLooper() == Looper.getMainLooper() }
            val ui = switchToUi { Looper.myLooper() == Looper.getMainLooper() }
            worker to ui
        }
        waitUntil { switched.isCompleted }
        assertEquals(false to true, switched.getCompleted())
        scope.cancel()
        // Cancelling the scope leaves its Job inactive.
        assertFalse(scope.coroutineContext[kotlinx.coroutines.Job]!!.isActive)
    }

    @Test
    fun dateNumberStringAndNullOptionHelpers() {
        assertEquals(1_000L, 1_000L.toCalendar().timeInMillis)
        // A null time gives a calendar for the current time, so its millis are positive.
        assertTrue(null.toCalendar().timeInMillis > 0)
        val now = System.currentTimeMillis()
        // A time 60000 ms before now renders as "1 minute ago" in the default English locale.
        assertEquals("1 minute ago", getRelativeTimeSpanString(now - 60_000, now).toString())
        // A fraction of 0 gives the start colour and 1 gives the end colour. At 0.5 between red
        // and blue the red and blue channels are equal, each within 100..200, and green stays 0.
        assertEquals(Color.RED, getColorByFraction(0f, Color.RED, Color.BLUE))
        assertEquals(Color.BLUE, getColorByFraction(1f, Color.RED, Color.BLUE))
        val middle = getColorByFraction(0.5f, Color.RED, Color.BLUE)
        assertTrue(Color.red(middle) == Color.blue(middle) && Color.red(middle) in 100..200 && Color.green(middle) == 0)
        // toStr joins with the separator, optionally mapping each item first, and a null list
        // gives "".
        assertEquals("1-2-3", listOf(1, 2, 3).toStr("-"))
        assertEquals("a|b", arrayOf("a", "b").toStr("|") { it })
        assertEquals("", (null as List<Int>?).toStr())
        // get applies the function only to a non-null input, and a null input yields a null
        // output. With several inputs the first non-null is used (null, "ab" gives 2).
        // getOrElseInput substitutes a fallback input ("abc" gives 3), and getOrElseOutput
        // substitutes a fallback output (-1).
        assertEquals(4, NullOption.input("abcd").get { it.length }.output())
        assertNull(NullOption.input(null as String?).get { it.length }.output())
        assertEquals(2, NullOption.input(null, "ab").get { it.length }.output())
        assertEquals(3, NullOption.input(null as String?).getOrElseInput({ it.length }, "abc").output())
        assertEquals(-1, NullOption.input(null as String?).getOrElseOutput({ it.length }, -1).output())
    }

    @Test
    fun fragmentHelpersAddRemoveReplaceAndNavigateWithTheBackStack() {
        val activity = startTestActivity()
        // The container needs an id so the fragment transactions can target it.
        val container = FragmentContainerView(activity).apply { id = android.view.View.generateViewId() }
        activity.root.addView(container)
        // arguments fills the fragment's Bundle and returns the fragment, so it can be chained on
        // the constructor.
        val first = BlankFragment().arguments { putInt("n", 1) }
        assertEquals(1, first.requireArguments().getInt("n"))
        activity.addFragment(container.id, first, "first")
        idle()
        assertSame(first, activity.supportFragmentManager.findFragmentByTag("first"))
        val second = BlankFragment()
        // Replacing takes first out of the container, so it is no longer added.
        activity.replaceFragment(container.id, second)
        idle()
        assertFalse(first.isAdded)
        activity.removeFragment(second)
        idle()
        assertFalse(second.isAdded)
        val a = BlankFragment()
        val b = BlankFragment()
        // Each navigateTo adds a back stack entry and hides the previous fragment: after two calls
        // the count is 2 and a is hidden.
        activity.navigateTo(container.id, a)
        idle()
        activity.navigateTo(container.id, b)
        idle()
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)
        assertTrue(a.isHidden)
        // Popping synchronously undoes the last navigation and shows a again.
        activity.supportFragmentManager.popBackStackImmediate()
        assertFalse(a.isHidden)
        val events = mutableListOf<String>()
        b.whenFirstCreated { events += "created" }
        // Only "resumed" is asserted: a is already resumed after the pop, and the hook fires for
        // it once the looper idles.
        a.whenFirstResumed { events += "resumed" }
        idle()
        assertTrue(events.contains("resumed"))
    }

    @Test
    fun dialogDismissListenerExtGetsTheDialog() {
        val activity = startTestActivity()
        val dialog = com.calvitec.mvvm.base.TestDialog()
        var dismissed: MvvmDialog? = null
        // The listener receives the dismissed dialog itself, so the test checks the same instance
        // comes back.
        dialog.addOnDismissListenerExt { dismissed = it }
        dialog.show(activity)
        idle()
        dialog.dismiss()
        idle()
        assertSame(dialog, dismissed)
    }

    @Test
    fun updateLocalGivesAContextInThatLanguage() {
        // The tag "de-DE" gives a context whose first configured locale has language "de", and
        // null returns the app itself.
        assertEquals("de", app.updateLocal("de-DE")!!.resources.configuration.locales[0].language)
        assertSame(app, app.updateLocal(null))
    }

    @Test
    fun environmentDialogShowsTheGroupsAndAPickReachesTheListener() {
        // setEnvironment sets the groups. addSingleEnvironment appends to an existing group of the
        // same name ("test") or creates a new one ("prod"), giving two groups.
        EnvironmentHelper.setEnvironment(listOf("test" to listOf("a" to "http://127.0.0.1/a", "b" to "http://127.0.0.1/b")))
        EnvironmentHelper.addSingleEnvironment("prod" to ("p" to "http://127.0.0.1/p"))
        EnvironmentHelper.addSingleEnvironment("test" to ("c" to "http://127.0.0.1/c"))
        assertEquals(2, EnvironmentHelper.environments.size)
        val activity = startTestActivity()
        var picked: Pair<String, Pair<String, String>>? = null
        // The dialog is opened with "test"/"a" as the current choice; the listener receives the
        // group name together with the picked name and URL pair.
        EnvironmentHelper.open(activity, "test" to ("a" to "http://127.0.0.1/a")) { picked = it }
        idle()
        val dialog = activity.supportFragmentManager.fragments.first { it is EnvironmentHelper.EnvironmentDialog } as MvvmDialog
        // The dialog's view holds a BaseCardView, which holds the ExpandableListView.
        val card = (dialog.requireView() as android.view.ViewGroup).getChildAt(0) as com.calvitec.mvvm.widget.BaseCardView
        val list = card.getChildAt(0) as ExpandableListView
        // With group 0 ("test") expanded, the flat positions are the header at 0 and a, b, c at
        // 1..3. Position 2 is therefore "b", which is what the pick must report.
        list.expandGroup(0)
        // Laying the list out creates its row views, so getChildAt(2) returns a real row.
        layoutView(list, 500, 1000)
        list.performItemClick(list.getChildAt(2), 2, 0)
        assertEquals("test" to ("b" to "http://127.0.0.1/b"), picked)
        EnvironmentHelper.clear()
    }

    @Test
    fun networkStateComesFromTheConnectivityManager() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network's capabilities decide the result: with INTERNET the device counts as
        // connected.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        assertTrue(NetWorkObj.isNetWorkConnect())
        shadowOf(manager).setDefaultNetworkActive(false)
        // Capabilities without INTERNET make the same check report no connection.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertFalse(NetWorkObj.isNetWorkConnect())
    }

    @Test
    fun permissionsAreCheckedThenRequestedAndTheDeniedOnesReported() {
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // For a single permission checkPermission returns a Boolean; for a list it returns the
        // permissions not yet granted.
        assertTrue(activity.checkPermission(Manifest.permission.CAMERA))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), activity.checkPermission(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))
        var granted: List<String>? = null
        // When every permission is already granted, the callback gets an empty list at once and no
        // request is made.
        activity.callPermissions(listOf(Manifest.permission.CAMERA)) { granted = it }
        assertEquals(emptyList<String>(), granted)
        var denied: List<String>? = null
        // Only the ungranted permissions are requested, and the denied ones reach the callback
        // after the result comes in.
        activity.callPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { denied = it }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), denied)
        var awaited: List<String>? = null
        // callPermissionsAwait suspends, so it runs in a Main coroutine that completes on idle;
        // CAMERA is already granted, so it returns an empty list.
        GlobalScope.launch(Dispatchers.Main) { awaited = activity.callPermissionsAwait(listOf(Manifest.permission.CAMERA)) }
        idle()
        assertEquals(emptyList<String>(), awaited)
        var results: Map<String, Boolean>? = null
        // This overload maps each requested permission to whether it was granted.
        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) { results = it }
        val again = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(mapOf(Manifest.permission.ACCESS_FINE_LOCATION to true), results)
    }

    @Test
    fun navigateForResultStartsTheActivityAndGivesItsResultBack() {
        val activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        var code: Int? = null
        // navigateForResult builds an explicit intent for the type argument, setParams adds
        // extras, and the callback receives the result code and data.
        activity.navigateForResult<TestActivity>(setParams = { it.putExtra("x", 1) }) { resultCode, _ -> code = resultCode }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TestActivity::class.java.name, started.intent.component!!.className)
        assertEquals(1, started.intent.getIntExtra("x", 0))
        // receiveResult delivers a result as if the started TestActivity had finished with
        // RESULT_OK.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null)
        assertEquals(android.app.Activity.RESULT_OK, code)
    }
}
